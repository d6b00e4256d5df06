package unnamed;

import java.util.Vector;

public class McapRequest  
{  
    public String name;
    public String method;
    public String iniVersion;
    public String uniqueId;
    public String flags[];
    public String sessionId;
    public String imageUrl;
    public String version;
    public String subtitle;
    
    public boolean counted = true;
    public boolean visible, focused, autoSend;
    public Vector params;
    public ElementInfo deviceInfo;
    public ElementInfo indicator;
    public String progressText;
    
    /**
     * params stays null until the first param is added, so readers must check for null.
     */
    public void addParam(Attributes param)
    {
        if(params == null)
            params = new Vector();
        params.addElement(param);
    }
}
