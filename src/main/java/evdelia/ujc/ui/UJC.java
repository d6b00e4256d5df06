/*
 * Runs the application as a MIDlet and keeps its shared settings in static fields that other
 * classes read. The constructor fills those fields from application descriptor properties, read
 * through getProperty. On first start, startApp registers an SMS push port, trying up to three
 * ports, and opens a listening connection on it. It then either starts the controller or hands a
 * waiting push message to messageHandler. A later startApp after pauseApp only refreshes the
 * screen. switchScreen is the static path through which screens are made current.
 */
package evdelia.ujc.ui;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import unnamed.ImageDecoder;
import unnamed.AppController;
import unnamed.WidgetStyle;
import unnamed.BrowserCanvas;
import unnamed.ApplicationController;

public class UJC extends MIDlet implements MessageListener
{
	public static String imageUrl;
	public static ApplicationController messageHandler;
	private static Display display;
	public static AppController controller;
	private MessageConnection messageConnection = null;
	public static boolean portRegistered = false;
	public static String buildNumber;
	public static String sessionName;
	public static boolean progressCancelled;
	public static String ipUrl;
	public static String domainUrl;
	public static String language = "en";
	public static boolean pointerEvents;
	public static String serviceProxyUrl;
	public static String platform;
	public static String serverUrl;
	public static String proxyUrl;
	public static String version;
	public static String groupId;
	public static String iniVersion;
	public static ImageDecoder resources;
	public static volatile boolean progressShown;
	/**
	 * Set by pauseApp; it sends the next startApp down the resume branch and holds back the forced
	 * back repaint in switchScreen.
	 */
	public static boolean paused;
	public static boolean persistentConnection;
	public static boolean longNumericSupported = true;
	public static boolean samsungDevice;
	public static WidgetStyle currentStyle;
	/**
	 * May be replaced by the Push-Port property, by the port saved in record 13, or by a higher
	 * port when registration fails; it becomes null when no port could be registered.
	 */
	public static String pushPort = "5041";
	public static boolean motorolaDevice;
	public static boolean followRedirects = true;
	public static boolean serverConfigured = false;
   	public static WidgetStyle defaultStyle;
   	public static WidgetStyle pendingStyle;
	public static String apn;
	public static boolean compactMode;
	public static boolean titleHidden;
	public static boolean canvasShown;




	/**
	 * The controller is created before platform detection and before its default progress label is
	 * set, since both go through it.
	 */
	public UJC() {
		display = Display.getDisplay(this);
		currentStyle = new WidgetStyle();
		resources = new ImageDecoder();
		controller = new AppController(this);
		platform = controller.detectPlatform();

		version = getProperty("MIDlet-Version");
		serverUrl = getProperty("ServerURL");
		imageUrl = getProperty("Image-URL");
		ipUrl = getProperty("IP-URL");
		domainUrl = getProperty("DomainURL");

		BrowserCanvas.defaultTitle = getProperty("Application-Name");
		if (BrowserCanvas.defaultTitle == null) {
			BrowserCanvas.defaultTitle = getProperty("MIDlet-Name");
		}

		String port = getProperty("Push-Port");
		if (port!= null && port.trim().length() > 0) {
			pushPort = port;
		}

		// Only the exact number 1 enables persistent connections; a value such as "true" fails to
		// parse, leaves val at -1 and gives false.
		String persistentStr = getProperty("PersistentConnection");
		if (persistentStr != null) {
			int val = -1;
			try {
				val = Integer.parseInt(persistentStr);
			}catch (NumberFormatException e) {

			}

			persistentConnection = (val == 1);
		}



		buildNumber = getProperty("Build-Number");

		String lang = getProperty("Language");
		if (lang != null) {
			language = lang;
		}
		
		String isRtl = getProperty("RTLSupport");
		if (isRtl != null && isRtl.equals("true")) {
			BrowserCanvas.rtlMode = true;
		}

		proxyUrl = getProperty("Proxy-URL");
		controller.defaultProgressLabel = getProperty("ProgressBar-Label");

		groupId = getProperty("X-GROUP");
		messageHandler = new ApplicationController();
	}

	/**
	 * Returns the property trimmed, or null when it is missing or only whitespace, so callers test
	 * only for null; " 80 " gives "80".
	 */
	private String getProperty(String name) {
		name = getAppProperty(name);
		String value = null;
		if (name != null) {
			name = name.trim();
			if (name.length() > 0) {
				value = name;
			}
		}

		return value;
	}

