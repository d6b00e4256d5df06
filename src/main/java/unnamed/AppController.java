/*
 * Acts as the central controller of a J2ME browser-style client. It restores settings and
 * localized messages from RMS record stores at startup, builds canvas widgets from server-supplied
 * page definitions, and routes soft-key and item events to navigation, SMS, call or link handling.
 * It also stores binary content such as menu images and responses in record stores. The static
 * vectors menuImageRecords and responseRecords hold each stored record's header, so a record can
 * be found by id without reading its payload. initialize must run first, because it fills the
 * message table, labels and canvas that the other methods read. The loading flag then lets only
 * one page or message build at a time.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class AppController {
    /**
     * Starts as the MIDlet's default language and is replaced in initialize by record 3 of the
     * app-info store. Any "|" suffix is stripped there and turned into right-to-left mode.
     */
    public static String currentLanguage = UJC.language;
    /**
     * In-memory index of the menu-image store. Each element is the record header (two length
     * bytes, the id, four record-id bytes) decoded as ISO-8859-1, so each byte maps to exactly one
     * char. It is filled by loadRecordCache(true), appended by saveMenuRecord and pruned by
     * deleteRecords.
     */
    public static Vector menuImageRecords = new Vector();
    /**
     * Same header index as menuImageRecords, but for the response store. It is filled by
     * loadRecordCache(false).
     */
    public static Vector responseRecords = new Vector();
    /**
     * Maps message keys to localized text. It is loaded from the messages store, whose records are
     * "key:value" strings split at the first colon, or from built-in English defaults when that
     * store is missing or unreadable.
     */
    public static Hashtable messages = new Hashtable();
    /**
     * Names of the RMS record stores this class opens. Each name is also the key used by
     * recordStoreExists and deleteRecordStore.
     */
    private static final String MENU_IMAGES_RMS = "MENU_IMG_RMS";
    private static final String RESPONSE_RMS = "RESP_RMS";
    private static final String APP_INFO_RMS = "APP_INFO_RMS";
    private static final String MENU_ITEMS_RMS = "MENU_ITEMS_RMS";
    private static final String TOOL_BAR_RMS = "PBAR_BANNER_RMS";
    private static final String SP_IMAGES_RMS = "SP_IMG_RMS";
    private static final String MESSAGES_RMS = "MSG_STRINGS_RMS";
    public UJC midlet;
    /**
     * Ids of mandatory fields that processRequiredItems found empty. buildWidget removes each id
     * it meets, marks that widget as missing a value and may focus it. showPage discards whatever
     * is left after a rebuild.
     */
    private Vector pendingItemIds = new Vector();
    public ScrollingText ticker;
    /**
     * Id of the widget to select after layout. It is set by the first focused selectable field, or
     * by the first flagged mandatory field, and showPage clears it once it has been used.
     */
    public String pendingFocusId;
    public String defaultProgressLabel;
    /**
     * Page-level field values that are neither saved across sessions nor kept for the session.
     * Created lazily by cacheItem and set back to null by removeCachedItem when it becomes empty.
     */
    public Vector cachedItems;
    /**
     * While true, resolveText also looks up keys in the current page's attributes and in the field
     * link extras before it checks stored values.
     */
    private boolean translating = false;
    public BrowserCanvas canvas;
    private String lastTitle;
    /**
     * Guards page and message building. showPage and showMessage both return at once when it is
     * set, and set it themselves. In this class it is cleared only just before a message is shown
     * for an empty page or for missing mandatory fields.
     */
    public boolean loading;
    public boolean startPending;
    /**
     * When true, OK or back on a message screen ends the application instead of returning to a
     * page. initialize sets it and an empty page sets it again, while each successful showPage
     * clears it.
     */
    public boolean exitOnBack;
    /**
     * Total runtime memory in kilobytes. It stays 1 when the runtime reports less than 1024 bytes.
     */
    public static int memoryKb = 1;
    /**
     * Message currently being shown through canvas.showMessage. Element 3 is read as the action to
     * submit when the user accepts it.
     */
    public String[] pendingMessage = null;
    /**
     * FIFO of String[] messages waiting to be shown. processQueuedMessages takes them one at a
     * time and sets the field to null after the last one.
     */
    public Vector queuedMessages = null;

    public AppController(UJC midlet) {
        this.midlet = midlet;
    }

    /**
     * Startup sequence. It reads or rebuilds the app-info store, loads the message table and both
     * content-header indexes, builds labels and commands, and creates and shows the canvas. It
     * then either shows an error when no server address is known, shows a pending message, or
     * starts the application. Any problem with the app-info store causes that store to be
     * rewritten with defaults, and errorsOccured is then passed on to startApplication.
     */
    public void initialize() {
        UJC.portRegistered = true;
        RecordStore recordStore = null;
        String currentVersion = null;
        boolean errorsOccured = false;
        // App-info layout by record id: 3 language (a trailing "|..." means right-to-left), 4
        // current page name, 6 app version, 7–8 server and image URL, 9–12 socket server, socket
        // image, host and proxy, 14 APN, 15 ini version, 16 group id. Record ids start at 1, so
        // getNumRecords gives the highest id written.
        if (this.recordStoreExists(APP_INFO_RMS)) {
            try {
                recordStore = RecordStore.openRecordStore(APP_INFO_RMS, false);
                int noRecords = recordStore.getNumRecords();
                // A store with fewer than six records is opened and closed without being read.
                // Since currentVersion then stays null, the finally block still writes the version
                // into record 6.
                if (noRecords >= 6) {
                    String storedLanguage = new String(recordStore.getRecord(3));
                    // For example, a stored "ar|T" gives currentLanguage "ar" with right-to-left
                    // mode on, while a plain "en" turns it off.
                    if (storedLanguage.indexOf('|') > -1) {
                        BrowserCanvas.rtlMode = true;
                        currentLanguage = storedLanguage.substring(0, storedLanguage.indexOf('|'));
                    } else {
                        BrowserCanvas.rtlMode = false;
                        currentLanguage = storedLanguage;
                    }
                    UJC.messageHandler.currentPageName = new String(recordStore.getRecord(4));
                    currentVersion = new String(recordStore.getRecord(6));
                    // Records 7 and 8 are read only when at least eight exist. A blank server URL
                    // leaves the server settings as they were and skips the image URL too.
                    if (noRecords >= 8) {
                        byte[] serverUrlRec = recordStore.getRecord(7);
                        if (serverUrlRec != null) {
                            String serverUrl = new String(serverUrlRec);
                            if (serverUrl != null && serverUrl.trim().length() > 0) {
                                UJC.serverUrl = serverUrl;
                                UJC.serverConfigured = true;
                                byte[] imageServerUrl = recordStore.getRecord(8);
                                if (imageServerUrl != null) {
                                    UJC.imageUrl = new String(imageServerUrl);
                                }
                            }
                        }
                    }
                    String socketServerUrl = null;
                    // The socket block needs at least eleven records. It clears serviceProxyUrl
                    // first, so a proxy from an earlier setting does not survive when the socket
                    // URL is blank.
                    if (noRecords >= 11) {
                        byte[] socketServerRec = recordStore.getRecord(9);
                        if (socketServerRec != null) {
                            socketServerUrl = new String(socketServerRec);
                        }
                        UJC.serviceProxyUrl = null;
                        if (socketServerUrl != null && socketServerUrl.trim().length() > 0) {
                            HttpTransport.socketServerUrl = socketServerUrl;
                            UJC.serverConfigured = true;
                            byte[] socketImageRec = recordStore.getRecord(10);
                            if (socketImageRec != null && socketServerUrl != null) {
                                HttpTransport.socketImageUrl = new String(socketImageRec);
                            }
                            byte[] socketHostRec = recordStore.getRecord(11);
                            if (socketHostRec != null && socketServerUrl != null) {
                                HttpTransport.host = new String(socketHostRec);
                            }
                            // Record 12 (proxy) is read only when the store actually reaches
                            // twelve records.
                            if (socketServerUrl != null && noRecords >= 12) {
                                byte[] proxyRec = recordStore.getRecord(12);
                                if (proxyRec != null) {
                                    UJC.serviceProxyUrl = new String(proxyRec);
                                }
                            }
                        }
                    }
                    // Record 13 is not read here. In a rebuilt store it holds the push port.
                    if (noRecords >= 14) {
                        byte[] apnRec = recordStore.getRecord(14);
                        if (apnRec != null) {
                            UJC.apn = new String(apnRec);
                        }
                    }
                    if (noRecords >= 15) {
                        byte[] iniVersionRec = recordStore.getRecord(15);
                        if (iniVersionRec != null) {
                            UJC.iniVersion = new String(iniVersionRec);
                        }
                    }
                    if (noRecords >= 16) {
                        byte[] groupIdRec = recordStore.getRecord(16);
                        if (groupIdRec != null) {
                            UJC.groupId = new String(groupIdRec);
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any failure, such as a missing record id, triggers the full rebuild below. That
                // rebuild drops the current page name and the language read so far.
                errorsOccured = true;
            }
            finally {
                AppController.closeStore(recordStore);
                // This runs even after an error: when the stored version is absent or differs from
                // the running one, record 6 is overwritten, padding the store first if it is
                // short.
                if (currentVersion == null || currentVersion != null && !currentVersion.equals(UJC.version)) {
                    this.updateRecord(UJC.version, 6);
                }
            }
        } else {
            // With no app-info store this is treated as a first run. Stale build, menu-image,
            // messages and toolbar stores are removed, and the in-memory image index is emptied so
            // that it matches.
            this.deleteRecordStore("BuildNo");
            this.deleteRecordStore(MENU_IMAGES_RMS);
            AppController.menuImageRecords.removeAllElements();
            this.deleteRecordStore(MESSAGES_RMS);
            this.deleteRecordStore(TOOL_BAR_RMS);
            errorsOccured = true;
        }
        // Rebuilds app-info so that ids line up with the layout read above: 1 "F", 2 "T" when HTTP
        // connections are used (else "F"), 3 language plus "|T" in right-to-left mode, 4 and 5 a
        // single space, 6 the version. With a push port, ids 7–12 get a space and 13 the port.
        if (errorsOccured) {
            this.deleteRecordStore(APP_INFO_RMS);
            UJC.messageHandler.currentPageName = null;
            currentLanguage = UJC.language;
            try {
                // openOrCreateStore returns null when space cannot be freed. addRecord then
                // throws, the empty catch swallows it, and the store is left empty or absent.
                recordStore = this.openOrCreateStore(APP_INFO_RMS);
                byte[] data = "F".getBytes();
                recordStore.addRecord(data, 0, data.length);
                if (HttpTransport.useHttpConnection) {
                    data = "T".getBytes();
                }
                recordStore.addRecord(data, 0, data.length);
                String language = AppController.currentLanguage;
                if (BrowserCanvas.rtlMode) {
                    language = new StringBuffer().append(language).append("|T").toString();
                }
                data = language.getBytes();
                recordStore.addRecord(data, 0, data.length);
                data = " ".getBytes();
                recordStore.addRecord(data, 0, data.length);
                recordStore.addRecord(data, 0, data.length);
                data = UJC.version.getBytes();
                recordStore.addRecord(data, 0, data.length);
                if (UJC.pushPort != null) {
                    data = " ".getBytes();
                    recordStore.addRecord(data, 0, data.length);
                    recordStore.addRecord(data, 0, data.length);
                    recordStore.addRecord(data, 0, data.length);
                    recordStore.addRecord(data, 0, data.length);
                    recordStore.addRecord(data, 0, data.length);
                    recordStore.addRecord(data, 0, data.length);
                    data = UJC.pushPort.getBytes();
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            catch (Exception e) {
            }
            finally {
                AppController.closeStore(recordStore);
            }
        }
        recordStore = null;
        boolean loadFailed = false;
        // Each message record is UTF-8 "key:value", split at the first colon, so values may
        // contain colons. A record with no colon makes substring throw, which switches to the
        // defaults below.
        if (this.recordStoreExists(MESSAGES_RMS)) {
            RecordEnumeration enumeration = null;
            try {
                recordStore = RecordStore.openRecordStore(MESSAGES_RMS, false);
                enumeration = recordStore.enumerateRecords(null, null, true);
                if (recordStore.getNumRecords() > 0) {
                    while (enumeration.hasNextElement()) {
                        byte[] record = enumeration.nextRecord();
                        String message = new String(record, "UTF-8");
                        AppController.messages.put(message.substring(0, message.indexOf(":")), message.substring(message.indexOf(":") + 1));
                    }
                }
            }
            catch (Exception e) {
                loadFailed = true;
            }
            finally {
                if (enumeration != null) {
                    try {
                        enumeration.destroy();
                    }
                    catch (Exception e) {
                    }
                }
                AppController.closeStore(recordStore);
            }
        } else {
            loadFailed = true;
        }
        // The fallback table is written back straight away, so the next start finds a messages
        // store. That store holds only these defaults until real messages replace it.
        if (loadFailed) {
            AppController.messages.clear();
            AppController.messages.put("msg.connProb", "Unable to connect. Check the network settings used.");
            AppController.messages.put("cmd.Ok", "OK");
            AppController.messages.put("msg.version", "Version:");
            AppController.messages.put("msg.unableServeReq", "Content Invalid");
            AppController.messages.put("msg.largeConErr", "Content too large to handle");
            AppController.messages.put("msg.Err", "Error!");
            AppController.messages.put("msg.appErr", "Cannot find required values. Please check if application was installed using JAD");
            AppController.messages.put("msg.HttpStatus.SC_NOT_FOUND", "Error! The requested data could not be found.");
            AppController.messages.put("msg.HttpStatus.SC_PAYMENT_REQUIRED", "Error! Payment required to complete the operation.");
            AppController.messages.put("msg.HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED", "Error! The client must first authenticate itself with the proxy.");
            AppController.messages.put("msg.HttpStatus.SC_SERVICE_UNAVAILABLE", "Error! The server is currently unavailable (because it is overloaded or down for maintenance). Please try again.");
            AppController.messages.put("msg.HttpStatus.SC_UNAUTHORIZED", "Error! The server is currently unavailable (because it is overloaded or down for maintenance). Please try again.");
            AppController.messages.put("msg.HttpStatus.SC_USE_PROXY", "Error! Requested URL should be redirected to the 'proxy'.");
            AppController.messages.put("msg.startup_gprs", "This application is for Example Mobile subscribers and works with GPRS connection.");
            AppController.messages.put("msg.ErrUserAuthReq", "Unable to connect. Additional logon information may be required. Please open browser and logon.");
            this.saveMessages();
        }
        // Order matters: the content-header indexes and labels must exist before the canvas and
        // the first page, and loadLabels reads the message table filled just above.
        this.loadRecordCache(true);
        this.loadRecordCache(false);
        this.loadLabels();
        UJC.messageHandler.initCollections();
        BrowserCanvas.initCommands();
        this.canvas = new BrowserCanvas();
        UJC.switchScreen(this.canvas);
        // Motorola devices get a one-second pause after the first screen switch, before startup
        // goes on.
        if (UJC.motorolaDevice) {
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e) {
            }
        }
        // For example, 2,097,152 bytes gives memoryKb 2048.
        long memory = Runtime.getRuntime().totalMemory();
        if (memory >= 1024L) {
            AppController.memoryKb = (int)(memory / 1024L);
        }
        // Set so that backing out of the first message ends the application rather than looking
        // for a previous page.
        UJC.controller.exitOnBack = true;
        // Without a configured server URL, the secondary IP URL is tried, then the backup domain
        // URL. If neither exists, a full-screen error is shown and startup stops here.
        if (null == UJC.serverUrl) {
            if (UJC.ipUrl != null) {
                RequestWorker.useSecondaryUrl = true;
            } else if (UJC.domainUrl != null) {
                RequestWorker.useBackupUrl = true;
            } else {
                this.showMessage(this.getMessage("msg.appErr"), 1, false);
                this.canvas.repaint();
                return;
            }
        }
        if (this.pendingMessage != null) {
            this.canvas.showMessage(this.pendingMessage);
        } else {
            UJC.messageHandler.startApplication(errorsOccured);
        }
    }

    /**
     * Linear scan of listRecordStores. The platform returns null when the suite has no stores, and
     * in that case false is returned.
     */
    private boolean recordStoreExists(String name) {
        String[] fileNames = RecordStore.listRecordStores();
        if (fileNames != null && fileNames.length > 0) {
            for (int i = 0; i < fileNames.length; ++i) {
                if (fileNames[i] == null || !fileNames[i].equals(name)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds one header index from its store. For each record only the first idLength+6 bytes
     * are kept (two length bytes, the id, four record-id bytes), so payloads are not held in
     * memory. The synchronized modifier keeps this from running alongside saveMenuRecord,
     * applyImages and deleteRecords on the same vectors.
     */
    private synchronized void loadRecordCache(boolean images) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        String storeId = MENU_IMAGES_RMS;
        Vector targetCache = AppController.menuImageRecords;
        if (!images) {
            storeId = RESPONSE_RMS;
            targetCache = AppController.responseRecords;
        }
        targetCache.removeAllElements();
        try {
            if (this.recordStoreExists(storeId)) {
                store = RecordStore.openRecordStore(storeId, false);
                enumeration = store.enumerateRecords(null, null, true);
                while (enumeration.hasNextElement()) {
                    byte[] record = enumeration.nextRecord();
                    // For example, an id "logo" is stored with length bytes 0 and 4, so the first
                    // 10 bytes of the record are kept as the header.
                    int itemIdLength = AppController.decodeInt(record, 0);
                    targetCache.addElement(new String(record, 0, itemIdLength + 6, "ISO-8859-1"));
                }
            }
        }
        catch (OutOfMemoryError oom) {
            if (enumeration != null) {
                try {
                    enumeration.destroy();
                }
                catch (Exception e) {
                }
            }
            System.gc();
        }
        catch (Exception e) {
        }
        finally {
            if (enumeration != null) {
                try {
                    enumeration.destroy();
                }
                catch (Exception e) {
                }
            }
            AppController.closeStore(store);
        }
    }

    public void openLink(String url, String heading) {
        if (url == null || url.trim().length() <= 0) {
            return;
        }
        url = url.trim();
        // The heading is passed to the message handler with the current page id before the address
        // is handed to the platform.
        UJC.messageHandler.sendRequest(heading, null, UJC.messageHandler.currentPage.pageId, true);
        try {
            if (this.midlet.platformRequest(url.startsWith("http://") || url.startsWith("https://") ? url : new StringBuffer().append("http://").append(url).toString())) {
                this.canvas.showPage(this.getMessage("msg.titleConf"), (byte)0, false, this.shouldShowBack());
                this.canvas.addLine(new StringBuffer().append(this.getMessage("msg.appClose")).append(url).append(this.getMessage("msg.appCloseCont")).toString());
                this.canvas.setSoftKeyText(this.getMessage("msg.yes"), (byte)0);
                this.canvas.setSoftKeyText(this.getMessage("msg.no"), (byte)1);
                UJC.switchScreen(this.canvas);
            }
        }
        catch (Exception e) {
            this.showMessage(new StringBuffer().append(this.getMessage("msg.unableToOpen")).append(url).toString(), 1, true);
        }
    }

    /**
     * Settles the message in pendingMessage. The message is cleared first, so the user's choice
     * cannot act on it twice. Declining ends the app at startup or redisplays the current page.
     * Accepting submits element 3 as an action. Without one, it restarts the application at
     * startup or returns to the current page.
     */
    private void processPendingMessage(boolean accepted) {
        String url = this.pendingMessage[3];
        this.pendingMessage = null;
        if (!accepted) {
            if (this.exitOnBack) {
                this.midlet.destroyApp(true);
            } else {
                this.showPage(UJC.messageHandler.currentPage, true);
            }
        } else if (url != null) {
            UJC.messageHandler.submitAction(url);
        } else if (this.exitOnBack) {
            UJC.messageHandler.submitAction("StartAppln_Req");
        } else {
            this.showPage(UJC.messageHandler.currentPage, true);
        }
    }

    /**
     * Dispatches a soft-key or menu command by its label. While a progress view is up, the first
     * command only cancels the request. In message mode (screenMode 0) the OK, yes, no and exit
     * labels are handled directly. Otherwise the label is looked up in the popup entries, the
     * browser extras or the page actions, and a command that is unmatched or unhandled opens a
     * page from the selected item's text.
     */
    public void handleCommand(String userCommand, boolean browserCommand) {
        Vector commands;
        Object command;
        if (UJC.progressShown && !UJC.progressCancelled) {
            UJC.progressCancelled = true;
            if (UJC.messageHandler.requestWorker != null) {
                UJC.messageHandler.requestWorker.cancelRequest(null);
            }
            String id = UJC.messageHandler.progressView.softKeyAction;
            // After cancelling, an exit soft key (or startup state) closes the app. Otherwise the
            // page named by softKeyPage, or else the current page, is shown, unless a build is
            // already under way.
            if (this.exitOnBack || id != null && id.equals("exit")) {
                this.midlet.destroyApp(true);
            } else {
                String actionId = UJC.messageHandler.progressView.softKeyPage;
                if (actionId != null) {
                    if (!this.loading) {
                        Widget form = UJC.messageHandler.findPage(actionId);
                        this.showPage(form, true);
                        UJC.messageHandler.currentPage = form;
                    }
                } else if (!this.loading) {
                    this.showPage(UJC.messageHandler.currentPage, true);
                }
            }
            return;
        }
        if (this.canvas.screenMode == 0) {
            // On a message screen, OK means "back": it exits at startup, declines a pending
            // message, or returns to the current page.
            if (userCommand.equals(BrowserCanvas.okLabel)) {
                if (this.exitOnBack) {
                    this.midlet.destroyApp(true);
                } else if (this.pendingMessage != null) {
                    this.processPendingMessage(false);
                } else {
                    this.showPage(UJC.messageHandler.currentPage, true);
                }
            } else if (userCommand.equals(BrowserCanvas.defaultLabel)) {
                if (this.pendingMessage != null) {
                    this.processPendingMessage(true);
                } else {
                    this.midlet.destroyApp(true);
                }
            } else if (userCommand.equals(BrowserCanvas.rightLabel)) {
                if (this.pendingMessage != null) {
                    this.processPendingMessage(false);
                } else if (this.exitOnBack) {
                    this.midlet.destroyApp(true);
                } else {
                    this.showPage(UJC.messageHandler.currentPage, true);
                }
            } else if (userCommand.equals(BrowserCanvas.exitLabel)) {
                this.showExitScreen();
            }
        } else {
            // Popup entries take priority over the browser extras, which take priority over the
            // current page's own actions.
            commands = UJC.messageHandler.currentPage.actions;
            if (this.canvas != null && this.canvas.popup != null) {
                commands = UJC.resources.entries;
            } else if (browserCommand) {
                commands = UJC.resources.extras;
            }
            if (commands != null && !commands.isEmpty()) {
                int len = commands.size();
                command = null;
                for (int i = 0; i < len; ++i) {
                    ElementInfo c = (ElementInfo)commands.elementAt(i);
                    if (!c.label.equals(userCommand)) continue;
                    command = c;
                    break;
                }
                // With no matching label, command stays null and handleItem returns false, so the
                // selected item's text is used to open a page.
                if (!this.handleItem((ElementInfo)command)) {
                    UJC.messageHandler.openPage(this.canvas.getItemText(this.canvas.getSelectedIndex()), userCommand, browserCommand, false);
                }
            }
        }
    }

    /**
     * Carries out an item's action by its type. An "exit" with no source or extras launches its
     * URL or shows the exit screen. The "url", "content" and "sms" types try a call or SMS and
     * then the browser, and are always reported as handled. Any other type runs field validation
     * and counts as handled only when mandatory fields are missing. Payload changes such as
     * properties, attributes, image clears and page or style resets are applied in every case.
     */
    public boolean handleItem(ElementInfo item) {
        boolean handled = false;
        if (item != null) {
            if (item.type != null) {
                if ("exit".equals(item.type) && item.source == null && item.extras == null) {
                    this.launchApp(item.url);
                } else if ("url".equals(item.type) || "content".equals(item.type) || "sms".equals(item.type)) {
                    if (!this.launchTelOrSms(null, item, false)) {
                        this.openLink(item.url, item.title);
                    }
                    handled = true;
                } else if (this.isRequiredMissing(item, null)) {
                    handled = true;
                }
            }
            if (item.properties != null || item.attributes != null || item.clearImages != null || item.resetPage || item.clearStyle) {
                UJC.messageHandler.applyPayload(item, null);
            }
        }
        return handled;
    }

    /**
     * Shows the "msg.thanks" text on a styled page and starts ExitThread. When no such message
     * exists, the app is destroyed at once.
     */
    private void showExitScreen() {
        String thanksMsg = this.getMessage("msg.thanks");
        if (thanksMsg != null) {
            this.canvas.showPage(null, (byte)0, false, this.shouldShowBack());
            if (UJC.currentStyle.canvasBackColor > -1) {
                this.canvas.backgroundColor = UJC.currentStyle.canvasBackColor;
            }
            if (UJC.resources.secondaryFont != null) {
                UJC.currentStyle.defaultFont = UJC.resources.secondaryFont;
            }
            if (UJC.resources.textColor > -1) {
                UJC.currentStyle.textColor = UJC.resources.textColor;
            }
            this.canvas.addItem(new TextItem(thanksMsg, 2));
            this.canvas.layoutItems();
            UJC.switchScreen(this.canvas);
            new ExitThread();
        } else {
            this.midlet.destroyApp(true);
        }
    }

    /**
     * Opens or creates a store. When storage is full, it deletes the splash-image store and
     * retries. If that retry still fails, it also deletes the toolbar store and tries once more.
     * No retry happens when the splash store does not exist. It returns null on any failure.
     */
    private RecordStore openOrCreateStore(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreFullException rse) {
            // free space by dropping the image stores, then retry
            if (this.recordStoreExists(SP_IMAGES_RMS)) {
                this.deleteRecordStore(SP_IMAGES_RMS);
                try {
                    store = RecordStore.openRecordStore(name, true);
                }
                catch (Exception e) {
                    if (this.recordStoreExists(TOOL_BAR_RMS)) {
                        this.deleteRecordStore(TOOL_BAR_RMS);
                        try {
                            store = RecordStore.openRecordStore(name, true);
                        }
                        catch (Exception e1) {
                        }
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return store;
    }

    /**
     * Stores a field value in storeName as UTF-8 "name|type|flag|value", where flag is "T" when
     * handleChanges is set. For example, name "pin", no type, flag on and value "1234" gives
     * "pin||T|1234". The first record whose text before "|" equals the name is overwritten in
     * place, and otherwise a new record is added. It returns false on any store error.
     */
    public boolean saveItem(Attributes attr, String storeName, boolean handleChanges) {
        RecordStore recordStore = null;
        RecordEnumeration enumeration = null;
        StringBuffer buffer = new StringBuffer();
        buffer.append(attr.name).append('|');
        if (attr.type != null) {
            buffer.append(attr.type);
        }
        buffer.append('|');
        if (handleChanges) {
            buffer.append("T").append('|').append(attr.value);
        } else {
            buffer.append("F").append('|').append(attr.value);
        }
        byte[] bytes = null;
        try {
            // UTF-8 is tried first. The platform default encoding is used only when that
            // conversion throws.
            bytes = buffer.toString().getBytes("UTF-8");
        }
        catch (Exception e) {
            bytes = buffer.toString().getBytes();
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            enumeration = recordStore.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte[] record = recordStore.getRecord(recordId);
                if (record == null) continue;
                String item = new String(record);
                int i = item.indexOf('|');
                if (i <= -1 || !item.substring(0, i).equals(attr.name)) continue;
                recordStore.setRecord(recordId, bytes, 0, bytes.length);
                return true;
            }
            recordStore.addRecord(bytes, 0, bytes.length);
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if (enumeration != null) {
                try {
                    enumeration.destroy();
                }
                catch (Exception e) {
                }
            }
            AppController.closeStore(recordStore);
        }
    }

    /**
     * Finds the stored record for itemId in the menu-items store and parses the format written by
     * saveItem. For example, "pin||T|1234" gives name "pin", no type and value "1234". The result
     * is also registered as a session variable. It returns null when the store or id is absent, or
     * when a record lacks the second "|", because the substring failure is caught.
     */
    public Attributes loadMenuItem(String itemId) {
        RecordStore recordStore = null;
        RecordEnumeration recordEnumeration = null;
        try {
            if (this.recordStoreExists(MENU_ITEMS_RMS)) {
                recordStore = RecordStore.openRecordStore(MENU_ITEMS_RMS, false);
                if (recordStore.getNumRecords() > 0) {
                    recordEnumeration = recordStore.enumerateRecords(null, null, true);
                    while (recordEnumeration.hasNextElement()) {
                        int recordId = recordEnumeration.nextRecordId();
                        String itemRecord = null;
                        try {
                            itemRecord = new String(recordStore.getRecord(recordId), "UTF-8");
                        }
                        catch (Exception ignore) {
                            itemRecord = new String(recordStore.getRecord(recordId));
                        }
                        int offset = itemRecord.indexOf('|');
                        if (offset <= -1) continue;
                        String id = itemRecord.substring(0, offset);
                        if (!id.equals(itemId)) continue;
                        Attributes attr = new Attributes();
                        attr.name = id;
                        itemRecord = itemRecord.substring(offset + 1);
                        offset = itemRecord.indexOf('|');
                        String value = itemRecord.substring(0, offset).trim();
                        if (value.length() > 0) {
                            attr.type = value;
                        }
                        itemRecord = itemRecord.substring(offset + 1);
                        offset = itemRecord.indexOf('|');
                        // A record with only two separators has no flag, and everything after the
                        // second "|" becomes the value.
                        if (offset > -1) {
                            value = itemRecord.substring(0, offset).trim();
                            attr.value = itemRecord.substring(offset + 1);
                            if (value.equals("T")) {
                                attr.value = new String(attr.value);
                            }
                        } else {
                            attr.value = itemRecord;
                        }
                        UJC.messageHandler.addVariable(attr);
                        return attr;
                    }
                }
            }
            return null;
        }
        catch (Exception ignore) {
            return null;
        }
        finally {
            if (recordEnumeration != null) {
                try {
                    recordEnumeration.destroy();
                }
                catch (Exception e) {
                }
            }
            AppController.closeStore(recordStore);
        }
    }

    /**
     * Removes a whole store. A null name is ignored, and failures such as a missing or still-open
     * store are swallowed.
     */
    public void deleteRecordStore(String storeName) {
        try {
            if (storeName != null) {
                RecordStore.deleteRecordStore(storeName);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Depth-first walk of a container, adding one Attributes per input widget to result. It
     * returns true as soon as it reaches the MenuButton whose id equals groupId, so only fields
     * placed before the pressed button are collected. A nested true is passed upward at once. Runs
     * of check items are read in one call, and the loop resumes after the last index that
     * buildItemResult consumed.
     */
    private boolean searchMenuItem(ItemContainer parent, String groupId, Vector result) {
        int size = parent.children.size();
        boolean found = false;
        for (int i = 0; i < parent.children.size(); ++i) {
            Widget2 item = (Widget2)parent.children.elementAt(i);
            if (item == null) continue;
            if (item instanceof ItemContainer) {
                found = this.searchMenuItem((ItemContainer)item, groupId, result);
            }
            if (item instanceof MenuButton && item.id != null && item.id.equals(groupId)) {
                return true;
            }
            if (found) {
                return true;
            }
            // size-1 is passed here, so a run of check items stops at the container's last child.
            Object[] selected = this.buildItemResult(item, i, size - 1, parent);
            if (selected == null) continue;
            Attributes attr = (Attributes)selected[0];
            if (attr != null) {
                result.addElement(attr);
            }
            try {
                i = Integer.parseInt((String)selected[1]);
            }
            catch (NumberFormatException ignore) {
            }
        }
        return false;
    }

    /**
     * Reads the values of all input widgets on the canvas, in screen order, up to the button
     * identified by groupId. Without validation, each value is stored by the matching field's
     * persistence rule. With validation, processRequiredItems stores the values and looks for
     * empty mandatory fields. Null means there is no canvas, or that mandatory data is missing and
     * the page has been redisplayed with a message.
     */
    private Vector collectMenuItems(boolean mostRecent, String groupId) {
        if (this.canvas != null) {
            int size = this.canvas.getItemCount();
            Vector result = new Vector();
            Attributes attr = null;
            for (int i = 0; i < size; ++i) {
                Widget2 item = this.canvas.getItem(i);
                if (item instanceof ItemContainer) {
                    if (this.searchMenuItem((ItemContainer)item, groupId, result)) break;
                } else if (item != null) {
                    if (item instanceof MenuButton && item.id != null && item.id.equals(groupId)) break;
                    Object[] selected = this.buildItemResult(item, i, size, null);
                    if (selected != null) {
                        attr = (Attributes)selected[0];
                        if (attr != null) {
                            result.addElement(attr);
                        }
                        try {
                            i = Integer.parseInt((String)selected[1]);
                        }
                        catch (NumberFormatException ignore) {
                        }
                    }
                }
            }
            if (result.size() > 0) {
                if (!mostRecent) {
                    int sz = result.size();
                    for (int j = 0; j < sz; ++j) {
                        Attributes ia = (Attributes)result.elementAt(j);
                        FormField formItem = this.findElement(UJC.messageHandler.currentPage.children, ia.name);
                        if (formItem == null) continue;
                        this.applyMenuItem(formItem, ia);
                    }
                } else if (this.processRequiredItems(result)) {
                    this.showPage(UJC.messageHandler.currentPage, true);
                    this.loading = false;
                    this.showMessage(this.getMessage("msg.empty"), 1, true);
                    return null;
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Builds an Attributes holding the widget id and its current value. A TextField gives its
     * text. A single-choice item gives its selection mapped through fillItemData. Consecutive
     * check items that share the id are read together: for CheckBoxItem the last checked one wins,
     * and for CheckItem all checked values (and non-empty types) are joined with ";". It returns
     * {attributes, last consumed index as text}, or null for any other widget.
     */
    private Object[] buildItemResult(Widget2 item, int index, int size, ItemContainer container) {
        Attributes attr = new Attributes();
        attr.name = item.id;
        Vector labels = null;
        if (item instanceof TextField) {
            attr.value = ((TextField)item).getText();
        } else if (item instanceof EditItem) {
            String labelVal = ((EditItem)item).getSelectedItem();
            this.fillItemData(item, labelVal, attr);
        } else if (item instanceof CheckBoxItem) {
            if (attr.name != null) {
                while (item instanceof CheckBoxItem && attr.name.equals(item.id)) {
                    CheckBoxItem cItem = (CheckBoxItem)item;
                    if (cItem.checked) {
                        String labelVal = cItem.getSelectedValue();
                        this.fillItemData(item, labelVal, attr);
                    }
                    if (index++ >= size) break;
                    item = this.getChildItem(container, index);
                }
            }
            // The loop stops one index past the run. Stepping back leaves index on the last item
            // that was consumed. For example, a run at indexes 3 and 4 returns "4", and the
            // caller's ++i then resumes at 5.
            --index;
        } else if (item instanceof CheckItem) {
            Vector values = new Vector();
            if (attr.name != null) {
                while (item instanceof CheckItem && attr.name.equals(item.id)) {
                    CheckItem cItem = (CheckItem)item;
                    if (cItem.checked) {
                        this.fillItemData(item, cItem.content, attr);
                        if (attr.type != null && attr.type.trim().length() > 0) {
                            if (labels == null) {
                                labels = new Vector();
                            }
                            labels.addElement(attr.type);
                        }
                        values.addElement(attr.value);
                    }
                    if (index++ >= size) break;
                    item = this.getChildItem(container, index);
                }
            }
            --index;
            if (labels != null) {
                attr.type = this.joinValues(labels);
            }
            attr.value = this.joinValues(values);
        } else {
            attr = null;
        }
        Object[] result = null;
        if (attr != null) {
            result = new Object[2];
            result[0] = attr;
            result[1] = String.valueOf(index);
        }
        return result;
    }

    /**
     * Gives a container's child by index, or a top-level canvas item when there is no container.
     */
    private Widget2 getChildItem(ItemContainer parent, int index) {
        Widget2 item;
        if (parent != null) {
            item = (Widget2)parent.children.elementAt(index);
        } else {
            item = this.canvas.getItem(index);
        }
        return item;
    }

    /**
     * Collects field values, validating only when the item asks for it. It is true only when
     * validation ran and collection reported missing mandatory data by returning null.
     */
    private boolean isRequiredMissing(ElementInfo item, String groupId) {
        boolean mostRecent = item == null ? false : item.validate;
        Vector result = this.collectMenuItems(mostRecent, groupId);
        if (mostRecent && result == null) {
            return true;
        }
        return false;
    }

    /**
     * Handles "tel:" and "sms:" URLs or items with SMS text. Parameters come from smsText (number
     * = url, text = smsText, each with its own format), or from the values after "=" in the URL.
     * "$key$" placeholders, or format 1, cause the field values to be collected first and the
     * parameters expanded. It returns false only when the item has none of these. Otherwise it
     * sends the SMS, places the call, or shows "msg.emptyData" when the number, or the SMS text,
     * is empty.
     */
    private boolean launchTelOrSms(String groupId, ElementInfo item, boolean reset) {
        byte[] formats;
        String[] params;
        if (item == null) {
            return false;
        }
        String url = item.url;
        int callIndex = -1;
        int smsIndex = -1;
        if (url != null) {
            callIndex = url.indexOf("tel:");
            smsIndex = url.indexOf("sms:");
        }
        // Four slots, filled in order by parseParams. Without smsText every format stays 0, so
        // expansion replaces "$key$" placeholders only.
        params = new String[]{"", "", "", ""};
        formats = new byte[]{0, 0, 0, 0};
        if (callIndex == -1 && smsIndex == -1 && item.smsText == null) {
            return false;
        }
        if (item.smsText != null) {
            params[0] = url;
            params[1] = item.smsText;
            formats[0] = item.urlFormat;
            formats[1] = item.textFormat;
            smsIndex = 1;
        } else {
            this.parseParams(params, url);
        }
        // For example, url "tel:?n=$phone$" gives params[0] "$phone$". It is expanded to the
        // stored value of phone, or to "" when the key is unknown, which then triggers the
        // empty-data message.
        if (item.urlFormat == 1 || item.textFormat == 1 || url.indexOf('$') != -1) {
            this.collectMenuItems(item.validate, groupId);
            for (int i = 0; i < formats.length; ++i) {
                params[i] = this.expandPlaceholders(params[i], formats[i]);
            }
        }
        if (params[0].length() != 0 && (smsIndex == -1 && item.smsText == null || params[1].length() != 0)) {
            if (smsIndex != -1) {
                UJC.messageHandler.sendSms(params[0], params[1], groupId, item, reset);
            } else {
                UJC.messageHandler.sendRequest(item.title, null, UJC.messageHandler.currentPage.pageId, true);
                // The value parsed from the URL lacks the scheme, so "tel:" is added back before
                // handing it to the platform. The app is paused first.
                params[0] = new StringBuffer().append("tel:").append(params[0]).toString();
                try {
                    this.midlet.pauseApp();
                    this.midlet.platformRequest(params[0]);
                }
                catch (Exception e) {
                }
            }
            return true;
        }
        this.showMessage(this.getMessage("msg.emptyData"), 1, true);
        return true;
    }

    /**
     * Format 1 resolves the whole input as one key, and format 2 reads it as an application
     * property. Format 0 replaces each "$key$" with the key's resolved value, or with nothing when
     * unknown. For example, "Call $n$ now" with n = "42" becomes "Call 42 now". An unpaired "$" is
     * kept: "a$b" stays "a$b", because index steps back onto the "$" before the tail is appended.
     */
    private String expandPlaceholders(String input, byte resultFormat) {
        int delimiter = '$';
        int offset = input.indexOf(delimiter);
        StringBuffer buf = new StringBuffer();
        int index = 0;
        if (resultFormat == 2 || resultFormat == 1) {
            return this.translateValue(input, resultFormat);
        }
        // replace each $key$ with its resolved value
        while (offset > -1) {
            buf.append(input.substring(index, offset));
            int endIndex = input.indexOf(delimiter, index = offset + 1);
            if (endIndex == -1) {
                --index;
                break;
            }
            buf.append(this.translateValue(input.substring(index, endIndex), (byte)1));
            index = endIndex + 1;
            offset = input.indexOf(delimiter, index);
        }
        buf.append(input.substring(index));
        return buf.toString();
    }

    /**
     * Type 1 resolves the value as a key with translating set, so page attributes and link extras
     * are also consulted. Type 2 reads an application property. Blank input, other types and
     * unresolved keys give "".
     */
    private String translateValue(String value, byte type) {
        String result = null;
        if (value != null && value.trim().length() > 0) {
            switch (type) {
                case 1: {
                    this.translating = true;
                    result = this.resolveText(value, false, false);
                    this.translating = false;
                    break;
                }
                case 2: {
                    result = this.readAppProperty(value);
                }
            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Copies each value between an "=" and the next "&" (or the end) into result, in order. For
     * example, "sms:?to=5&body=hi" gives "5" and "hi". The search for the next "=" begins at the
     * "&" just found.
     */
    private void parseParams(String[] result, String callString) {
        if (callString != null) {
            String assign = "=";
            int separator = '&';
            int counter = 0;
            int firstIndex = callString.indexOf(assign);
            while (firstIndex != -1) {
                firstIndex += 1;
                int lastIndex = callString.indexOf(separator, firstIndex);
                if (lastIndex != -1) {
                    result[counter] = callString.substring(firstIndex, lastIndex);
                } else {
                    result[counter] = callString.substring(firstIndex);
                    lastIndex = callString.length();
                }
                firstIndex = callString.indexOf(assign, lastIndex);
                ++counter;
            }
        }
    }

    /**
     * Joins strings with ";", for example ["a","c"] gives "a;c". A null or empty vector gives "".
     */
    private String joinValues(Vector result) {
        if (result != null && !result.isEmpty()) {
            StringBuffer buf = new StringBuffer();
            buf.append((String)result.elementAt(0));
            for (int i = 1; i < result.size(); ++i) {
                buf.append(';');
                buf.append((String)result.elementAt(i));
            }
            return buf.toString();
        }
        return "";
    }

    /**
     * For each collected value, it finds the matching field among the current page's fields
     * (nested ones included). An empty mandatory field queues its id in pendingItemIds. A
     * non-empty value is stored by the field's persistence rule. A value with neither value nor
     * type is removed from wherever that field keeps it. It returns true when any id is pending,
     * and showPage uses those ids to flag the widgets.
     */
    private boolean processRequiredItems(Vector result) {
        Vector items = UJC.messageHandler.currentPage.children;
        if (items != null) {
            int resultCount = result.size();
            int itemCount = items.size();
            nextResult : for (int i = 0; i < resultCount; ++i) {
                for (int j = 0; j < itemCount; ++j) {
                    FormField field = (FormField)items.elementAt(j);
                    boolean isChoiceGroup = false;
                    Attributes attr = (Attributes)result.elementAt(i);
                    FormField formItem = this.resolveElement(field, attr.name);
                    // resolveElement returns the top-level field itself when nothing nested
                    // matches, so the ids are compared again. A mandatory choice group met while
                    // searching for another id is still queued as pending.
                    if (formItem == null || !attr.name.equals(formItem.id)) {
                        if (formItem == null || !formItem.mandatory || !formItem.kind.equals("choicegroup") || isChoiceGroup) continue;
                        this.pendingItemIds.addElement(formItem.id);
                        continue;
                    }
                    if (formItem.mandatory && (attr.value == null || attr.value.trim().length() == 0)) {
                        this.pendingItemIds.addElement(attr.name);
                    }
                    if (attr.value != null || attr.type != null) {
                        this.applyMenuItem(formItem, attr);
                        continue nextResult;
                    }
                    if (formItem.saveAcrossSessions) {
                        this.deleteMenuItems(new String[]{attr.name});
                        UJC.messageHandler.removeVariables(new String[]{attr.name});
                        continue nextResult;
                    }
                    if (formItem.keepForSession) {
                        UJC.messageHandler.removeVariables(new String[]{attr.name});
                        continue nextResult;
                    }
                    this.removeCachedItem(attr.name);
                    continue nextResult;
                }
            }
            if (this.pendingItemIds.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Persistence tiers: across sessions means the record store plus a session variable, for the
     * session means a variable only, and otherwise the page-level cachedItems. Input modes 3, 6
     * and 9 set the stored flag to "T", and resolveText later reads these fields with
     * recalculation.
     */
    private void applyMenuItem(FormField field, Attributes attr) {
        if (field.saveAcrossSessions) {
            attr.saveAcrossSessions = this.saveItem(attr, MENU_ITEMS_RMS, field.inputMode == 3 || field.inputMode == 6 || field.inputMode == 9);
            UJC.messageHandler.addVariable(attr);
        } else if (field.keepForSession) {
            UJC.messageHandler.addVariable(attr);
        } else {
            this.cacheItem(attr);
        }
    }

    /**
     * Updates the value and type of the cached entry with the same name, or appends the Attributes
     * object itself. The cache vector is created on first use.
     */
    private void cacheItem(Attributes attr) {
        int len;
        if (this.cachedItems != null) {
            len = this.cachedItems.size();
            for (int i = 0; i < len; ++i) {
                Attributes a = (Attributes)this.cachedItems.elementAt(i);
                if (a.name == null || !a.name.equals(attr.name)) continue;
                a.value = attr.value;
                a.type = attr.type;
                return;
            }
        } else {
            this.cachedItems = new Vector();
        }
        this.cachedItems.addElement(attr);
    }

    /**
     * Scans the table's keys for one equal to key and returns its value cast to String. A null
     * table gives null.
     */
    private String lookupMessage(Hashtable table, String key) {
        Enumeration keys = null;
        if (table == null) {
            return null;
        }
        keys = table.keys();
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            if (!key.equals(name)) continue;
            return (String)table.get(name);
        }
        return null;
    }

    /**
     * Looks for a current-page field whose id equals key and reads key from that field's link
     * extras.
     */
    private String lookupElementText(String key) {
        FormField field = this.findElement(UJC.messageHandler.currentPage.children, key);
        if (field != null && field.link != null) {
            return this.lookupMessage(field.link.extras, key);
        }
        return null;
    }

    /**
     * Resolves a key to a value in a fixed order. While translating, it checks page attributes and
     * then link extras. It then checks cachedItems (skipped when recalculation is set), then
     * handler variables, then the menu-items store, which also registers the value as a variable.
     * The first match wins. With display set, an entry's type is returned in place of its value
     * whenever a type is present. It returns null when no source knows the key.
     */
    private String resolveText(String key, boolean display, boolean recalculation) {
        String localizedText = null;
        if (this.translating) {
            localizedText = this.lookupMessage(UJC.messageHandler.currentPage.attributes, key);
            if (localizedText != null) {
                return localizedText;
            }
            localizedText = this.lookupElementText(key);
            if (localizedText != null) {
                return localizedText;
            }
        }
        int len = 0;
        if (!recalculation && this.cachedItems != null && this.cachedItems.size() > 0) {
            len = this.cachedItems.size();
            for (int i = 0; i < len; ++i) {
                Attributes attr = (Attributes)this.cachedItems.elementAt(i);
                if (!key.equals(attr.name)) continue;
                if (display && attr.type != null) {
                    return attr.type;
                }
                return attr.value;
            }
        }
        if (UJC.messageHandler.variables != null && UJC.messageHandler.variables.size() > 0) {
            len = UJC.messageHandler.variables.size();
            for (int i = 0; i < len; ++i) {
                Attributes attr = (Attributes)UJC.messageHandler.variables.elementAt(i);
                if (!key.equals(attr.name)) continue;
                if (display && attr.type != null) {
                    return attr.type;
                }
                return attr.value;
            }
        }
        Attributes attr = this.loadMenuItem(key);
        if (attr != null && key.equals(attr.name)) {
            if (display && attr.type != null) {
                return attr.type;
            }
            return attr.value;
        }
        return null;
    }

    /**
     * Rebuilds the canvas from a page definition. It picks the style (page theme, pending style,
     * or default), refreshes the ticker, adds one widget or container per field, restores
     * selection or focus, sets the soft keys and background image, and shows the canvas when reset
     * is true. Fields that fail to build are removed from the definition. A page that ends up with
     * no items is replaced by an error message.
     */
    public void showPage(Widget screen, boolean reset) {
        int selIndex = -1;
        if (screen != null && screen.theme != null) {
            UJC.currentStyle = screen.theme.copy();
        } else if (UJC.pendingStyle != null) {
            UJC.currentStyle = UJC.pendingStyle.copy();
        } else {
            UJC.currentStyle = UJC.defaultStyle.copy();
        }
        // The ticker is refreshed before the loading check, so it is updated even when this call
        // returns early.
        if (this.ticker != null && (this.ticker.running || this.ticker.paused)) {
            this.ticker.dispose();
        }
        if ((this.ticker == null || !this.ticker.active) && UJC.resources.label != null) {
            this.ticker = new ScrollingText();
            this.ticker.show(UJC.resources.label, null, UJC.currentStyle.buttonFont, UJC.resources.extras != null && UJC.resources.extras.size() != 0);
        }
        if (this.loading) {
            return;
        }
        // Translation lookups are enabled for this build only when the progress was not cancelled
        // and no mandatory fields are flagged. The flag is cleared again at the end.
        if (!UJC.progressCancelled && (this.pendingItemIds == null || this.pendingItemIds.isEmpty())) {
            this.translating = true;
        }
        this.loading = true;
        this.exitOnBack = false;
        // The current selection index is taken now, before the canvas is cleared, so it can be
        // restored after layout.
        if (screen.keepSelection) {
            selIndex = this.canvas.getSelectedIndex();
        }
        Vector elements = screen.children;
        this.lastTitle = null;
        boolean hasTitle = false;
        if (elements != null) {
            int size = elements.size();
            int[] margins = null;
            // A leading "title" field only styles the header: its background becomes the divider
            // color, and the build loop starts after it.
            if (size > 0) {
                FormField title = (FormField)elements.elementAt(0);
                if (title != null && "title".equals(title.kind)) {
                    if (title.style != null) {
                        if (title.style.backgroundColor != -1) {
                            UJC.currentStyle.dividerColor = title.style.backgroundColor;
                        }
                        UJC.currentStyle.applyAttribute(title.style, (byte)1);
                    }
                    hasTitle = true;
                }
            }
            this.canvas.showPage(screen.title, (byte)1, hasTitle, screen.focused);
            // The page style gives the default font style, size and minimum height (slots 0–2 of
            // each field's structure array). Slot 3 receives a field's own background colour.
            // Unlike field alignment, the page align value is parsed as a number.
            if (screen.style != null) {
                margins = new int[3];
                margins[0] = screen.style.fontStyle;
                margins[1] = screen.style.fontSize;
                margins[2] = screen.style.minHeight;
                this.canvas.backgroundColor = screen.style.backgroundColor;
                if (screen.style.align != null) {
                    this.canvas.alignment = Integer.parseInt(screen.style.align);
                }
            }
            this.canvas.commandsEnabled = screen.visible;
            int lastGroupId = -1;
            for (int itemCount = hasTitle ? 1 : 0; itemCount < size; ++itemCount) {
                try {
                    FormField field = (FormField)elements.elementAt(itemCount);
                    int[] structure = new int[]{-1, -1, -1, -1, -1, -1};
                    if (margins != null) {
                        structure[0] = margins[0];
                        structure[1] = margins[1];
                        structure[2] = margins[2];
                    }
                    if (field.style != null) {
                        structure[0] = field.style.fontStyle != -1 ? field.style.fontStyle : structure[0];
                        structure[1] = field.style.fontSize != -1 ? field.style.fontSize : structure[1];
                        structure[2] = field.style.minHeight != -1 ? field.style.minHeight : structure[2];
                        structure[3] = field.style.backgroundColor;
                    }
                    if (field.nestedFields != null) {
                        ItemContainer container = this.buildContainer(field, margins, screen);
                        this.canvas.addItem(container);
                    } else {
                        this.buildWidget(field, structure, screen, lastGroupId, null);
                    }
                }
                catch (Exception ex) {
                    elements.removeElementAt(itemCount--);
                    --size;
                }
                catch (OutOfMemoryError err) {
                    System.gc();
                    for (int k = itemCount; k < size; ++k) {
                        elements.removeElementAt(itemCount);
                    }
                    break;
                }
            }
        }
        // Every field failed or none existed. Loading is cleared so that showMessage can run, and
        // exitOnBack makes that message's back key end the app.
        if (this.canvas.getItemCount() == 0) {
            this.loading = false;
            this.exitOnBack = true;
            this.showMessage(this.getMessage("msg.unablToProc"), 1, false);
            return;
        }
        this.canvas.layoutItems();
        if (selIndex != -1) {
            this.canvas.setSelectedItem(selIndex);
            this.canvas.scrollToSelection();
        } else if (this.pendingFocusId != null) {
            Vector allItems = this.canvas.getFlatItems(false);
            int size = allItems.size();
            for (int i = 0; i < size; ++i) {
                Widget2 item = (Widget2)allItems.elementAt(i);
                if (item == null || item.id == null || !item.id.equals(this.pendingFocusId) || !item.scrollable) continue;
                this.canvas.selectItemInFlat(item, i, allItems);
                this.canvas.scrollToSelection();
                break;
            }
            this.pendingFocusId = null;
        }
        this.canvas.clearSoftKeys();
        // Only page actions with sortKey -1 become soft keys here.
        this.updateItems(screen.actions, -1);
        // Flagged ids that no widget consumed are dropped, so they cannot mark a later page.
        if (this.pendingItemIds.size() != 0) {
            this.pendingItemIds.removeAllElements();
        }
        // A pending background image is used once and then cleared. Otherwise the resource
        // background is applied to both the current and the default style.
        if (UJC.currentStyle.pendingImage != null) {
            UJC.currentStyle.setImage(UJC.currentStyle.pendingImage, (byte)7);
            UJC.currentStyle.pendingImage = null;
        } else if (UJC.resources.backgroundImage != null) {
            UJC.currentStyle.setImage(UJC.resources.backgroundImage, (byte)7);
            UJC.defaultStyle.setImage(UJC.resources.backgroundImage, (byte)7);
        }
        if (reset) {
            UJC.switchScreen(this.canvas);
        }
        this.translating = false;
    }

    /**
     * Searches top-level fields, and their nested fields, for the given id, returning the match or
     * null. Null items or a null id give null.
     */
    public FormField findElement(Vector items, String elementId) {
        if (items != null && elementId != null) {
            FormField formItem = null;
            boolean localFound = false;
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                formItem = this.resolveElement((FormField)items.elementAt(i), elementId);
                if (!elementId.equals(formItem.id)) continue;
                localFound = true;
                break;
            }
            if (!localFound) {
                formItem = null;
            }
            return formItem;
        }
        return null;
    }

    /**
     * Returns the nested field with the given id when there is one, and otherwise the field
     * itself. Callers must compare ids to know whether anything matched.
     */
    public FormField resolveElement(FormField field, String id) {
        FormField formItem = null;
        if (field.nestedFields != null) {
            formItem = this.findElementRecursive(field, id);
        }
        if (formItem != null) {
            field = formItem;
        }
        return field;
    }

    /**
     * Depth-first search that returns the parent when its id matches, or else the first descendant
     * whose id matches. A null id gives null.
     */
    private FormField findElementRecursive(FormField parentItem, String id) {
        FormField formItem = null;
        if (id != null) {
            if (id.equals(parentItem.id)) {
                formItem = parentItem;
            } else if (parentItem != null) {
                for (int i = 0; i < parentItem.nestedFields.size(); ++i) {
                    formItem = (FormField)parentItem.nestedFields.elementAt(i);
                    if (formItem.nestedFields != null) {
                        formItem = this.findElementRecursive(formItem, id);
                    }
                    if (formItem != null && id.equals(formItem.id)) {
                        return formItem;
                    }
                    formItem = null;
                }
            }
        }
        return formItem;
    }

    /**
     * Builds a container widget for a field with nested fields. Font style, size and minimum
     * height start from the page values and are overridden by the field's own style. "ajax"
     * containers are never selectable. With pointer events, a "navigation" field gets layout
     * "navigation" and a zero padding spec that all its children inherit. Children are built
     * recursively, and a focused selectable container can claim initial focus.
     */
    public ItemContainer buildContainer(FormField field, int[] margins, Widget screen) {
        int[] structure = new int[]{-1, -1, -1, -1, -1, -1};
        ItemContainer container = null;
        byte alignment = -1;
        String alignmentStr = null;
        if (margins != null) {
            structure[0] = margins[0];
            structure[1] = margins[1];
            structure[2] = margins[2];
        }
        if (field.style != null) {
            structure[0] = field.style.fontStyle != -1 ? field.style.fontStyle : structure[0];
            structure[1] = field.style.fontSize != -1 ? field.style.fontSize : structure[1];
            structure[2] = field.style.minHeight != -1 ? field.style.minHeight : structure[2];
            structure[3] = field.style.backgroundColor;
            alignmentStr = field.style.align;
        }
        if (field.nestedFields != null) {
            if (UJC.pointerEvents && "navigation".equals(field.kind)) {
                field.layout = field.kind;
            }
            container = new ItemContainer(field.payload, structure, field.id, "ajax".equals(field.kind) ? false : field.selectable, field.layout, this.parseAlignment(alignmentStr), field.styleSpec);
            container.setHandlers(field.data);
            if (field.style != null) {
                alignment = this.parseAlignment(field.style.valign);
                container.setVerticalAlign(alignment);
            }
            String pStr = null;
            if (UJC.pointerEvents && "navigation".equals(field.layout)) {
                field.styleSpec = new String[]{null, "0px,0px,0px,0px", null};
                pStr = field.styleSpec[1];
            } else if (field.styleSpec != null && "0px,0px,0px,0px".equals(field.styleSpec[1])) {
                pStr = field.styleSpec[1];
            }
            this.buildChildren(field.nestedFields, structure, pStr, screen, margins, container);
            if (this.pendingFocusId == null && field.focused && field.selectable) {
                this.pendingFocusId = field.id;
            }
        }
        return container;
    }

    /**
     * Adds each child field to the container. A child with its own style takes font values from
     * it, falling back to the container's; a child without a style gets all -1. Nested containers
     * are built from the page-level values, not the parent's. Children inherit the padding string
     * only where their spec has none.
     */
    private void buildChildren(Vector fields, int[] fieldInfo, String styleInfo, Widget screen, int[] screenInfo, ItemContainer container) {
        int groupId = -1;
        for (int i = 0; i < fields.size(); ++i) {
            int[] structure;
            FormField field = (FormField)fields.elementAt(i);
            structure = new int[]{-1, -1, -1, -1, -1, -1};
            if (field.style != null) {
                structure[0] = field.style.fontStyle != -1 ? field.style.fontStyle : fieldInfo[0];
                structure[1] = field.style.fontSize != -1 ? field.style.fontSize : fieldInfo[1];
                structure[2] = field.style.minHeight != -1 ? field.style.minHeight : fieldInfo[2];
                structure[3] = field.style.backgroundColor;
            }
            if (styleInfo != null) {
                if (field.styleSpec == null) {
                    field.styleSpec = new String[]{null, styleInfo, null};
                } else if (field.styleSpec[1] == null) {
                    field.styleSpec[1] = styleInfo;
                }
            }
            if (field.nestedFields != null) {
                container.addChild(this.buildContainer(field, screenInfo, screen), structure);
                continue;
            }
            this.buildWidget(field, structure, screen, groupId, container);
        }
    }

    /**
     * Creates one widget for a field according to its kind: button, label, textfield, choicegroup,
     * image, date or cal, info, line or br. Unknown kinds create nothing. Widgets go into the
     * container when one is given, and otherwise onto the canvas, with input widgets added through
     * addGroupItem. The common hint, handler, line-limit, image spec and vertical alignment
     * settings are applied afterwards.
     */
    private void buildWidget(FormField field, int[] margins, Widget screen, int groupId, ItemContainer container) {
        Widget2 item = null;
        byte alignment = -1;
        String labelString = null;
        boolean missingValue = false;
        // A flagged mandatory field is consumed from pendingItemIds, becomes the focus target when
        // none is set, and is passed to addGroupItem as missing a value.
        if ((field.kind.equals("textfield") || field.kind.equals("choicegroup") || field.kind.equals("date")) && field.id != null && this.pendingItemIds != null && this.pendingItemIds.size() != 0) {
            for (int i = 0; i < this.pendingItemIds.size(); ++i) {
                if (!field.id.equals(this.pendingItemIds.elementAt(i))) continue;
                if (this.pendingFocusId == null) {
                    this.pendingFocusId = field.id;
                }
                this.pendingItemIds.removeElementAt(i);
                missingValue = true;
                break;
            }
        }
        if (this.pendingFocusId == null && field.focused && field.selectable) {
            this.pendingFocusId = field.id;
        }
        if (field.style != null && field.style.align != null) {
            alignment = this.parseAlignment(field.style.align);
        }
        if (field.kind.equals("button")) {
            item = new MenuButton(field.payload, field.label, field.selectable, alignment, margins, field.styleSpec);
            item.id = field.id;
            item.setHandlers(field.data);
            if (container != null) {
                container.addChild(item, margins);
            } else {
                this.canvas.addItem(item);
            }
        } else if (field.kind.equals("label")) {
            Object labelValue = null;
            if (field.image != null && field.image.value != null) {
                labelValue = field.image.value;
            }
            item = new TextItem(field.payload, labelValue, field.label, margins, alignment, field.selectable, 1, container, field.styleSpec);
            item.id = field.id;
            if (container != null) {
                container.addChild(item, margins);
            } else {
                this.canvas.addItem(item);
            }
            // The first label or image with a linked label supplies lastTitle. onItemEvent uses it
            // as the title when opening a page from an item that is not a button.
            this.lastTitle = this.lastTitle == null ? (field.link == null ? null : field.link.label) : this.lastTitle;
        } else if (field.kind.equals("textfield")) {
            // Initial text is the stored value for the field id. Modes 3, 6 and 9 bypass the page
            // cache. Failing that, the first choice entry supplies a default: entry[0] is used
            // as-is when entry[2] is "0", read as an application property when it is "2", and
            // otherwise resolved as a key.
            String text = this.resolveText(field.id, true, field.inputMode == 3 || field.inputMode == 6 || field.inputMode == 9);
            if (text == null && field.choices.size() > 0) {
                String[] defaultEntry = (String[])field.choices.elementAt(0);
                text = defaultEntry[0];
                if (!"0".equals(defaultEntry[2])) {
                    text = Integer.parseInt(defaultEntry[2]) == 2 ? this.readAppProperty(text) : this.resolveText(text, true, false);
                }
            }
            if (text == null) {
                text = "";
            }
            // Devices without long numeric support (detectPlatform clears the flag for one
            // platform) remap fields longer than nine characters: mode 2 becomes 8, 6 becomes 9,
            // and 4 becomes 0. For example, a 12-character mode-2 field becomes mode 8 with a
            // 12-character limit. inputModeChanged records the remap, which truncateValue checks.
            if (!UJC.longNumericSupported && field.maxLines > 9 && (field.inputMode == 2 || field.inputMode == 4 || field.inputMode == 6)) {
                field.inputModeChanged = true;
                switch (field.inputMode) {
                    case 2: {
                        field.inputMode = 8;
                        break;
                    }
                    case 6: {
                        field.inputMode = 9;
                        break;
                    }
                    default: {
                        field.inputMode = 0;
                    }
                }
            }
            byte[] backgroundImage = null;
            if (field.payload != null && field.payload instanceof byte[]) {
                backgroundImage = (byte[])field.payload;
            }
            switch (field.inputMode) {
                case 9: {
                    item = new TextField(backgroundImage, field.label, text, 65539, field.maxLines, 0, field.disabled, margins, field.styleSpec);
                    break;
                }
                case 6: {
                    item = new TextField(backgroundImage, field.label, text, 65538, field.maxLines, 0, field.disabled, margins, field.styleSpec);
                    break;
                }
                // Mode 8 has a fixed limit of 15 characters unless it came from the remap above,
                // in which case the field's own limit is kept.
                case 8: {
                    int maxSize = 15;
                    if (field.inputModeChanged) {
                        maxSize = field.maxLines;
                    }
                    item = new TextField(backgroundImage, field.label, text, 3, maxSize, 0, field.disabled, margins, field.styleSpec);
                    break;
                }
                case 5: {
                    item = new TextField(backgroundImage, field.label, text, 131072, field.maxLines, 0, field.disabled, margins, field.styleSpec);
                    break;
                }
                case 4: {
                    item = new TextField(backgroundImage, field.label, text, 5, field.maxLines, 0, field.disabled, margins, field.styleSpec);
                    break;
                }
                case 3: {
                    item = new TextField(backgroundImage, field.label, text, 65536, field.maxLines, 0, field.disabled, margins, field.styleSpec);
                    break;
                }
                case 2: {
                    item = new TextField(backgroundImage, field.label, text, 2, field.maxLines, 0, field.disabled, margins, field.styleSpec);
                    break;
                }
                case 7: {
                    item = new TextField(backgroundImage, field.label, text, 0, field.maxLines, 2, field.disabled, margins, field.styleSpec);
                    break;
                }
                default: {
                    item = new TextField(backgroundImage, field.label, text, 0, field.maxLines, 0, field.disabled, margins, field.styleSpec);
                }
            }
            item.id = field.id;
            ((TextField)item).acceptedText = text;
            if (container != null) {
                item.setAlignment(alignment);
                container.addChild(item, margins);
            } else {
                this.canvas.addGroupItem(item, margins, alignment, missingValue);
            }
        } else if (field.kind.equals("choicegroup")) {
            String selection = null;
            // A choice group without defined choices rebuilds them from its stored value:
            // "red;blue" gives two enabled options. A value without ";" gives no options, and no
            // selection is applied in this case.
            if (field.choices.size() == 0) {
                String selString = this.resolveText(field.id, false, false);
                if (selString != null && selString.indexOf(';') > -1) {
                    String[] result = AppController.split(selString, ';');
                    for (int i = 0; i < result.length; ++i) {
                        field.choices.addElement(new String[]{result[i], "", "0"});
                        field.choiceFlags.addElement(new Boolean(true));
                    }
                }
            } else {
                selection = this.resolveText(field.id, true, false);
            }
            int listSize = field.choices.size();
            String[] choices = new String[listSize];
            // Choice labels are resolved the same way as textfield defaults, and unresolved labels
            // show as "".
            for (int i = 0; i < listSize; ++i) {
                String[] iResult = (String[])field.choices.elementAt(i);
                choices[i] = iResult[0];
                if ("0".equals(iResult[2])) continue;
                choices[i] = Integer.parseInt(iResult[2]) == 2 ? this.readAppProperty(choices[i]) : this.resolveText(choices[i], true, false);
                if (choices[i] != null) continue;
                choices[i] = "";
            }
            int size = field.choiceFlags.size();
            boolean[] resultBool = new boolean[size];
            for (int i = 0; i < size; ++i) {
                resultBool[i] = ((Boolean)field.choiceFlags.elementAt(i)).booleanValue();
            }
            int selLen = field.selectedIndexes == null ? 0 : field.selectedIndexes.length;
            // Mode 2 builds a multi-select group marked by ";"-separated keys or by the default
            // indexes. Mode 3 builds a single-select group selected by name, or by index when
            // valueIsIndex is set. Other modes build an EditItem. A stored but empty selection in
            // mode 2 leaves nothing marked, with no fallback to the defaults.
            switch (field.inputMode) {
                case 2: {
                    item = new RadioGroup(field.label, choices, resultBool, (byte)2, margins, field.styleSpec);
                    if (selection != null) {
                        if (selection.length() > 0) {
                            ((RadioGroup)item).markByKeys(AppController.split(selection, ';'), field.valueIsIndex);
                        }
                        break;
                    }
                    if (selLen <= 0) break;
                    ((RadioGroup)item).markByIndices(field.selectedIndexes);
                    break;
                }
                case 3: {
                    item = new RadioGroup(field.label, choices, resultBool, (byte)1, margins, field.styleSpec);
                    if (selection != null && selection.length() > 0) {
                        if (field.valueIsIndex) {
                            ((RadioGroup)item).selectIndex(Integer.parseInt(selection));
                            break;
                        }
                        ((RadioGroup)item).selectByName(selection);
                        break;
                    }
                    if (selLen <= 0 || field.selectedIndexes[0] <= -1) break;
                    ((RadioGroup)item).selectIndex(field.selectedIndexes[0]);
                    break;
                }
                default: {
                    item = new EditItem(field.payload, field.label, choices, resultBool, margins, field.styleSpec);
                    if (selection != null && selection.length() > 0) {
                        if (field.valueIsIndex) {
                            ((EditItem)item).setSelectedIndex(Integer.parseInt(selection));
                        } else {
                            ((EditItem)item).selectItem(selection);
                        }
                    } else if (selLen > 0 && field.selectedIndexes[0] > -1) {
                        ((EditItem)item).setSelectedIndex(field.selectedIndexes[0]);
                    }
                }
            }
            item.id = field.id;
            if (container != null) {
                item.setAlignment(alignment);
                container.addChild(item, margins);
            } else {
                this.canvas.addGroupItem(item, margins, alignment, missingValue);
            }
        } else if (field.kind.equals("image")) {
            Object imageData = null;
            if (field.image != null && field.image.value != null) {
                imageData = field.image.value;
            }
            // parseMode returns 1 for every id. A byte-array or other payload replaces the
            // widget's image data after construction.
            item = new ImageTextItem(field.label, field.hintText, imageData, this.parseMode(field.id), (byte)0, field.selectable, alignment, field.imageMode, margins, container, field.styleSpec);
            ((ImageTextItem)item).preferredWidth = field.imageOptions;
            if (field.payload != null) {
                item.imageData = field.payload;
            }
            if (container != null) {
                container.addChild(item, margins);
            } else {
                this.canvas.addGroupItem(item, margins, alignment, missingValue);
            }
            item.id = field.id;
            this.lastTitle = this.lastTitle == null ? (field.link == null ? null : field.link.label) : this.lastTitle;
        } else if (field.kind.equals("date") || field.kind.equals("cal")) {
            String text = this.resolveText(field.id, true, false);
            if (text == null && field.choices.size() > 0) {
                String[] defaultEntry = (String[])field.choices.elementAt(0);
                text = defaultEntry[0];
                if (!"0".equals(defaultEntry[2])) {
                    text = Integer.parseInt(defaultEntry[2]) == 2 ? this.readAppProperty(text) : this.resolveText(text, true, false);
                }
            }
            if (text == null) {
                text = "";
            }
            // A "cal" field always uses format "DD/MM/YYYY", separator "/" and mode 0, and gets a
            // date picker. The input limit is the format length, 10 characters for this format.
            if (field.kind.equals("cal")) {
                field.format = "DD/MM/YYYY";
                field.dateSeparator = '/';
                field.inputMode = 0;
            }
            int len = field.format.length();
            byte[] backgroundImage = null;
            if (field.payload != null && field.payload instanceof byte[]) {
                backgroundImage = (byte[])field.payload;
            }
            switch (field.inputMode) {
                case 5: {
                    item = new TextField(backgroundImage, field.label, text, 131072, len, 0, false, margins, field.styleSpec);
                    break;
                }
                case 2: {
                    item = new TextField(backgroundImage, field.label, text, 2, len, 0, false, margins, field.styleSpec);
                    break;
                }
                default: {
                    item = new TextField(backgroundImage, field.label, text, 0, len, 1, false, margins, field.styleSpec);
                }
            }
            item.id = field.id;
            ((TextField)item).acceptedText = text;
            if (field.kind.equals("cal")) {
                ((TextField)item).addDatePicker(null, null);
            }
            if (container != null) {
                item.setAlignment(alignment);
                container.addChild(item, margins);
            } else {
                this.canvas.addGroupItem(item, margins, alignment, missingValue);
            }
        } else if (field.kind.equals("info")) {
            if (field.label != null) {
                labelString = field.label;
            }
            if (labelString != null) {
                // Info text is a template: "${key}" placeholders are replaced through
                // expandTemplate. A field without a label creates no widget.
                String text = this.expandTemplate(labelString);
                item = new TextItem(field.payload, null, text, margins, alignment, false, 2, container, field.styleSpec);
                if (container != null) {
                    container.addChild(item, margins);
                } else {
                    this.canvas.addItem(item);
                }
            }
        } else if (field.kind.equals("line")) {
            item = new TextItem(null, null, null, margins, -1, false, 4, container, field.styleSpec);
            if (container != null) {
                container.addChild(item, margins);
            } else {
                this.canvas.addItem(item);
            }
        } else if (field.kind.equals("br")) {
            item = new TextItem(null, null, "\n", margins, -1, false, 6, container, field.styleSpec);
            if (container != null) {
                container.addChild(item, margins);
            } else {
                this.canvas.addItem(item);
            }
        }
        // Image items receive their hint through the constructor, so they are excluded here.
        if (field.hintText != null && item != null && !(item instanceof ImageTextItem)) {
            item.hintText = field.hintText;
        }
        if (item != null) {
            item.setHandlers(field.data);
            if (item instanceof TextItem && field.maxLines > 0) {
                ((TextItem)item).maxLines = field.maxLines;
            }
            if (field.image != null) {
                item.setImageSpecs(field.image.label, field.image.description);
            }
            if (field.style != null && field.style.valign != null) {
                alignment = this.parseAlignment(field.style.valign);
                item.setVerticalAlign(alignment);
            }
            // Only top-level items are prepared here. Container children are not.
            if (container == null) {
                item.prepare();
            }
        }
    }

    /**
     * A full refresh takes soft keys from the browser extras whose sortKey equals gindex.
     * Otherwise it re-applies the current page's actions with sortKey -1.
     */
    public void refreshItems(boolean fullRefresh, int gindex) {
        if (fullRefresh) {
            this.updateItems(UJC.resources.extras, gindex);
        } else {
            this.updateItems(UJC.messageHandler.currentPage.actions, -1);
        }
    }

    /**
     * Sets the soft-key text for each entry whose sortKey equals gindex, using the entry's kind as
     * the soft-key position.
     */
    private void updateItems(Vector items, int gindex) {
        if (items != null) {
            int size = items.size();
            for (int i = 0; i < size; ++i) {
                ElementInfo info = (ElementInfo)items.elementAt(i);
                if (info.sortKey != gindex) continue;
                this.canvas.setSoftKeyText(info.label, info.kind);
            }
        }
    }

    /**
     * Maps style letters to alignment codes: C, R and L give 1, 8 and 4. VL, VC and VR give 6, 2
     * and 10. T, M and B give 1, 2 and 4. Null or any other string gives -1.
     */
    private byte parseAlignment(String value) {
        if (value != null) {
            if (value.equals("C")) {
                return 1;
            }
            if (value.equals("R")) {
                return 8;
            }
            if (value.equals("L")) {
                return 4;
            }
            if (value.equals("VL")) {
                return 6;
            }
            if (value.equals("VC")) {
                return 2;
            }
            if (value.equals("VR")) {
                return 10;
            }
            if (value.equals("T")) {
                return 1;
            }
            if (value.equals("M")) {
                return 2;
            }
            if (value.equals("B")) {
                return 4;
            }
        }
        return -1;
    }

    private int parseMode(String value) {
        return 1;
    }

    /**
     * Handles item event 1 and ignores other codes. A non-scrollable container with a focused
     * child passes the event to that child. Choice, checkbox and text widgets go to
     * handleLinkItem. Other widgets run their field's link action. If that is not handled, an "ok"
     * button validates the form and opens the page titled with its label, and any other item
     * collects values without validation and opens the page titled lastTitle.
     */
    public void onItemEvent(int event, Widget2 source) {
        if (event == 1) {
            FormField formItem;
            if (source instanceof ItemContainer && !source.scrollable && ((ItemContainer)source).focusIndex != -1) {
                ItemContainer container = (ItemContainer)source;
                Widget2 focusedItem = container.getFocused();
                if (focusedItem != null) {
                    this.onItemEvent(event, focusedItem);
                }
            } else if (source.id != null && (formItem = this.findElement(UJC.messageHandler.currentPage.children, source.id)) != null) {
                if (source instanceof EditItem || source instanceof CheckBoxItem || source instanceof TextField) {
                    this.handleLinkItem(source, formItem);
                } else {
                    boolean handled = false;
                    String actionType = "ok";
                    // A field without a link keeps actionType "ok". A link with a null type does
                    // not equal "ok", so it takes the non-validating branch.
                    if (formItem != null && formItem.link != null) {
                        handled = this.handleItem(formItem.link);
                        actionType = formItem.link.type;
                    }
                    if (!handled) {
                        if ("ok".equals(actionType) && "button".equals(formItem.kind)) {
                            if (this.isRequiredMissing(formItem.link, formItem.id)) {
                                return;
                            }
                            UJC.messageHandler.openPage(formItem.id, formItem.label, false, true);
                        } else {
                            this.collectMenuItems(false, null);
                            UJC.messageHandler.openPage(formItem.id, this.lastTitle, false, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows msg as a popup or as a full alert page, unless a build is under way, and sets loading.
     * Codes 0 and 1 select an icon, and other codes become -1. A blank message becomes the
     * "msg.Err" text or "Error!". A connection-problem message outside startup gets an extra Exit
     * key so the user can leave.
     */
    public void showMessage(String msg, int popupErrorCode, boolean popup) {
        if (this.loading) {
            return;
        }
        this.loading = true;
        int mappedCode = -1;
        switch (popupErrorCode) {
            case 0: 
            case 1: {
                mappedCode = popupErrorCode;
            }
        }
        if (msg == null || msg.trim().length() == 0) {
            String message = this.getMessage("msg.Err");
            msg = message != null ? message : "Error!";
        }
        if (popup) {
            // Opening a popup hides any progress view and clears its text.
            if (UJC.messageHandler != null && UJC.messageHandler.progressView != null) {
                UJC.progressShown = false;
                UJC.messageHandler.progressView.clearText();
            }
            if (this.exitOnBack || msg == null || !msg.equals(this.getMessage("msg.connProb"))) {
                this.canvas.showPopup(msg, null, mappedCode, BrowserCanvas.okLabel, null, 4);
            } else {
                this.canvas.showPopup(msg, null, mappedCode, BrowserCanvas.okLabel, BrowserCanvas.exitLabel, 7);
            }
        } else {
            this.canvas.showPage(this.getMessage("ttl.Alert"), (byte)0, false, this.shouldShowBack());
            if (mappedCode > -1 && UJC.resources.iconImage != null) {
                // The icon row is added only when an icon code applies and an icon image is
                // loaded.
                this.canvas.addGroupItem(new ImageTextItem(null, null, null, mappedCode, (byte)0, false, 1, (byte)1, null, null, null), null, -1, false);
            }
            this.canvas.backgroundColor = 0xFFFFFF;
            this.canvas.addLine(msg);
            this.canvas.setSoftKeyText(BrowserCanvas.okLabel, (byte)0);
            if (!this.exitOnBack && msg != null && msg.equals(this.getMessage("msg.connProb"))) {
                this.canvas.setSoftKeyText(BrowserCanvas.exitLabel, (byte)1);
            }
            UJC.switchScreen(this.canvas);
        }
    }

    /**
     * Shows a page as a popup. Up to two action labels are chosen: the first "exit" action or
     * kind-1 action becomes the right key, the first other one becomes the left, and once a left
     * key exists the next action becomes the right. An exit action moves the popup to placement 7.
     * Text joins all label and info fields, and the first image field supplies the picture. Page
     * attributes are merged and stored. It returns false if anything throws, for example when the
     * page has no action list.
     */
    public boolean renderPage(Widget screen) {
        try {
            Vector buttons = screen.actions;
            int errorPlacement = 4;
            String leftLabel = null;
            String rightLabel = null;
            for (int i = 0; i < buttons.size(); ++i) {
                // The popup's actions are published for handleAction and handleCommand. They are
                // set inside the loop, so a page with no actions leaves the previous entries in
                // place.
                UJC.resources.entries = buttons;
                if (rightLabel != null && leftLabel != null) break;
                ElementInfo button = (ElementInfo)buttons.elementAt(i);
                if (rightLabel == null && (button.kind == 1 || "exit".equals(button.type)) || leftLabel != null) {
                    rightLabel = button.label;
                    if ("exit".equals(button.type)) {
                        errorPlacement = 7;
                    }
                } else {
                    leftLabel = button.label;
                }
            }
            int popupErrorCode = -1;
            if ("error".equals(screen.pageType)) {
                popupErrorCode = 1;
            }
            StringBuffer strBuf = new StringBuffer();
            Object image = null;
            Vector items = screen.children;
            for (int i = 0; i < items.size(); ++i) {
                FormField field = (FormField)items.elementAt(i);
                if (field == null) continue;
                if ("label".equals(field.kind) || "info".equals(field.kind)) {
                    strBuf.append(field.label);
                    continue;
                }
                if (image != null || !"image".equals(field.kind) || field.image == null) continue;
                // Cached image bytes replace image ids from this field onward, and the true flag
                // keeps the fields in the vector. An id still left as a String is handed to
                // sendNavigation.
                this.applyImages(items, i, true);
                image = field.image.value;
                if (image instanceof String) {
                    UJC.messageHandler.sendNavigation((String)image);
                }
            }
            UJC.messageHandler.mergeExtraParams(screen.attributes);
            if (screen.attributes != null && !screen.attributes.isEmpty()) {
                UJC.messageHandler.storeVariables();
            }
            this.canvas.showPopup(strBuf.toString(), image, popupErrorCode, leftLabel, rightLabel, errorPlacement);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Hands url to the platform and then destroys the app, showing a popup if the request throws.
     * Without a URL, the page decorations are reset and the exit screen is shown.
     */
    private void launchApp(String url) {
        if (url != null) {
            try {
                this.midlet.platformRequest(url.trim());
                this.midlet.destroyApp(true);
            }
            catch (Exception ex) {
                this.showMessage(this.getMessage("msg.unableToOpen"), 1, true);
            }
        } else {
            this.resetPage();
            this.showExitScreen();
        }
    }

    /**
     * Turns an error code into a message. Codes 1–6 are client-side errors, and the others are
     * HTTP statuses 305, 407, 404, 402, 401, 503 and 500 via the HttpConnection constants. It uses
     * a popup except at startup, where a full page is used. An unknown code, or a key missing from
     * the table, shows messageDetail instead. No icon code is ever passed.
     */
    public void showErrorCode(int errorCode, String messageDetail) {
        String msg = null;
        int popupErrorCode = -1;
        boolean showPopup = false;
        if (!UJC.controller.exitOnBack) {
            showPopup = true;
        }
        switch (errorCode) {
            case 1: {
                msg = this.getMessage("msg.connProb");
                break;
            }
            case 2: {
                msg = this.getMessage("msg.unableServeReq");
                break;
            }
            case 3: {
                msg = this.getMessage("msg.noResFrmServer");
                break;
            }
            case 4: {
                msg = this.getMessage("msg.reqTimeOut");
                break;
            }
            case 5: {
                msg = this.getMessage("msg.largeConErr");
                break;
            }
            case 6: {
                msg = this.getMessage("msg.ErrUserAuthReq");
                break;
            }
            case HttpConnection.HTTP_USE_PROXY: {
                msg = this.getMessage("msg.HttpStatus.SC_USE_PROXY");
                break;
            }
            case HttpConnection.HTTP_PROXY_AUTH: {
                msg = this.getMessage("msg.HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED");
                break;
            }
            case HttpConnection.HTTP_NOT_FOUND: {
                msg = this.getMessage("msg.HttpStatus.SC_NOT_FOUND");
                break;
            }
            case HttpConnection.HTTP_PAYMENT_REQUIRED: {
                msg = this.getMessage("msg.HttpStatus.SC_PAYMENT_REQUIRED");
                break;
            }
            case HttpConnection.HTTP_UNAUTHORIZED: {
                msg = this.getMessage("msg.HttpStatus.SC_UNAUTHORIZED");
                break;
            }
            case HttpConnection.HTTP_UNAVAILABLE: {
                msg = this.getMessage("msg.HttpStatus.SC_SERVICE_UNAVAILABLE");
                break;
            }
            case HttpConnection.HTTP_INTERNAL_ERROR: {
                msg = this.getMessage("msg.ServerErr");
            }
        }
        if (msg != null) {
            this.showMessage(msg, popupErrorCode, showPopup);
        } else {
            this.showMessage(messageDetail, popupErrorCode, showPopup);
        }
    }

    /**
     * Closes a store if one is open, ignoring null and any close failure, so it can be called from
     * every finally block.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Handles a popup key. When popup entries exist, the matching entry first restores the screen
     * (the input box if one is open). An entry that targets another page or carries a value is
     * passed to handleCommand, and one with only a URL is passed to handleItem. The entries are
     * cleared only after the loop, because handleCommand still reads them. Without entries, OK
     * only restores the screen and Exit shows the exit screen.
     */
    public void handleAction(String browserCommand) {
        if (UJC.resources.entries != null) {
            int size = UJC.resources.entries.size();
            ElementInfo item = null;
            for (int i = 0; i < size; ++i) {
                item = (ElementInfo)UJC.resources.entries.elementAt(i);
                if (!browserCommand.equals(item.label)) continue;
                if (BrowserCanvas.inputBox == null) {
                    UJC.switchScreen(this.canvas);
                    this.canvas.repaint();
                } else {
                    UJC.switchScreen(BrowserCanvas.inputBox);
                }
                if (item.source != null && !item.source.equals(UJC.messageHandler.currentPage.pageId) || item.value != null) {
                    this.handleCommand(browserCommand, false);
                    break;
                }
                if (item.url == null) break;
                this.handleItem(item);
                break;
            }
            UJC.resources.entries = null;
        } else if (browserCommand.equals(BrowserCanvas.okLabel)) {
            if (BrowserCanvas.inputBox == null) {
                UJC.switchScreen(this.canvas);
                this.canvas.repaint();
            } else {
                UJC.switchScreen(BrowserCanvas.inputBox);
            }
        } else if (BrowserCanvas.exitLabel.equals(browserCommand)) {
            this.showExitScreen();
        }
    }

    /**
     * Replaces "${key}" with the key's resolved value and leaves unknown or empty keys as written.
     * For example, "Hi ${name}!" with name = "Ann" gives "Hi Ann!". "$${x}" is an escape:
     * "a$${x}b" gives "a${x}b". An unclosed "${" is copied unchanged. On any exception the
     * original text is returned.
     */
    private String expandTemplate(String sourceText) {
        String sourceStr = sourceText;
        StringBuffer result = new StringBuffer();
        try {
            int currentPosition = 0;
            // "${key}" is replaced by the key's value, "$${" escapes a literal "${"
            while (sourceText != null && (currentPosition = sourceText.indexOf("${")) >= 0) {
                // The escape path drops one "$" and copies the text up to the closing brace
                // unchanged. The brace itself is copied on the next pass, or by the final append.
                if (currentPosition - 1 >= 0 && sourceText.charAt(currentPosition - 1) == '$') {
                    result.append(sourceText.substring(0, currentPosition - 1));
                    sourceText = sourceText.substring(currentPosition);
                    if ((currentPosition = sourceText.indexOf('}')) >= 0) {
                        result.append(sourceText.substring(0, currentPosition));
                        sourceText = sourceText.substring(currentPosition);
                        continue;
                    }
                    result.append('$');
                    break;
                }
                result.append(sourceText.substring(0, currentPosition));
                sourceText = sourceText.substring(currentPosition + 2);
                if ((currentPosition = sourceText.indexOf("}")) >= 0) {
                    String key = sourceText.substring(0, currentPosition);
                    String localizedText = this.resolveText(key, false, false);
                    result.append(localizedText == null || localizedText.length() <= 0 ? new StringBuffer().append("${").append(sourceText.substring(0, currentPosition + 1)).toString() : localizedText);
                    // When the closing brace is the last character, nothing remains, and
                    // sourceText is set to null so the final append adds nothing.
                    if (currentPosition + 1 <= sourceText.length() - 1) {
                        sourceText = sourceText.substring(currentPosition + 1);
                        continue;
                    }
                    sourceText = null;
                    break;
                }
                result.append("${");
                break;
            }
            if (sourceText != null) {
                result.append(sourceText);
            }
        }
        catch (Exception exception) {
            return sourceStr;
        }
        return result.toString();
    }

    /**
     * Sets the command labels from the message table. OK, Yes, No and Exit fall back to English.
     * Options, Select and Cancel may stay null, and the Cancel command is created only when its
     * label exists. A custom progress label needs non-blank text. Month and day names replace the
     * picker defaults only when they split into exactly 12 and 7 comma-separated parts.
     */
    public void loadLabels() {
        String value = this.getMessage("cmd.Ok");
        BrowserCanvas.okLabel = value != null ? value : "OK";
        BrowserCanvas.okCommand = new Command(BrowserCanvas.okLabel, Command.OK, 1);
        value = this.getMessage("msg.Yes");
        BrowserCanvas.defaultLabel = value != null ? value : "Yes";
        value = this.getMessage("msg.No");
        BrowserCanvas.rightLabel = value != null ? value : "No";
        value = this.getMessage("cmd.Exit");
        BrowserCanvas.exitLabel = value != null ? value : "Exit";
        BrowserCanvas.optionsLabel = this.getMessage("cmd.Options");
        BrowserCanvas.selectLabel = this.getMessage("cmd.Select");
        BrowserCanvas.backLabel = this.getMessage("cmd.Cancel");
        if (BrowserCanvas.backLabel != null) {
            BrowserCanvas.backCommand = new Command(BrowserCanvas.backLabel, Command.CANCEL, 2);
        }
        String progressLabel = this.getMessage("lbl.defPBarLabel");
        if (progressLabel != null && progressLabel.trim().length() > 0) {
            this.defaultProgressLabel = progressLabel;
        }
        value = this.getMessage("msg.monthLabels");
        if (value != null) {
            String[] months = AppController.split(value, ',');
            if (months != null && months.length == 12) {
                DatePicker.MONTH_NAMES = months;
            }
        }
        if ((value = this.getMessage("msg.dayLabels")) != null) {
            String[] days = AppController.split(value, ',');
            if (days != null && days.length == 7) {
                DatePicker.DAY_NAMES = days;
            }
        }
    }

    /**
     * Rewrites the messages store from the table as UTF-8 "key:value" records. Keys and values are
     * read through two enumerations of the same table, advanced together. An empty table leaves
     * the store untouched. Any failure deletes the store, so the next start falls back to the
     * built-in defaults.
     */
    public void saveMessages() {
        RecordStore recordStore = null;
        boolean isError = false;
        try {
            if (AppController.messages != null && AppController.messages.size() > 0) {
                this.deleteRecordStore(MESSAGES_RMS);
                recordStore = RecordStore.openRecordStore(MESSAGES_RMS, true);
                byte[] data = null;
                String key = null;
                String value = null;
                Enumeration iterator = AppController.messages.keys();
                Enumeration valIterator = AppController.messages.elements();
                while (iterator.hasMoreElements() && valIterator.hasMoreElements()) {
                    key = (String)iterator.nextElement();
                    value = (String)valIterator.nextElement();
                    data = new StringBuffer().append(key).append(":").append(value).toString().getBytes("UTF-8");
                    recordStore.addRecord(data, 0, data.length);
                }
            }
        }
        catch (Exception e) {
            isError = true;
        }
        catch (OutOfMemoryError e) {
            System.gc();
            isError = true;
        }
        finally {
            AppController.closeStore(recordStore);
        }
        if (isError) {
            this.deleteRecordStore(MESSAGES_RMS);
        }
    }

    /**
     * Writes a non-blank value as UTF-8 into app-info record storePosition. If the store has fewer
     * records, empty records are added until the count reaches the position. For example, with 4
     * records and position 6, two records are added and then id 6 is set. The padding relies on
     * record ids running 1..n, as initialize writes them. It does nothing when the store does not
     * exist.
     */
    public void updateRecord(String value, int storePosition) {
        if (value != null && value.trim().length() > 0 && this.recordStoreExists(APP_INFO_RMS)) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(APP_INFO_RMS, false);
                if (storePosition > recordStore.getNumRecords()) {
                    byte[] data = "".getBytes();
                    while (recordStore.getNumRecords() != storePosition) {
                        recordStore.addRecord(data, 0, data.length);
                    }
                }
                if (recordStore.getNumRecords() >= storePosition) {
                    byte[] data = value.getBytes("UTF-8");
                    recordStore.setRecord(storePosition, data, 0, data.length);
                }
            }
            catch (Exception ie) {
            }
            catch (OutOfMemoryError ie) {
                System.gc();
            }
            finally {
                AppController.closeStore(recordStore);
            }
        }
    }

    /**
     * Reads one record by id, returning null (or "" when decode is set) if the store is missing or
     * the id was never issued. An id of -1 passes the range check but makes getRecord throw, so
     * unknown content ids also give null. With decode set, the bytes are decoded as UTF-8, falling
     * back to the platform encoding.
     */
    public synchronized Object readRecord(String store, int recordNumber, boolean decode) {
        byte[] record = null;
        if (this.recordStoreExists(store)) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore(store, false);
                if (recordStore.getNextRecordID() > recordNumber) {
                    record = recordStore.getRecord(recordNumber);
                }
            }
            catch (Exception ie) {
            }
            catch (OutOfMemoryError ie) {
                record = null;
                System.gc();
            }
            finally {
                AppController.closeStore(recordStore);
            }
        }
        if (decode) {
            String data = "";
            if (record != null) {
                try {
                    data = new String(record, "UTF-8");
                }
                catch (Exception ie) {
                    data = new String(record);
                }
            }
            return data;
        }
        return record;
    }

    /**
     * Stores content under menuId in the menu-image store (cache true) or the response store. Each
     * record starts with a header: the id length as two base-127 bytes, the id bytes, then the
     * record id as four big-endian bytes. A known id is overwritten in place. A new one is added
     * only when the store has more free space than the record needs, and its header is appended to
     * the index. Null arguments are ignored, and failures are swallowed.
     */
    public synchronized void saveMenuRecord(String menuId, byte[] content, boolean cache) {
        if (menuId == null || content == null) {
            return;
        }
        RecordStore recordStore = null;
        String storeName = MENU_IMAGES_RMS;
        Vector recordCache = AppController.menuImageRecords;
        if (!cache) {
            storeName = RESPONSE_RMS;
            recordCache = AppController.responseRecords;
        }
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] data = null;
            int recordCacheSize = recordCache.size();
            int rid = -1;
            boolean updateRecord = false;
            for (int i = 0; i < recordCacheSize; ++i) {
                String mrec = (String)recordCache.elementAt(i);
                if (mrec == null || !menuId.equals(mrec.substring(2, 2 + AppController.decodeInt(mrec, 0)))) continue;
                rid = this.getRecordId(mrec);
                if (rid != -1) {
                    updateRecord = true;
                }
                break;
            }
            // record header: 2-byte id length, id, 4-byte record id
            byte[] nameLenUnicode = AppController.encodeInt(menuId.length(), 2);
            byte[] unicodeName = new byte[menuId.length() + 6];
            System.arraycopy(nameLenUnicode, 0, unicodeName, 0, 2);
            System.arraycopy(menuId.getBytes(), 0, unicodeName, 2, menuId.length());
            if (!updateRecord) {
                rid = recordStore.getNextRecordID();
            }
            byte[] recordIdBytes = AppController.encodeInt(rid, 4);
            System.arraycopy(recordIdBytes, 0, unicodeName, 2 + menuId.length(), 4);
            data = unicodeName;
            byte[] recordData = new byte[content.length + data.length];
            System.arraycopy(data, 0, recordData, 0, data.length);
            System.arraycopy(content, 0, recordData, data.length, content.length);
            if (updateRecord) {
                recordStore.setRecord(rid, recordData, 0, recordData.length);
            } else if (recordStore.getSizeAvailable() > recordData.length) {
                recordStore.addRecord(recordData, 0, recordData.length);
                recordCache.addElement(new String(data, "ISO-8859-1"));
            }
        }
        catch (OutOfMemoryError ie) {
            System.gc();
        }
        catch (Exception ie) {
        }
        finally {
            AppController.closeStore(recordStore);
        }
    }

    /**
     * Reads the four record-id chars that follow the id in a cached header string. Each char holds
     * one byte (ISO-8859-1), so masking with 0xFF and shifting rebuilds the big-endian int. For
     * example, 0, 0, 0, 1 gives 1. A header that is too short gives -1.
     */
    private int getRecordId(String record) {
        byte[] bytes = record.getBytes();
        int startPos = AppController.decodeInt(bytes, 0) + 2;
        int rid = -1;
        try {
            rid = (record.charAt(startPos) & 0xFF) << 24 | (record.charAt(startPos + 1) & 0xFF) << 16 | (record.charAt(startPos + 2) & 0xFF) << 8 | record.charAt(startPos + 3) & 0xFF;
        }
        catch (Exception e) {
            rid = -1;
        }
        return rid;
    }

    /**
     * Loads stored menu content by id and applies it: types 8, 5 and 18 go to the pending style
     * (or the default style when no pending style exists), and types 4 and 6 go to the resources.
     * It returns false for a negative type, missing content, other types, or no target object.
     */
    public boolean pushContent(String contentId, byte type) {
        boolean contentAccepted = false;
        if (type > -1) {
            byte[] content = this.loadContent(contentId, true);
            if (content != null) {
                if (type == 8 || type == 5 || type == 18) {
                    if (UJC.pendingStyle != null) {
                        UJC.pendingStyle.applyBinaryAttribute(content, type);
                        contentAccepted = true;
                    } else if (UJC.defaultStyle != null) {
                        UJC.defaultStyle.applyBinaryAttribute(content, type);
                        contentAccepted = true;
                    }
                } else if (UJC.resources != null && (type == 4 || type == 6)) {
                    UJC.resources.applyResource(content, type);
                    contentAccepted = true;
                }
            }
        }
        return contentAccepted;
    }

    /**
     * Finds contentId in the chosen header index, reads that record and removes its header. An
     * unknown id leaves the record id at -1, which readRecord turns into null.
     */
    public byte[] loadContent(String contentId, boolean menu) {
        byte[] menuImage = null;
        if (contentId != null) {
            Vector menuImages = AppController.menuImageRecords;
            String recordName = MENU_IMAGES_RMS;
            if (!menu) {
                menuImages = AppController.responseRecords;
                recordName = RESPONSE_RMS;
            }
            int recordCounter = -1;
            String selection = null;
            for (int i = 0; i < menuImages.size(); ++i) {
                selection = (String)menuImages.elementAt(i);
                if (!contentId.equals(selection.substring(2, 2 + AppController.decodeInt(selection, 0)))) continue;
                recordCounter = this.getRecordId(selection);
                break;
            }
            menuImage = (byte[])this.readRecord(recordName, recordCounter, false);
            if (menuImage != null) {
                menuImage = this.stripHeader(menuImage);
            }
            return menuImage;
        }
        return menuImage;
    }

    /**
     * Replaces string image references in items, from start onward, with stored image bytes. For
     * each indexed image id, every field whose image value or payload equals the id receives the
     * bytes, which are read at most once per id. When the flag is false, each item not rejected by
     * a mismatch is removed from the vector, including items with no string reference. The loop
     * ends once the vector is empty.
     */
    public synchronized void applyImages(Vector items, int start, boolean deleted) {
        RecordStore store = null;
        try {
            if (this.recordStoreExists(MENU_IMAGES_RMS)) {
                store = RecordStore.openRecordStore(MENU_IMAGES_RMS, false);
                int size = items.size();
                byte[] image = null;
                FormField item = null;
                boolean apply = true;
                for (int i = 0; i < AppController.menuImageRecords.size(); ++i) {
                    String rec = (String)AppController.menuImageRecords.elementAt(i);
                    String id = rec.substring(2, 2 + AppController.decodeInt(rec, 0));
                    image = null;
                    for (int j = start; j < size; ++j) {
                        apply = true;
                        item = (FormField)items.elementAt(j);
                        if (item.image != null && item.image.value instanceof String) {
                            if (((String)item.image.value).equals(id)) {
                                if (image == null) {
                                    image = this.stripHeader(store.getRecord(this.getRecordId(rec)));
                                }
                                item.image.value = image;
                            } else {
                                apply = false;
                            }
                        }
                        if (item.payload != null && item.payload instanceof String) {
                            if (((String)item.payload).equals(id)) {
                                if (image == null) {
                                    image = this.stripHeader(store.getRecord(this.getRecordId(rec)));
                                }
                                item.payload = image;
                            } else {
                                apply = false;
                            }
                        }
                        if (!apply || deleted) continue;
                        items.removeElementAt(j);
                        size = items.size();
                        --j;
                        if (size <= 0) break;
                    }
                    if (size <= 0) break;
                }
            }
        }
        catch (Exception e) {
        }
        catch (OutOfMemoryError e) {
            System.gc();
        }
        finally {
            AppController.closeStore(store);
        }
    }

    /**
     * Returns the payload after the header, which is the id length plus 6 bytes. For example, an
     * id of length 4 skips 10 bytes.
     */
    private byte[] stripHeader(byte[] record) {
        byte[] image = null;
        if (record != null) {
            int offset = AppController.decodeInt(record, 0);
            image = new byte[record.length - (offset += 6)];
            System.arraycopy(record, offset, image, 0, record.length - offset);
        }
        return image;
    }

    /**
     * Deletes the comma-separated ids from a content store and from its header index. A null or
     * empty list deletes the whole store and empties the index. Nothing happens when the store
     * does not exist.
     */
    public synchronized void deleteRecords(String items, boolean menu) {
        String storeName = MENU_IMAGES_RMS;
        Vector recordCache = AppController.menuImageRecords;
        if (!menu) {
            storeName = RESPONSE_RMS;
            recordCache = AppController.responseRecords;
        }
        if (this.recordStoreExists(storeName)) {
            if (items != null && !items.equals("")) {
                String[] idItems = AppController.split(items, ',');
                if (idItems.length > 0) {
                    RecordStore store = null;
                    try {
                        store = RecordStore.openRecordStore(storeName, false);
                        for (int i = 0; i < idItems.length; ++i) {
                            for (int j = 0; j < recordCache.size(); ++j) {
                                String rec = (String)recordCache.elementAt(j);
                                if (!idItems[i].equals(rec.substring(2, 2 + AppController.decodeInt(rec, 0)))) continue;
                                int rid = this.getRecordId(rec);
                                try {
                                    if (rid != -1) {
                                        store.deleteRecord(rid);
                                    }
                                    recordCache.removeElementAt(j);
                                }
                                catch (Exception e) {
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                    }
                    finally {
                        AppController.closeStore(store);
                    }
                }
            } else {
                this.deleteRecordStore(storeName);
                recordCache.removeAllElements();
            }
        }
    }

    /**
     * Splash store records: 1 caption, 2 background, 3 field image, 4 button, 5 progress skin.
     * Toolbar store records: 1 caption, 2 background, 3 progress bar. The caption is written only
     * together with a background. In an existing splash store, the button and skin are appended
     * when the count shows they are absent, and overwritten otherwise. A new store gets every
     * record in order, with empty arrays for a missing caption or background. If the device runs
     * out of storage, the store is deleted entirely.
     */
    public void saveBanner(String caption, byte[] background, byte[] field, byte[] button, byte[] progressSkin, boolean splash, byte[] progressBar) {
        byte[] captionArr = null;
        if (background != null && caption != null) {
            captionArr = caption.getBytes();
        }
        RecordStore store = null;
        String storeName = SP_IMAGES_RMS;
        if (!splash) {
            storeName = TOOL_BAR_RMS;
        }
        try {
            if (this.recordStoreExists(storeName)) {
                store = RecordStore.openRecordStore(storeName, false);
                if (captionArr != null) {
                    store.setRecord(1, captionArr, 0, captionArr.length);
                    store.setRecord(2, background, 0, background.length);
                }
                if (splash) {
                    if (field != null) {
                        store.setRecord(3, field, 0, field.length);
                    }
                    if (button != null) {
                        if (store.getNumRecords() == 3) {
                            store.addRecord(button, 0, button.length);
                        } else {
                            store.setRecord(4, button, 0, button.length);
                        }
                    }
                    if (progressSkin != null) {
                        if (store.getNumRecords() == 4) {
                            store.addRecord(progressSkin, 0, progressSkin.length);
                        } else {
                            store.setRecord(5, progressSkin, 0, progressSkin.length);
                        }
                    }
                } else {
                    store.setRecord(3, progressBar, 0, progressBar.length);
                }
            } else {
                byte[] data = null;
                store = RecordStore.openRecordStore(storeName, true);
                data = captionArr == null ? new byte[]{} : captionArr;
                store.addRecord(data, 0, data.length);
                data = background == null ? new byte[]{} : background;
                store.addRecord(data, 0, data.length);
                if (splash) {
                    store.addRecord(field, 0, field.length);
                    store.addRecord(button, 0, button.length);
                    store.addRecord(progressSkin, 0, progressSkin.length);
                } else {
                    store.addRecord(progressBar, 0, progressBar.length);
                }
            }
        }
        catch (RecordStoreFullException rsfe) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception e) {
                }
            }
            this.deleteRecordStore(storeName);
            store = null;
        }
        catch (Exception e) {
        }
        finally {
            AppController.closeStore(store);
        }
    }

    /**
     * Reads a banner store. With images set, it returns the records from id 2 on: four arrays for
     * a full five-record splash store, three for four records, and otherwise two (background plus
     * the field image or progress bar). Without images, it returns the caption record. It returns
     * null when the store is missing or reading fails.
     */
    public Object loadBanner(boolean images, boolean splash) {
        String storeName = SP_IMAGES_RMS;
        if (!splash) {
            storeName = TOOL_BAR_RMS;
        }
        if (this.recordStoreExists(storeName)) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore(storeName, false);
                if (images) {
                    if (splash) {
                        if (store.getNumRecords() == 5) {
                            return new byte[][]{store.getRecord(2), store.getRecord(3), store.getRecord(4), store.getRecord(5)};
                        }
                        if (store.getNumRecords() == 4) {
                            return new byte[][]{store.getRecord(2), store.getRecord(3), store.getRecord(4)};
                        }
                    }
                    return new byte[][]{store.getRecord(2), store.getRecord(3)};
                }
                return store.getRecord(1);
            }
            catch (Exception e) {
            }
            finally {
                AppController.closeStore(store);
            }
        }
        return null;
    }

    /**
     * Two-byte mode is base 127: 300 gives 2 and 46, since 2*127 = 254 and 300 - 254 = 46. Values
     * up to 16255 keep both bytes non-negative, so decodeInt restores them. Other sizes write
     * plain big-endian bytes, for example 258 in four bytes gives 0, 0, 1, 2.
     */
    private static byte[] encodeInt(int num, int howMany) {
        byte[] result = new byte[howMany];
        if (howMany == 2) {
            result[0] = (byte)(num / 127);
            result[1] = (byte)(num % 127);
        } else {
            for (int i = 0; i < result.length; ++i) {
                result[i] = (byte)(num >>> (result.length - 1 - i) * 8 & 0xFF);
            }
        }
        return result;
    }

    /**
     * Reverses the two-byte base-127 encoding from position startPosition, for example 2*127 + 46
     * = 300. A String argument is first converted with the platform default getBytes.
     */
    private static int decodeInt(Object data, int startPosition) {
        byte[] bytes = null;
        bytes = data instanceof String ? ((String)data).getBytes() : (byte[])data;
        return bytes[startPosition] * 127 + bytes[startPosition + 1];
    }

    /**
     * Maps a selected label to its stored form using the field's choices, where entry[0] is the
     * label and entry[1] the value. For example, a choice {"Gold","G","0"} turns "Gold" into value
     * "G", and an empty entry[1] keeps the label. With valueIsIndex, the choice index goes into
     * attr.type instead. Every entry is checked, so a later duplicate label overrides an earlier
     * one.
     */
    private void fillItemData(Widget2 item, String labelVal, Attributes attr) {
        Vector labelList = null;
        FormField formItem = null;
        if (item instanceof EditItem || item instanceof CheckBoxItem || item instanceof CheckItem || item instanceof TextItem) {
            formItem = this.findElement(UJC.messageHandler.currentPage.children, item.id);
            if (formItem != null && formItem.choices != null) {
                labelList = formItem.choices;
            }
        }
        if (labelList != null) {
            int size = labelList.size();
            for (int i = 0; i < size; ++i) {
                String[] arr = (String[])labelList.elementAt(i);
                if (!labelVal.equals(arr[0])) continue;
                if (formItem.valueIsIndex) {
                    attr.type = String.valueOf(i);
                    continue;
                }
                if (arr[1].length() > 0) {
                    attr.value = arr[1];
                    continue;
                }
                attr.value = arr[0];
            }
        }
    }

    /**
     * Ignores its arguments: it rebuilds the selection, lays out the canvas, shows it, and returns
     * true.
     */
    public boolean acceptInput(String fieldName, String text) {
        this.canvas.rebuildSelection(false);
        this.canvas.layoutItems();
        UJC.switchScreen(this.canvas);
        return true;
    }

    /**
     * Deletes the first record for each listed name from the menu-items store, resetting the
     * enumeration between names so that each search starts over. The store itself is deleted when
     * no records remain. A null list deletes the whole store, and a missing store is a no-op.
     */
    public void deleteMenuItems(String[] items) {
        RecordStore store = null;
        RecordEnumeration enm = null;
        try {
            if (!this.recordStoreExists(MENU_ITEMS_RMS)) {
                return;
            }
            if (items != null) {
                store = RecordStore.openRecordStore(MENU_ITEMS_RMS, false);
                int total = store.getNumRecords();
                if (total > 0) {
                    enm = store.enumerateRecords(null, null, true);
                    for (int i = 0; i < items.length; ++i) {
                        while (enm.hasNextElement()) {
                            int rid = enm.nextRecordId();
                            byte[] record = store.getRecord(rid);
                            String item = new String(record);
                            String name = item.substring(0, item.indexOf('|'));
                            if (name.equals(items[i])) {
                                store.deleteRecord(rid);
                                --total;
                                break;
                            }
                        }
                        enm.reset();
                    }
                }
                if (total == 0) {
                    store.closeRecordStore();
                    this.deleteRecordStore(MENU_ITEMS_RMS);
                }
            } else {
                this.deleteRecordStore(MENU_ITEMS_RMS);
            }
        }
        catch (Exception e) {
        }
        finally {
            if (enm != null) {
                try {
                    enm.destroy();
                }
                catch (Exception e) {
                }
            }
            AppController.closeStore(store);
        }
    }

    /**
     * Removes the first cached value with this id. The cache is set to null once it is empty, so
     * cacheItem creates a fresh vector next time.
     */
    private void removeCachedItem(String id) {
        if (this.cachedItems != null && id != null) {
            for (int i = 0; i < this.cachedItems.size(); ++i) {
                Attributes attr = (Attributes)this.cachedItems.elementAt(i);
                if (!id.equals(attr.name)) continue;
                this.cachedItems.removeElementAt(i);
                break;
            }
            if (this.cachedItems.size() == 0) {
                this.cachedItems = null;
            }
        }
    }

    /**
     * For choice and checkbox widgets whose link names a source or carries a value, it collects
     * the field values, records the selected index as requestId, and opens the page for the item
     * id. A textfield whose link has a title passes that title to sendRequest instead.
     */
    private void handleLinkItem(Widget2 item, FormField formItem) {
        if (formItem != null) {
            ElementInfo parent = formItem.link;
            if (parent != null && (parent.source != null || parent.value != null)) {
                if (item instanceof CheckBoxItem || item instanceof EditItem) {
                    this.collectMenuItems(false, null);
                    if (item instanceof EditItem) {
                        EditItem eItem = (EditItem)item;
                        UJC.messageHandler.requestId = eItem.getSelectedIndex();
                    } else {
                        CheckBoxItem cbItem = (CheckBoxItem)item;
                        UJC.messageHandler.requestId = cbItem.getSelectedIndex();
                    }
                    UJC.messageHandler.openPage(item.id, BrowserCanvas.selectLabel, false, true);
                }
            } else if (parent != null && parent.title != null && "textfield".equals(formItem.kind)) {
                UJC.messageHandler.sendRequest(parent.title, null, null, true);
            }
        }
    }

    /**
     * Splits at every separator. For example, "a,,b" gives "a", "", "b", a trailing separator
     * gives a trailing "", and text with no separator gives one element. When a tab, newline or
     * return is absent, the escaped two-character form such as "\t" is used instead. Null text
     * gives null.
     */
    public static String[] split(String text, char separator) {
        if (text != null) {
            String delimiter = new StringBuffer().append("").append(separator).toString();
            if (text.indexOf(delimiter) == -1) {
                if (separator == '\t') {
                    delimiter = "\\t";
                } else if (separator == '\n') {
                    delimiter = "\\n";
                } else if (separator == '\r') {
                    delimiter = "\\r";
                }
            }
            int index = text.indexOf(delimiter);
            Vector vals = new Vector();
            while (index >= 0) {
                vals.addElement(text.substring(0, index));
                text = text.substring(index + delimiter.length());
                index = text.indexOf(delimiter);
            }
            vals.addElement(text);
            String[] result = new String[vals.size()];
            vals.copyInto(result);
            return result;
        }
        return null;
    }

    /**
     * Identifies the handset from microedition.platform. Nokia, Sony Ericsson and BlackBerry names
     * are returned directly, and Sony Ericsson also turns off long numeric support. Otherwise it
     * probes classes: a Samsung class sets samsungDevice, and the first Motorola class found sets
     * motorolaDevice and returns device.model. With no match, the platform string is returned.
     */
    public String detectPlatform() {
        String platformStr = null;
        try {
            platformStr = System.getProperty("microedition.platform").toUpperCase();
            if (platformStr.indexOf("NOKIA") != -1) {
                return platformStr;
            }
            if (platformStr.indexOf("SONYERICSSON") != -1) {
                UJC.longNumericSupported = false;
                return platformStr;
            }
            if (platformStr.indexOf("BLACKBERRY") != -1 || platformStr.indexOf("RIM") > -1) {
                return platformStr;
            }
        }
        catch (Throwable e) {
        }
        try {
            Class.forName("com.samsung.util.Vibration");
            if (platformStr.indexOf("SAMSUNG") != -1) {
                UJC.samsungDevice = true;
                return platformStr;
            }
            UJC.samsungDevice = true;
            return "SAMSUNG";
        }
        catch (Throwable throwable) {
            try {
                return this.detectDevice("com.motorola.multimedia.Vibrator");
            }
            catch (Throwable error) {
                try {
                    return this.detectDevice("com.motorola.graphics.j3d.Effect3D");
                }
                catch (Throwable error2) {
                    try {
                        return this.detectDevice("com.motorola.multimedia.Lighting");
                    }
                    catch (Throwable error3) {
                        try {
                            return this.detectDevice("com.motorola.multimedia.FunLight");
                        }
                        catch (Throwable error4) {
                            return platformStr;
                        }
                    }
                }
            }
        }
    }

    /**
     * Class.forName throws when the class is absent, which sends detectPlatform on to its next
     * probe. Finding the class marks a Motorola device.
     */
    private String detectDevice(String clsName) throws Exception {
        Class.forName(clsName);
        UJC.motorolaDevice = true;
        return System.getProperty("device.model").toUpperCase();
    }

    /**
     * Returns the MIDlet attribute for key, or null when it is absent, blank, or reading it
     * throws.
     */
    public String readAppProperty(String key) {
        try {
            String value = this.midlet.getAppProperty(key);
            if (value != null && value.trim().length() != 0) {
                return value;
            }
        }
        catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the localized text for key, or null when the table has no entry.
     */
    public String getMessage(String key) {
        return AppController.messages.get(key) != null ? AppController.messages.get(key).toString() : null;
    }

    /**
     * For a mode-8 field that was not remapped, an over-long value keeps only its last maxLines
     * characters. For example, limit 4 turns "123456" into "3456". Other fields and empty values
     * are returned unchanged.
     */
    public String truncateValue(String name, String value) {
        if (value != null && value.length() > 0) {
            FormField formItem = this.findElement(UJC.messageHandler.currentPage.children, name);
            int valueLength = value.length();
            if (formItem != null && valueLength > formItem.maxLines && formItem.inputMode == 8 && !formItem.inputModeChanged) {
                return value.substring(valueLength - formItem.maxLines, valueLength);
            }
        }
        return value;
    }

    /**
     * Clears page decorations: an active ticker is disposed together with its label and button
     * styling, any carousel is released and dropped, and the browser extras are cleared.
     */
    public void resetPage() {
        if (this.ticker != null && this.ticker.active) {
            this.ticker.dispose();
            UJC.resources.label = null;
            UJC.currentStyle.buttonFontColor = -1;
            UJC.currentStyle.accentColor = -1;
            UJC.currentStyle.buttonFont = null;
        }
        if (this.canvas.carousel != null) {
            this.canvas.carousel.release();
        }
        this.canvas.carousel = null;
        UJC.resources.extras = null;
    }

    /**
     * A complete refresh schedules the current page again. Otherwise it only releases the
     * handler's loader.
     */
    public void refreshScreen(boolean complete) {
        if (UJC.messageHandler != null) {
            if (complete) {
                UJC.messageHandler.scheduleRefresh(UJC.messageHandler.currentPage);
            } else {
                UJC.messageHandler.releaseLoader();
            }
        }
    }

    /**
     * Shows the next queued message, but only when none is on screen and no progress view is up.
     * The head is taken off the queue, and the queue becomes null after its last message.
     */
    public void processQueuedMessages() {
        if (this.pendingMessage == null && !UJC.progressShown) {
            if (this.queuedMessages != null) {
                this.pendingMessage = (String[])this.queuedMessages.elementAt(0);
                if (this.queuedMessages.size() > 1) {
                    this.queuedMessages.removeElementAt(0);
                } else {
                    this.queuedMessages = null;
                }
            }
            if (this.pendingMessage != null) {
                this.canvas.showMessage(this.pendingMessage);
            }
        }
    }

    /**
     * The current page's focused flag decides whether message pages offer a back key. It is false
     * when there is no handler or page.
     */
    private boolean shouldShowBack() {
        boolean backButton = false;
        if (UJC.messageHandler != null && UJC.messageHandler.currentPage != null) {
            backButton = UJC.messageHandler.currentPage.focused;
        }
        return backButton;
    }
}
