package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Vector;

/**
 * The callback handler class for a screen
 */

public class ScreenBridge implements Callback {

  /**
   * Forwards unchanged to the message handler's request worker, looked up on each call.
   */
  public void onEvent(RequestMessage message) {
    UJC.messageHandler.requestWorker.onEvent(message);
  }

  public void onItemsChanged(Vector items) {
    UJC.messageHandler.requestWorker.onItemsChanged(items);
  }

}
