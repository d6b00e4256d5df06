package unnamed;

import evdelia.ujc.ui.UJC;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Owns a low-priority thread that drives two animations on BrowserCanvas. One is the horizontal
 * scroll of a title bar (active); the other is a back-and-forth scroll of a text (scrollingText).
 */
public class ScrollingText implements Runnable
{
    public String title;
    public int textPos;
    private boolean reverse;
    private int contentWidth;
    private int visibleWidth;
    public int barHeight;
    public int titleColor,barColor;
    public boolean selectable = true;
    public boolean active;
    public boolean finished;
    public boolean paused;
    public boolean wrapping;
    public boolean scrollingText;
    public int textX;
    public int textY;
    public String text;
    public Image icon;
    private Thread worker;
    public int startX;
    public boolean loopMode = false;
    public int scrollOffset;
    public boolean needsPause = false;
    public boolean running = true;
    /**
     * highlighted holds the banner still while it has the focus. restart is set when the focus
     * leaves; the next tick then pauses at the start position before scrolling on.
     */
    public boolean highlighted;
    public boolean restart;
    /**
     * These initialisers read UJC.currentStyle, so it must be set before construction.
     */
    public Font titleFont = UJC.currentStyle.defaultFont;
    public Font textFont = UJC.currentStyle.defaultFont;
    
