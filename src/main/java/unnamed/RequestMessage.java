package unnamed;

import java.util.Vector;

/**
 * Fields default to timeout -1, keepAlive true and expectedStatus 200.
 */
public class RequestMessage {

    public byte[] body;
    public byte[] encodedBody;
    public Vector headers;
    public String url;
    public boolean secure, retry;
    public int timeout = -1;
    public String pageName;
    public String requestType;
    public boolean keepAlive = true;
    public String referrer;
    public int expectedStatus = 200;
    public String errorMessage;
}