	/**
	 * The push and connection setup below runs only when the MIDlet was not paused; a resume only
	 * repaints and refreshes.
	 */
	public void startApp() throws MIDletStateChangeException {
		if (paused) {
			if (controller != null && controller.canvas != null) {
				controller.canvas.repaint();
			}

			paused = false;
			if (controller != null) {
				controller.refreshScreen(true);
			}

			return;
		}

		try {
			// Record 13 holds the push port saved by an earlier run; if it comes back null, trim
			// throws and the outer catch only initializes.
			String pushPortRms = (String) controller.readRecord("APP_INFO_RMS", 13, true);
			if (pushPortRms.trim().length() > 0) {
				pushPort = pushPortRms;
			}


			if (pushPort != null) {
				// With true, only connections with input waiting are listed, so a non-empty result
				// means an incoming SMS started the MIDlet.
				String[] connections = PushRegistry.listConnections(true);
				// Registers on a first run (nothing waiting, no saved port) or when a message is
				// waiting and this process has not registered yet.
				if (((connections == null || connections.length == 0) && pushPortRms.trim().length() == 0)
						|| (connections != null && connections.length > 0 && !portRegistered)) {

					// Each retry adds 10, so from 5041 the ports tried are 5041, 5051 and 5061; a
					// non-numeric port throws here and ends in the outer catch.
					int port = Integer.parseInt(pushPort);
					int step = 10;
					int attempts = 0;
					for (; attempts < 3; attempts++) {

						try {
							if (attempts > 0) {
								port += step;
							}

							pushPort = String.valueOf(port);
							// Accepts pushes from any sender; on success the port is saved to
							// record 13 so the next run reuses it.
							PushRegistry.registerConnection("sms://:" + pushPort, "evdelia.ujc.ui.UJC", "*");

							if (controller != null) {
								controller.updateRecord(pushPort, 13);
							}
							break;
						} catch (IOException ioe) {
							if (pushPort.equals(pushPortRms)) {
								break; //port is already being used in previous lifecycle
							}

						} catch (Exception e) {

						}
					}

					// Only reached with 3 when no try hit break; a null port then skips opening
					// the message connection.
					if (attempts == 3) //failed to register push port
					{
						pushPort = null;
					}
				}

				if (messageConnection == null && pushPort != null) {
					try {
						messageConnection = (MessageConnection) Connector.open("sms://:" + pushPort);
						// Makes this MIDlet the listener, so incoming messages arrive through
						// notifyIncomingMessage.
						messageConnection.setMessageListener(this);
					} catch (Exception e) {

					}
				}

				// Nothing waiting means a normal launch, so the controller starts its own
				// initialization instead of reading a message.
				if (connections == null || connections.length == 0) {
					controller.initialize();
					return;
				}

					try {
						if (messageHandler == null) {
							messageHandler = new ApplicationController();
						}

						// For these two platform strings the message is read on a new thread so
						// startApp can return first; elsewhere it is read on the calling thread.
						if (platform.indexOf("NOKIA") != -1 || platform.indexOf("SONYERICSSON") != -1) {
							new Thread() {
								public void run() {
									notifyIncomingMessage(messageConnection);
								}
							}.start();

						} else {
							notifyIncomingMessage(messageConnection);
						}
					}catch (Exception e) {
						controller.initialize();

					}

			} else {
				controller.initialize();
			}



		} catch (Exception e) {
			controller.initialize();
		}
	}

	/**
	 * paused is set before the refresh so the next startApp takes the resume branch.
	 */
	public void pauseApp() {

		paused = true;
		notifyPaused();
		controller.refreshScreen(false);

	}

	public void destroyApp(boolean unconditional) {
		if (controller != null) {
			controller.pendingMessage = null;
		}

		// The listener is cleared before close so no callback is made on the closing connection.
		if (messageConnection != null) {
			try {
				messageConnection.setMessageListener(null);
				messageConnection.close();
			} catch (IOException e) {
			}
		}

		notifyDestroyed();
	}

	/**
	 * Every screen change goes through here. It clears pending scaling, marks canvas size
	 * readiness, shows the screen, then shows a queued message.
	 */
	public static void switchScreen(Displayable screen) {
		if (messageHandler != null && progressShown) {
			resources.reset();
			progressShown = false;
			messageHandler.progressView.release();
		}



		if (controller != null) {
			if (controller.loading) {
				controller.loading = false;
			}

			// Moving to or from a TextBox marks the canvas size as not ready; only moving to one
			// also refreshes with false.
			if ((screen instanceof TextBox ||
					UJC.getCurrentScreen() instanceof TextBox) && controller.canvas != null) {
				controller.canvas.sizeReady = false;
				if (screen instanceof TextBox) {
					controller.refreshScreen(false);
				}
			}


			if (screen instanceof BrowserCanvas) {

				controller.canvas.sizeReady = true;

				if (controller.ticker != null	&& controller.ticker.paused) {
					controller.ticker.release();
				}

				if (controller.canvas.screenMode != 0) {
					controller.refreshScreen(true);
				} else {
					controller.refreshScreen(false);
			     }
		    }
		}


		// The canvas flags are set before this call, and the forced repaint below paints the
		// screen just made current.
		display.setCurrent(screen);

		// A pending back navigation is painted at once with serviceRepaints, but only on a browser
		// canvas and not while paused.
		if (messageHandler.backPending && !paused && screen instanceof BrowserCanvas) {
			messageHandler.backPending = false;
			controller.canvas.repaint();
			controller.canvas.serviceRepaints();
		}


		// Queued messages are processed only when none is pending, so one message at a time
		// reaches the screen.
		if (controller.pendingMessage == null) {
			controller.processQueuedMessages();
		}
	}

	public static Displayable getCurrentScreen() {
		return display.getCurrent();
	}

	/**
	 * Called by the connection as listener and directly by startApp; messages from any other
	 * connection are ignored.
	 */
	public void notifyIncomingMessage(MessageConnection conn) {

		if (conn == messageConnection) {
			messageHandler.receiveMessage(messageConnection);
		}
	}
}