    public ScrollingText()
    {
        // The thread starts immediately and blocks in worker.wait() until show or showText calls
        // wakeWorker.
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    public void run()
    { 
        long scrollTime = 0; 
        long pauseTime = 0; 
        long wait = 10;
        
        while(running)
        {
            if(scrollingText || active)
            {
                if(scrollingText)
                {
                    // Ping-pong: textPos grows by 1 per tick until the text overruns the visible
                    // width, then counts back down. For a 120 px text in a 100 px field, it climbs
                    // to 21 and returns to 0. Reaching 0 sets finished and turns forward again.
                    if(reverse && textPos <= 0)
                    {
                        finished = true;
                        reverse = false;
                    }

                    if(!reverse && textPos <= textFont.stringWidth(text) - visibleWidth)
                    {
                        ++textPos;
                    }
                    else 
                    {
                        reverse = true;
                        --textPos;
                    }
                }
                
                if(restart)
                {
                    restart = false;
                    needsPause = true;
                }

                if(active && !UJC.progressShown && !paused && !highlighted)
                {
                    int scrollLimit = contentWidth;
                    // Scrolling runs only when the bar content is at least twice the screen width.
                    // Otherwise show() has fixed scrollOffset at contentWidth / 2.
                    if(scrollLimit >= BrowserCanvas.screenWidth * 2)
                    {
                        if(scrollOffset < scrollLimit)
                        {
                            ++scrollOffset;
                        } else {
                            // At the end of a pass, the start position resets. loopMode restarts
                            // at 0 at once; otherwise the bar parks at screenWidth and the next
                            // sleep becomes a pause of up to 5 s.
                            startX = BrowserCanvas.rtlMode ? -titleFont.stringWidth(title) : BrowserCanvas.screenWidth;
                            if(loopMode)
                            {
                                scrollOffset = 0;
                            } else {
                                scrollOffset = BrowserCanvas.screenWidth;
                                needsPause = true; 
                            }
                        }
                    }                    
                }
                
                Displayable d = UJC.getCurrentScreen();
                if(d instanceof BrowserCanvas)
                {                  
                    if(active && !UJC.progressShown && !paused && !((BrowserCanvas)d).splashShown)
                    {
                        long delta = System.currentTimeMillis()-scrollTime;
                        // On the matching platform string, the whole screen is repainted at most
                        // every 40 ms. Elsewhere, only the bar strip is repainted every 10 ms.
                        if(UJC.platform.indexOf("SONYERICSSON") > - 1)
                        {
                            wait = 40;
                            if(delta >= wait)
                            {
                                ((BrowserCanvas)d).repaint();
                                scrollTime = System.currentTimeMillis();
                            } else {
                                wait -= delta;
                            }                            
                        } else {
                            wait = 10;
                            // The strip sits above the bottom line: with screenHeight 320,
                            // barHeight 20 and footerHeight 16, it covers y 284 to 303.
                            if(delta >= wait)
                            {
                                ((BrowserCanvas)d).repaint(0, BrowserCanvas.screenHeight - barHeight - UJC.currentStyle.footerHeight, BrowserCanvas.screenWidth, barHeight);
                                scrollTime = System.currentTimeMillis();   
                            }
                        }
                            
                    }
                    
                    if(scrollingText)
                    {
                        ((BrowserCanvas)d).repaint();   
                    }
                }

                try
                {
                    // The pause waits on the worker monitor, so wakeWorker can cut it short.
                    if(needsPause)
                    {
                        needsPause = false;
                        synchronized(worker){
                            worker.wait(5000); 
                        }  
                    } else {
                        Thread.sleep(wait);
                    }
                } catch(Exception e) {}
            } else {
                // Nothing to animate: block until wakeWorker notifies. The test is made again under
                // the lock, so a show() that ran since the test above is not missed.
                synchronized(worker){
                    try
                    {
                        if(!scrollingText && !active) worker.wait();
                    } catch(Exception e) {}
                }                
            }
        }
    }

    /**
     * Bar and title colours come from UJC.currentStyle when set (> -1), otherwise from UJC.resources.
     * Font precedence is the titleFont argument, then UJC.resources.smallFont, then the current
     * one. The content width is icon + title + screen width. For example, 16 + 100 + 240 = 356 is
     * below 480, so the bar stays static at offset 178.
     */
    public void show(String title, Image icon, Font titleFont, boolean selectable)
    {
        this.selectable = selectable;
        active = true;
        if(UJC.currentStyle.accentColor > -1)
        {
            barColor = UJC.currentStyle.accentColor; 
        } else {
            barColor = UJC.resources.focusColor;
        }

        if(UJC.currentStyle.buttonFontColor > -1)
        {
            titleColor = UJC.currentStyle.buttonFontColor;
        } else {
            titleColor = UJC.resources.borderColor;
        }
        
        if(UJC.resources.smallFont != null)
        {
            this.titleFont = UJC.resources.smallFont;
        }

        if(titleFont != null)
        {
            this.titleFont = titleFont;
        }

        this.icon = icon;
        if(icon != null)
        {
            // Bar height is the taller of icon and font, plus 6 px.
            barHeight = this.icon.getHeight() + 6;
            contentWidth = icon.getWidth() + BrowserCanvas.screenWidth;
            if(title != null)
            {
                if(this.titleFont.getHeight() > this.icon.getHeight())
                {
                    barHeight = this.titleFont.getHeight() + 6;
                }
                this.title = title;
                contentWidth += this.titleFont.stringWidth(title);
            }
        } else {
            barHeight = this.titleFont.getHeight() + 6;
            this.title = title;
            contentWidth = this.titleFont.stringWidth(title) + BrowserCanvas.screenWidth;
        }
        // In RTL the scroll starts one title width left of the screen; otherwise it starts at the
        // right edge.
        startX = BrowserCanvas.rtlMode ? -this.titleFont.stringWidth(this.title) : BrowserCanvas.screenWidth;

        if(contentWidth <= BrowserCanvas.screenWidth * 2)
        {
            scrollOffset = contentWidth / 2;
        } else {
            if(worker == null)
            {
                worker = new Thread(this);
                scrollOffset = 0;
                worker.start();
            }
            running = true;
            wakeWorker();
        }
    }

    public void showText(String text, int textX, int textY, boolean wrapping, Font textFont, int maxWidth)
    {
        this.textFont = textFont;
        // visibleWidth is the width of the text truncated to maxWidth - 10. The scroll range is
        // the full string width minus this.
        visibleWidth = textFont.stringWidth(Widget2.truncateText(text, maxWidth - 10, textFont));

        clearText();
        this.wrapping = wrapping;
        this.textX = textX;
        this.textY = textY;

        if(text != null) {
            this.text = text;
        }

        scrollingText = true;
        // The thread is gone after dispose(), or when running was cleared for a banner that does
        // not scroll; the marquee needs it again.
        if(worker == null || !worker.isAlive())
        {
            worker = new Thread(this);
            worker.setPriority(Thread.MIN_PRIORITY);
            running = true;
            worker.start();
        }
        wakeWorker();
    }
    
    /**
     * The thread is not stopped. It idles once active and scrollingText are both false.
     */
    public void reset(){
    	active = false;
    	scrollOffset = 0;
    	title = null;
    	barHeight = 0;
    	selectable = true;
    }
    
    /**
     * Holds a scrolling banner at its start position, the title at the leading edge (the same
     * place a pass parks at), while highlighted is set. A banner too short to scroll stays where
     * show() centred it.
     */
    public void stopScroll(){
        if(contentWidth > BrowserCanvas.screenWidth * 2)
        {
            scrollOffset = BrowserCanvas.screenWidth;
        }
    }

    /**
     * Lets a paused banner move again, e.g. when the canvas is shown after a TextBox.
     */
    public void release(){
        paused = false;
        wakeWorker();
    }

    /**
     * Clears banner and text and ends the thread. The worker is dropped, so a later show() or
     * showText() starts a new one.
     */
    public void dispose(){
        reset();
        clearText();
        running = false;
        wakeWorker();
        worker = null;
    }

    public void wakeWorker(){
        if(worker != null) {
            synchronized(worker){
                worker.notify();
            }
        }
    }

    public void clearText()
    {
        scrollingText = false;
        finished = false;
        reverse = false;
        textX = 0;
        textPos = 0;
        text = null;
        wrapping = false;
    }    
}
