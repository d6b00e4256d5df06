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
    UJC.messageHandler.contentStore.onEvent(message);
  }

  public void onItemsChanged(Vector items) {
    UJC.messageHandler.contentStore.onItemsChanged(items);
  }

}
