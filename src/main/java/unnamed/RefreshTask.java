package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 	TimerTask for delayed page navigation and periodic refresh
 */

public class RefreshTask extends TimerTask {
  private Timer timer;
  public long delay;
  public String path;
  public McapRequest route;
  public String tag;
  public String screenId;
  public boolean replace;

  public RefreshTask(String page) {
    this.replace = false;
    this.screenId = page;
  }

  /**
   * Does nothing without a path or route; redirect forces a 1 ms delay. A TimerTask can be
   * scheduled only once, so a second call throws IllegalStateException.
   */
  public void schedule(boolean redirect) {
    if (this.path == null && this.route == null) return;
    this.timer = new Timer();
    if (redirect) this.delay = 1L;
    this.timer.schedule(this, this.delay);
  }

  public boolean cancel() {
    if (this.timer != null && this.screenId != null) {
      this.timer.cancel();
      this.timer = null;
    }
    return true;
  }

  private void execute() {
    // Navigates only if the owning page is still current; either way the timer is stopped.
    if (!UJC.messageHandler.currentPage.pageId.equals(this.screenId)) {
      cancel();
      return;
    }
    if (this.path != null)
      UJC.messageHandler.retryWithTarget(this.path.substring(1), this.screenId, false);
    else if (this.route != null)
      UJC.messageHandler.retryWithTarget(this.route, this.screenId, !this.replace);
    cancel();
  }

  /**
   * Periodic mode: runs every 15 s, first after 15 s; screenId stays null, so run has the request
   * worker check its timeout.
   */
  public RefreshTask() {
    this.timer = new Timer();
    this.timer.schedule(this, 15000L, 15000L);
  }

  public void run() {
    if (this.screenId != null) {
      execute();
    } else
      try {
    	UJC.messageHandler.requestWorker.checkTimeout();
      } catch (Exception e) { }
	catch (OutOfMemoryError e) {
		System.gc();
	}
  }
}
