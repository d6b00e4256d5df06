package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Progress message with animated dots. Its own thread animates for as long as UJC.progressShown
 * is true.
 */
public class LoadingIndicator implements Runnable
{
    public Vector lines;
    private String[] dotFrames = { ".", "..", "...", };
    public int progressPos;
    public String baseText;

	public String softKeyPage;

	public String softKeyAction;

    private String baseMessage;
    public boolean indeterminate;
    private boolean needsRepaint;
    public static boolean prefixDots = false;
    private Thread animator;
    public String softKeyLabel;
    public byte softKeySide;

    public LoadingIndicator()
    {
        animator = new Thread(this);
        animator.start();
    }

    /**
     * Synchronized because notifyAll needs this monitor. "lbl." and "cmd." prefixed texts are
     * resolved through UJC.controller.getMessage. A null softKeyText leaves the previous softKeyLabel in
     * place.
     */
    public synchronized void show(String inProgressText, String softKeyText, byte side, String softKeyPage, boolean indeterminate, String softKeyAction)
    {
        UJC.progressCancelled = false;
        // In RTL the dots go before the text.
        prefixDots = BrowserCanvas.rtlMode;

        if(inProgressText != null && inProgressText.startsWith("lbl."))
        {
            inProgressText = UJC.controller.getMessage(inProgressText);
        }
        inProgressText = inProgressText == null ? UJC.controller.defaultProgressLabel : inProgressText;
        
        
        if(indeterminate)
        {
            BrowserCanvas.statusFont = UJC.currentStyle.labelFont;
            BrowserCanvas.statusColor = UJC.currentStyle.statusBackColor;
            BrowserCanvas.statusTextColor = UJC.currentStyle.labelFontColor;        	
        }
        this.indeterminate = indeterminate;
        baseMessage = inProgressText;

        layoutLines();

        this.softKeySide = side;

        /** The soft key text is it a local label or not? */
        if(softKeyText != null) 
        {
            if(softKeyText.startsWith("cmd.")) 
            {   
                softKeyText = UJC.controller.getMessage(softKeyText); 
            }
            softKeyLabel = softKeyText; 
        }

        if(softKeyLabel != null){
            softKeyLabel = Widget2.truncateText(softKeyLabel, BrowserCanvas.screenWidth / 2, UJC.currentStyle.labelFont); 
        }

        this.softKeyPage = softKeyPage; 
        this.softKeyAction = softKeyAction; 

        if(!UJC.progressShown)
        {
            if(indeterminate)
                BrowserCanvas.footerHeight = UJC.currentStyle.headerHeight;
            else
                BrowserCanvas.footerHeight = UJC.currentStyle.footerHeight;

            BrowserCanvas.textHeight = UJC.currentStyle.labelFont.getHeight();
        }

        /** Trigger a repaint. */
        needsRepaint = true; 
        // This flag keeps the animator loop running. This class never clears it.
        UJC.progressShown = true;
        notifyAll();

    }

    /**
     * Indeterminate mode gives one line truncated to half the screen width; otherwise the message
     * is wrapped. Trailing lines are then dropped until the block fits above maxY, but at least
     * one line is always kept.
     */
    public void layoutLines()
    {
        Vector layout = new Vector();

        if(baseMessage != null) {
            if(indeterminate) {
                baseText = Widget2.truncateText(baseMessage , (BrowserCanvas.screenWidth / 2), UJC.currentStyle.labelFont);
                if(UJC.currentStyle.labelFont.stringWidth(baseMessage) > (BrowserCanvas.screenWidth / 2) )
                {
                    //Clip the string in case it does not lie in the bounds
                    if(prefixDots ) {
                        // Trims 3 characters, the length of "...", from the end, or 4 from the
                        // front when prefixDots. This leaves room for the animated dot frames.
                        baseText = baseText.substring(dotFrames[2].length() +1);
                    }else{
                        baseText = baseText.substring(0, baseText.length() - dotFrames[2].length());
                    }
                }else{
                    //Assign the current bounds of the string as the string has not exceeded the limits.
                    baseText = baseMessage;
                }
                layout.addElement(baseText);
            }else{

                layout = BrowserCanvas.wrapText(baseMessage, 2 * UJC.resources.iconWidth, BrowserCanvas.screenHeight
                                     - (2 * UJC.currentStyle.footerHeight + UJC.currentStyle.headerHeight) - UJC.resources.iconHeight, 
                                     false, UJC.currentStyle.labelFont, true, Widget2.defaultWidth);
            }
        }

        int y = 0;
        int fontHeight = UJC.currentStyle.labelFont.getHeight();
        // Example: fontHeight 12, 3 lines, screenHeight 320 and resources.iconHeight 40 give maxY =
        // 320 - 45 - 40 - 12 - 5 = 218.
        int maxY = BrowserCanvas.screenHeight - (3  + fontHeight) * (layout == null ? 0 : layout.size()) - UJC.resources.iconHeight - fontHeight - 5;

        int excessLines = 0;

        if(y + UJC.currentStyle.footerHeight > maxY) {
            excessLines = ((y + UJC.currentStyle.footerHeight - maxY) / (3 + fontHeight)) + 1;
        }

        while(excessLines > 0) {
            if(layout.size() > 1) {
                layout.removeElementAt(layout.size() - 1);
            }
            excessLines--;
        }

        // The layout must hold at least one line; an empty one throws here. The last line is the
        // one the dots animate.
        baseText = (String) layout.elementAt(layout.size() - 1);
        lines = layout;   

        layout = null;
        System.gc();
    }

    /**
     * Sleeps in wait() while idle. While progressShown is set, every 300 ms it rewrites the last
     * line as baseText plus 1, 2 or 3 dots, a full cycle taking 0.9 s. In determinate mode
     * progressPos also grows by 5 per frame.
     */
    public void run()
    {
        int step;
        while(true)
        {
            try
            {
                // The test is made under the lock that show() notifies under, so a show() that runs
                // just before the wait is not missed.
                synchronized(this)
                {
                    if(!UJC.progressShown && !needsRepaint) wait();
                }
                
                step = 0;
                while(UJC.progressShown) //This makes the dots = ".", "..", "..."
                {
                    Displayable d = UJC.getCurrentScreen();
                    if(d != null && d instanceof BrowserCanvas)
                    {
                        ((BrowserCanvas)d).repaint();
                        int pos = lines.size() - 1;
                        
                        String frame = prefixDots ? dotFrames[step++]+baseText : baseText+dotFrames[step++];
                       
                        lines.setElementAt(frame, pos);
                        // Keeps step within 0..2 of dotFrames.
                        step %= dotFrames.length;
                        if(!indeterminate)
                        {
                            progressPos += 5;
                        }
                        
                        try
                        {
                            Thread.sleep(300);
                        } catch(InterruptedException ex) { }
                    }
                }

                // One last repaint after the animation ends.
                if(!UJC.progressShown && needsRepaint)
                {
                    Displayable d = UJC.getCurrentScreen();
                    if(d instanceof BrowserCanvas)
                    {
                        ((BrowserCanvas)d).repaint();
                        needsRepaint = false;
                    }
                }
            } catch (Exception e) { } 
            catch (OutOfMemoryError e) { 
                System.gc(); 
            }
        }
    }

    /**
     * Called once progressShown has been cleared: wakes the animator so it leaves its loop and
     * does its final repaint.
     */
    public synchronized void release()
    {
        needsRepaint = true;
        notifyAll();
    }

    public void clearText()
    {
        baseMessage = null; 
        baseText = null;
        lines = null;
    }

}
