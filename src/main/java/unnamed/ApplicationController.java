package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class ApplicationController {

   public String baseUrl;

   public String currentPageName;

   private String activePageName;

   private Vector historyPages;

   private Vector pageKeys;

   private Vector pageBodies;

   public Vector variables;

   public int outstandingCount;

   private Hashtable extraParams;

   private Vector stackPages;

   private WbxmlParser decoder;

   private MessageEncoder encoder;

   private RefreshTask pageLoader;

   public Callback responseDispatcher;

   public Widget currentPage;

   public boolean cacheHit;

   public boolean responseHandled;

   public LoadingIndicator progressView;

   public RequestWorker contentStore;

   private String pendingKey;

   private String pendingCommand;

   private final String notToken = "not";

   public boolean backPending = false;

   private RefreshTask currentLoader = null;

   public int requestId = -1;

   public ApplicationController() {
      if (contentStore == null)
         contentStore = new RequestWorker();

      if (pageLoader == null)
         pageLoader = new RefreshTask();

      responseDispatcher = new ScreenBridge();

      if (progressView == null)
         progressView = new LoadingIndicator();
   }

   /**
    * Must run before any request or response handling, because the encoder, decoder and page lists
    * are created only here.
    */
   public void initCollections() {
      historyPages = new Vector();
      pageKeys = new Vector();
      pageBodies = new Vector();
      stackPages = new Vector();
      encoder = new MessageEncoder();
      decoder = new WbxmlParser();
   }

   /**
    * props[1] must hold at least two bytes. props[2] and props[3], when present, are decimal text,
    * and a bad value throws NumberFormatException.
    */
   public void startApplication(boolean firstTime) {
      progressView.show(UJC.controller.defaultProgressLabel, null, (byte)-1,
              null, false, null);

      byte bannerData[] = null;
      byte props[][] = (byte[][]) UJC.controller.loadBanner(true, true);
      if (props != null) {
         bannerData = props[0];
         if (bannerData != null)
            UJC.imageScaler.applyResource(bannerData, (byte) 2);
         bannerData = props[1];
         UJC.imageScaler.setFontFromStyle(bannerData[0], bannerData[1]);
         if (props.length >= 3) {
            bannerData = props[2];
            UJC.imageScaler.backColor = Integer
                    .parseInt(new String(bannerData));
         }
         if (props.length == 4) {
            bannerData = props[3];
            UJC.imageScaler.fontSize = Integer
                    .parseInt(new String(bannerData));
         }
         progressView.show(UJC.controller.defaultProgressLabel, null, (byte)-1,
                 null, true, null);
      }

      McapRequest req = new McapRequest();
      RequestMessage msg = new RequestMessage();

      String requestName = "StartAppln_Req";
      msg.requestType = requestName;
      // A stored start response is applied directly and no request is sent.
      if (!decodeCachedResponse(msg) && req != null) {
         if (!firstTime)
            msg.requestType += "Page";
         applyRequestHeaders(req);
         if (UJC.sessionKey != null)
            req.iniVersion = UJC.sessionKey;
         req.name = msg.requestType;
         req.uniqueId = currentPageName;

         try {
            msg.body = encoder.encode(req);
            req = null;
         } catch (OutOfMemoryError err) {
            System.gc();
            UJC.controller.showErrorCode(5, (String) null);

            return;
         }

         responseDispatcher.onEvent(msg);
      }

      req = null;
      msg = null;
   }

   /**
    * The version gets the digits after 'B' in the build number, e.g. "2.1" with "R1B45" becomes
    * "2.1.45". Without a 'B', indexOf returns -1 and the whole build string is appended.
    */
   private void applyRequestHeaders(McapRequest req) {
      ElementInfo reqInfo = new ElementInfo();
      reqInfo.deviceModel = UJC.platform;
      reqInfo.screenWidth = BrowserCanvas.screenWidth;
      reqInfo.screenHeight = BrowserCanvas.screenHeight;
      reqInfo.language = AppController.homeUrl;
      reqInfo.heapSize = AppController.memoryKb;
      reqInfo = addDeviceFlags(reqInfo);
      reqInfo.touch = UJC.repaintRequested;
      req.deviceInfo = reqInfo;
      req.version = UJC.version;
      if (UJC.buildNumber != null) {
         req.version = req.version + '.'
                 + UJC.buildNumber.substring(UJC.buildNumber.indexOf('B') + 1);
      }
   }

   /**
    * Extra parameters from the page and from pageName's field are merged only when no extraItems
    * list is active. nextLabel's parameters are always merged.
    */
   public void openPage(String pageName, String nextLabel,
           boolean useCacheFirst, boolean allowRetry) {
      if ((UJC.imageScaler == null)
              || (UJC.imageScaler.entries == null)) {
         mergeExtraParams(currentPage.attributes);
         if (pageName != null) {
            Hashtable table = findPageParams(pageName);
            mergeExtraParams(table);
         }
      }

      if (nextLabel != null) {
         Hashtable table = findNamedParams(nextLabel);
         mergeExtraParams(table);
      }

      Object target = null;
      if (allowRetry) {
         target = resolvePage(pageName, nextLabel);
      } else {
         if (nextLabel != null) {
            Vector source = currentPage.actions;
            // extraItems takes precedence over useCacheFirst.
            if (UJC.imageScaler.entries != null) {
               source = UJC.imageScaler.entries;
            } else if (useCacheFirst) {
               source = UJC.imageScaler.extras;
            }

            target = findPageEntry(source, nextLabel);
         }

         if (target == null)
            target = resolvePage(pageName, nextLabel);
      }

      if (target != null) {
         // Any scheduled refresh is cancelled first so it cannot fire over the new target.
         if (currentLoader != null)
            releaseLoader();
         dispatchResult(target, true);
      }

   }

   /**
    * content is a McapRequest or a request name. Returns null if encoding fails. In async mode the
    * message is sent here. Otherwise the caller dispatches the returned message.
    */
   public RequestMessage sendRequest(Object content, String cacheKey,
           String pageName, boolean asyncMode) {
      McapRequest req = null;
      RequestMessage msg = null;
      if (content != null) {
         if (asyncMode)
            releaseLoader();

         byte data[] = null;
         if (content instanceof McapRequest) {
            req = (McapRequest) content;
            if ("ajax".equals(req.method)
                    && UJC.controller.startPending) {
               applyRequestHeaders(req);
            }
         } else {
            req = new McapRequest();
            req.name = (String) content;
         }

         req.sessionId = baseUrl;
         req.uniqueId = currentPageName;
         msg = new RequestMessage();

         try {
            data = encoder.encode(req);
            msg.body = data;
            // Without a method the message is tagged "1" with counted set and counted in
            // outstandingCount. applyResponse takes its reply off again, and errors for it are not
            // shown.
            if (req.method == null) {
               msg.pageName = "1";
               this.outstandingCount++;
            } else
               msg.pageName = req.method;
            msg.counted = true;
            msg.referrer = pageName;
            if (asyncMode)
               responseDispatcher.onEvent(msg);
         } catch (Exception e) {
            data = null;
            msg = null;
         }

         data = null;
      }

      req = null;

      return msg;
   }

   /**
    * Acts only while a refresh timer is active. A page name is resolved from memory. A request
    * keeps requestName as pendingCommand so registerPages can pick that page.
    */
   public void retryWithTarget(Object content, String requestName,
           boolean asyncMode) {
      if (currentLoader == null)
         return;

      mergeExtraParams(currentPage.attributes);
      if (content instanceof String) {
         String pageName = (String) content;
         content = findPage(pageName);
         pageName = null;
         pendingCommand = null;
      } else if (content instanceof McapRequest) {
         McapRequest req = (McapRequest) content;
         content = prepareRequestParams(req);
         req = null;
         pendingCommand = requestName;
      }

      if (content != null) {
         backPending = true;
         dispatchResult(content, asyncMode);
      }

      content = null;
   }

   /**
    * target is an in-memory page, which is shown locally; or a McapRequest, which is served from
    * the cache or sent; or anything else, which is cast to a raw byte[] body.
    */
   private void dispatchResult(Object target, boolean asyncMode) {
      RequestMessage msg = new RequestMessage();
      if (target instanceof Widget) {
         currentLoader = null;
         contentStore.removeDeferred();

         // Sub-requests are collected before the page is shown, and dispatched only if there are
         // any.
         Vector reqs = collectRequests(null, (Widget) target, false);
         UJC.controller.showPage((Widget) target, true);
         if ((reqs != null) && (!reqs.isEmpty()))
            responseDispatcher.onItemsChanged(reqs);

         target = null;
         reqs = null;
      } else if (target instanceof McapRequest) {
         ElementInfo reqProps = null;
         byte data[] = null;

         McapRequest req = (McapRequest) target;
         // Before the start response arrives, every request gets full headers. After that, only
         // the parts named by flags are added: 1 platform and screen size, 2 memory, 4 device
         // flags. Other codes are ignored, and a non-numeric code throws NumberFormatException.
         if (UJC.controller.startPending) {
            applyRequestHeaders(req);
         } else {
            if (req.flags != null) {
               int flagCount = req.flags.length;
               reqProps = new ElementInfo();
               for (int i = 0; i < flagCount; i++) {
                  switch (Integer.parseInt(req.flags[i])) {
                  case 1:
                     reqProps.deviceModel = UJC.platform;
                     reqProps.screenWidth = BrowserCanvas.screenWidth;
                     reqProps.screenHeight = BrowserCanvas.screenHeight;
                     break;

                  case 2:
                     reqProps.heapSize = AppController.memoryKb;
                     break;

                  case 4:
                     reqProps = addDeviceFlags(reqProps);
                     break;
                  }
               }

               req.deviceInfo = reqProps;
            }

            if (reqProps == null)
               reqProps = new ElementInfo();
            reqProps.language = AppController.homeUrl;
            req.deviceInfo = reqProps;
         }

         if (UJC.sessionKey != null)
            req.iniVersion = UJC.sessionKey;
         try {
            data = encoder.encode(req);
            msg.body = data;
            if (this.requestId != -1)
               msg.requestId = this.requestId;
         } catch (OutOfMemoryError err) {
            System.gc();
            UJC.controller.showErrorCode(5, (String) null);
            return;
         }

         if (asyncMode) {
            // Focus, progress text and indicator each fall back from the current page theme
            // to the margins style, then to the bounds style.
            if (!req.visible) {
               if ((currentPage != null) && (currentPage.theme != null)
                       && (currentPage.theme.selectable))
                  req.focused = currentPage.theme.focused;
               else if ((UJC.margins != null) && (UJC.margins.selectable))
                  req.focused = UJC.margins.focused;
               else if (UJC.bounds != null)
                  req.focused = UJC.bounds.focused;
            }

            if (req.progressText == null) {
               if ((currentPage != null) && (currentPage.theme != null)
                       && (currentPage.theme.caption != null))
                  req.progressText = currentPage.theme.caption;
               else if ((UJC.margins != null)
                       && (UJC.margins.caption != null))
                  req.progressText = UJC.margins.caption;
               else if (UJC.bounds != null)
                  req.progressText = UJC.bounds.caption;
            }

            if (req.indicator == null) {
               if ((currentPage != null)
                       && (currentPage.theme != null)
                       && (currentPage.theme.inheritedStyle != null))
                  req.indicator = currentPage.theme.inheritedStyle;
               else if ((UJC.margins != null)
                       && (UJC.margins.inheritedStyle != null))
                  req.indicator = UJC.margins.inheritedStyle;
               else if (UJC.bounds != null)
                  req.indicator = UJC.bounds.inheritedStyle;
            }

            if (req.indicator != null) {
               if (req.indicator.value != null) {
                  progressView.show(req.progressText, req.indicator.label,
                          req.indicator.kind, req.indicator.value
                                  .toString(), req.focused,
                          req.indicator.type);
               } else {
                  progressView.show(req.progressText, req.indicator.label,
                          req.indicator.kind, null, req.focused,
                          req.indicator.type);
               }
            } else {
               String title = null;
               String imgName = null;
               int style = -1;
               boolean focused = req.focused;
               String okLabel = null;

               // A "not" request or a back navigation gets a cancellable progress view with an
               // "ok" label. During a back navigation the pending command is shown as well.
               if ("not".equals(req.method) || backPending) {
                  title = UJC.controller.getMessage("cmd.Cancel");
                  if (backPending)
                     imgName = pendingCommand;
                  style = 1;
                  okLabel = "ok";
               }

               progressView.show(req.progressText, title, (byte) style, imgName,
                       focused, okLabel);
               imgName = null;
               title = null;
               okLabel = null;
            }

            progressView.layoutLines();
            msg.requestType = req.name;

            // A new page load starts the outstanding sub-request count from zero.
            this.outstandingCount = 0;
         }

         // The cache is tried first, and the request is only sent on a miss. A synchronous
         // dispatch is tagged "2" so that its reply or failure can be recognised.
         if (!decodeCachedResponse(msg)) {
            responseHandled = false;
            if (!asyncMode) {
               msg.pageName = "2";
               msg.counted = true;
            }
            responseDispatcher.onEvent(msg);
         }

         target = null;
         req = null;
         reqProps = null;
         data = null;
      } else {
         progressView.show(null, null, (byte) -1, null, false, null);
         msg.body = (byte[]) target;
         this.outstandingCount = 0;
         responseDispatcher.onEvent(msg);
         msg = null;

         target = null;
      }
   }

   /**
    * Tries to satisfy msg without the network, first from the persistent store and then from the
    * in-memory body saved for pendingKey. Returns true only when a body was decoded and applied.
    * On OutOfMemoryError or a parse exception it returns false, so the caller sends the request
    * instead.
    */
   private boolean decodeCachedResponse(RequestMessage msg) {
      if (msg.pageName != null) {
         if (msg.pageName.equals("revalidate")
                 || msg.pageName.equals("savestatus"))
            return false;
      }

      byte rsBytes[] = null;
      String reqName = msg.requestType;
      // The cache key is the request name plus the request id when one is set, e.g. "Menu" with
      // requestId 12 becomes "Menu12".
      if (msg.requestId != -1)
         reqName += msg.requestId;

      rsBytes = UJC.controller.loadContent(reqName, false);
      if (rsBytes == null) {
         int pos = -1;
         for (int i = 0; i < pageKeys.size(); i++) {
            Object tmp = pageKeys.elementAt(i);
            if (((String) tmp).equals(pendingKey)) {
               pos = i;
               break;
            }
         }

         // pendingKey is consumed on use, so a stored body is served only once per resolveEntry
         // miss.
         if (pos != -1) {
            Object tmp = pageBodies.elementAt(pos);
            rsBytes = (byte[]) tmp;
            pendingKey = null;
         }
      }

      if (rsBytes != null) {
         ItemData data = null;
         boolean rs = false;
         try {
            decoder.reset();
            // The pending margins style is handed to stacked pages that lack a theme and then
            // cleared before parsing.
            if ((UJC.bounds == null) && (UJC.screenOffsets != null))
               UJC.bounds = UJC.screenOffsets.copy();
            if (UJC.margins != null) {
               attachListener(UJC.margins);
               UJC.margins = null;
            }

            data = decoder.parse(rsBytes);
         } catch (OutOfMemoryError err) {
            if (UJC.margins != null)
               UJC.margins = null;
            rsBytes = null;
            System.gc();
            data = null;
         } catch (Exception e) {
            rs = false;
            return false;
         } finally {
            if (data != null) {
               responseHandled = true;
               // A start response served from the store sets startPending, so later requests carry
               // the full device headers, as in dispatchResult and sendRequest.
               if ("StartAppln_Req".equals(msg.requestType))
                  UJC.controller.startPending = true;
               // The response is applied inside finally, which runs only when parsing produced
               // data.
               applyResponse(msg, data, false, false);
               rs = true;
               rsBytes = null;
               data = null;
               System.gc();
            }
         }

         return rs;
      }

      return false;
   }

   /**
    * Later tables overwrite earlier values for the same key. Nothing in this class clears
    * extraParams.
    */
   public void mergeExtraParams(Hashtable table) {
      if (table == null)
         return;

      if (extraParams == null)
         extraParams = new Hashtable();

      Enumeration keys = table.keys();
      String key = null;
      while (keys.hasMoreElements()) {
         key = (String) keys.nextElement();
         extraParams.put(key, table.get(key));
      }
   }

   /**
    * Keys are Bytes. A Byte value means all entries and a String[] value names specific ones. Key
    * 2 with type 1 also deletes menu items, and only key 2 handles type 3. Type 2 removes the
    * first history page matching each page id. Nothing is cleared for cancelled messages.
    */
   private void applyCacheClear(Hashtable table, int type, RequestMessage msg) {
      if (table != null) {
         Enumeration keys = table.keys();
         Byte key = null;
         Object rb = null;
         while (keys.hasMoreElements()) {
            key = (Byte) keys.nextElement();
            rb = table.get(key);

            if (key.byteValue() == 2) {
               if ((msg == null) || (!msg.cancelled)) {
                  if (type == 1) {
                     if (rb instanceof Byte) {
                        removeVariables((String[]) null);
                        UJC.controller.deleteMenuItems((String[]) null);
                     } else {
                        removeVariables((String[]) rb);
                        UJC.controller.deleteMenuItems((String[]) rb);
                     }
                  } else if (type == 3) {
                     UJC.controller.deleteRecordStore("PBAR_BANNER_RMS");
                  }
               }
            } else if ((msg == null) || (!msg.cancelled)) {
               if (type == 1) {
                  if (rb instanceof Byte) {
                     removeVariables((String[]) null);
                  } else {
                     removeVariables((String[]) rb);
                  }
               } else if (type == 2) {
                  if (rb instanceof Byte) {
                     historyPages.removeAllElements();
                  } else {
                     String str[] = (String[]) rb;
                     for (int i = 0; i < str.length; i++) {
                        for (int j = 0; j < historyPages.size(); j++) {
                           Object tmp = historyPages.elementAt(j);
                           Widget pageData = (Widget) tmp;
                           if (str[i].equals(pageData.pageId)) {
                              historyPages.removeElementAt(j);
                              break;
                           }
                        }
                     }
                  }
               }
            }

            key = null;
            rb = null;
            System.gc();
         }
      }
   }

   /**
    * Returns the extras of the first child resolving to pageName, or null.
    */
   private Hashtable findPageParams(String pageName) {
      Hashtable table = null;
      FormField cmp = null;
      FormField cmp1 = null;
      for (int i = 0; i < currentPage.children.size(); i++) {
         cmp = (FormField) currentPage.children.elementAt(i);
         cmp1 = UJC.controller.resolveElement(cmp, pageName);
         if ((cmp1 != null) && (pageName.equals(cmp1.id))) {
            if (cmp1.link != null) {
               table = cmp1.link.extras;
            }
            break;
         }
         cmp = null;
         cmp1 = null;
      }

      return table;
   }

   /**
    * extraItems is searched before the page actions, and the first label match wins.
    */
   private Hashtable findNamedParams(String nextPage) {
      int i = 0;
      ElementInfo reqProps = null;
      if ((UJC.imageScaler != null)
              && (UJC.imageScaler.entries != null)) {
         for (i = 0; i < UJC.imageScaler.entries.size(); i++) {
            Object tmp = UJC.imageScaler.entries.elementAt(i);
            reqProps = (ElementInfo) tmp;
            if ((reqProps.label != null)
                    && (reqProps.label.equals(nextPage))) {
               return reqProps.extras;
            }
         }
      }

      if (currentPage.actions != null) {
         for (i = 0; i < currentPage.actions.size(); i++) {
            Object tmp = currentPage.actions.elementAt(i);
            reqProps = (ElementInfo) tmp;
            if ((reqProps.label != null)
                    && (reqProps.label.equals(nextPage))) {
               return reqProps.extras;
            }
         }
      }

      return null;
   }

   /**
    * Bit 2 is set during start or exit-on-back, and bit 4 for one vendor's platform string. Both
    * together add code 6, and nothing is added for 0.
    */
   private ElementInfo addDeviceFlags(ElementInfo reqProps) {
      int value = 0;
      if (UJC.controller.exitOnBack || UJC.controller.startPending)
         value |= 2;
      if (UJC.platform.indexOf("SONYERICSSON") > -1)
         value |= 4;
      if (value > 0)
         reqProps.addCode(value);
      return reqProps;
   }

   /**
    * Reads "KEY=value" lines. Image and socket sub-keys are only read when their server key is
    * present. Returns true only when SERVER_URL or SOCKET_SERVER_URL was given. A new INI_VERSION
    * drops queued requests, wipes all caches and reinitializes the controller.
    */
   public boolean applyServerConfig(byte data[]) {
      UJC.pendingExit = false;

      if ((data != null) && (data.length > 0)) {
         String msg = new String(data);

         String serverId = extractConfigValue("SERVER_URL", msg);
         if (serverId != null) {
            UJC.serverUrl = serverId;
            UJC.controller.updateRecord(UJC.serverUrl, 7);
            String imageId = extractConfigValue("IMAGE_URL", msg);
            if (imageId != null) {
               UJC.imageUrl = imageId;
               UJC.controller.updateRecord(UJC.imageUrl, 8);
            }
            imageId = null;
            UJC.pendingExit = true;
         }

         serverId = extractConfigValue("SOCKET_SERVER_URL", msg);
         if (serverId != null) {
            HttpTransport.socketServerUrl = serverId;
            UJC.controller.updateRecord(HttpTransport.socketServerUrl, 9);
            String imageId = extractConfigValue("SOCKET_IMAGE_URL", msg);
            if (imageId != null) {
               HttpTransport.socketImageUrl = imageId;
               UJC.controller.updateRecord(HttpTransport.socketImageUrl, 10);
            }

            imageId = extractConfigValue("SOCKET_HOST_URL", msg);
            if (imageId != null) {
               HttpTransport.host = imageId;
               UJC.controller.updateRecord(HttpTransport.host, 11);
            }

            imageId = extractConfigValue("SERVICE_PROXY_URL", msg);
            if (imageId != null) {
               UJC.progressLabel = imageId;
               UJC.controller.updateRecord(UJC.progressLabel, 12);
            }

            UJC.pendingExit = true;
            serverId = null;
            imageId = null;
         }

         serverId = extractConfigValue("APN", msg);
         if (serverId != null) {
            UJC.hostUrl = serverId;
            UJC.controller.updateRecord(UJC.hostUrl, 14);
         }
         serverId = null;

         serverId = extractConfigValue("GROUP", msg);
         if (serverId != null) {
            UJC.groupId = serverId;
            UJC.controller.updateRecord(UJC.groupId, 16);
         }

         serverId = extractConfigValue("INI_VERSION", msg);
         if ((serverId != null)
                 && (!serverId.equals(UJC.sessionKey))) {
            UJC.sessionKey = serverId;
            UJC.controller.updateRecord(UJC.sessionKey, 15);
            contentStore.dropRequests(true);
            resetCaches();
            UJC.controller.initialize();
         }
      }
      return UJC.pendingExit;
   }

   private void resetCaches() {
      removeVariables((String[]) null);
      UJC.controller.deleteMenuItems((String[]) null);
      historyPages.removeAllElements();
      pageKeys.removeAllElements();
      pageBodies.removeAllElements();
      UJC.controller.deleteRecords(null, true);
      UJC.controller.deleteRecords(null, false);
   }

   /**
    * Finds "token=value" at the start of the text or at the start of a line, and returns the
    * trimmed text after the first '='. For "A=1\nGROUP= x \n" and token GROUP the result is "x".
    * An empty value, or a line without '=', yields null.
    */
   private String extractConfigValue(String token, String msg) {
      String value = null;
      int pos = msg.indexOf(token);
      if (pos != -1) {
         if (pos != 0) {
            pos = msg.indexOf('\n' + token);
            if (pos != -1)
               pos = pos + 1;
         }

         if (pos != -1) {
            msg = msg.substring(pos);
            pos = msg.indexOf("\n");
            if (pos != -1)
               msg = msg.substring(0, pos);
            pos = msg.indexOf("=");
            if (pos != -1) {
               value = msg.substring(pos + 1);
               value = value.trim();
               if (value == null || value.length() <= 0)
                  value = null;
            }
         }
      }

      return value;
   }

   /**
    * Replies to cancelled messages are ignored. While scaling is pending, a "2" reply only ends the
    * back navigation.
    */
   public void onHttpResult(RequestMessage msg, int status, String data) {
      if (msg != null) {
         if (msg.cancelled)
            return;

         if (UJC.scalingPending) {
            if ("2".equals(msg.pageName)) {
               backPending = false;
               return;
            }
         }

         ItemData item = null;
         int code = 0;
         UJC.controller.startPending = false;
         boolean ajaxMode = "ajax".equals(msg.pageName);
         if (ajaxMode && UJC.controller.exitOnBack)
            UJC.controller.exitOnBack = false;
         if (status != 200) {
            reportError(ajaxMode, msg, status, data, true);
         } else if (msg.encodedBody != null) {
            try {
               if (!ajaxMode) {
                  if ((UJC.bounds == null)
                          && (UJC.screenOffsets != null)) {
                     UJC.bounds = UJC.screenOffsets.copy();
                  }
                  if (UJC.margins != null) {
                     attachListener(UJC.margins);
                     UJC.margins = null;
                  }
               }

               item = decoder.parse(msg.encodedBody);
            } catch (OutOfMemoryError err) {
               if ((UJC.margins != null) && (!ajaxMode))
                  UJC.margins = null;
               System.gc();
               UJC.controller.showErrorCode(5, (String) null);
               return;
            }

            if (item != null) {
               code = item.status;
               // A 200 reply with no pages is turned into an error with the "unable to process"
               // message.
               if ((code == 200)
                       && ((item.pages == null) || (item.pages
                               .size() == 0))) {

                  code = 0;
                  item.status = code;
                  item.errorMessage = UJC.controller
                  .getMessage("msg.unablToProc");
               }

               if (code != 200) {
                  reportError(ajaxMode, msg, code, item.errorMessage, false);
                  return;
               }

               if ((item.saveAcrossSessions)
                       && (msg.requestType != null || item.saveName != null)
                       && (!ajaxMode)) {
                  String prompt = msg.requestType;
                  if (msg.requestId != -1)
                     prompt = prompt + msg.requestId;

                  if (item.saveName != null)
                     prompt = item.saveName;
                  // The non-first-time start request is stored under the plain start name, so
                  // startApplication's cache lookup finds it either way.
                  if ("StartAppln_ReqPage".equals(prompt))
                     prompt = "StartAppln_Req";

                  UJC.controller.saveMenuRecord(prompt, msg.encodedBody,
                          false);
                  prompt = null;
               }

               applyResponse(msg, item, ajaxMode, true);
            }

            item = null;
         }
      }
   }

   private void reportError(boolean ajaxMode, RequestMessage msg, int code,
           String data, boolean isReqError) {
      // && binds tighter than ||, so errors show for non-ajax, non-background requests, or for any
      // request while scaling is pending.
      if (!ajaxMode && !"1".equals(msg.pageName)
              || UJC.scalingPending) {
         // A "2" message is a synchronous dispatch. Its failure only ends the back navigation and
         // redraws the screen.
         if ("2".equals(msg.pageName)) {
            backPending = false;
            UJC.controller.refreshScreen(true);
            return;
         }

         if ((isReqError) && (!msg.cancelled) && (UJC.margins != null)) {
            attachListener(UJC.margins);
            UJC.margins = null;
         }
         UJC.controller.showErrorCode(code, data);
      }
   }

   /**
    * Order matters. Labels and home URL come first, then the background counter, base URL and page
    * name, then cache clears, then alerts, which can end processing, then page registration or
    * merging, and finally sub-requests.
    */
   private void applyResponse(RequestMessage msg, ItemData item, boolean ajaxMode,
           boolean full) {
      currentLoader = null;
      if (!ajaxMode)
         contentStore.removeDeferred();
      if (item.visible && !ajaxMode) {
         UJC.controller.updateRecord(item.language, 3);
         if (item.language != null) {
            // A language such as "home|r" sets homeUrl to "home" and turns on right-to-left mode. A
            // language without '|' turns it off.
            int idx = item.language.indexOf('|');
            if (idx == -1) {
               AppController.homeUrl = item.language;
               BrowserCanvas.rtlMode = false;
            } else {
               AppController.homeUrl = item.language.substring(0, item.language
                       .indexOf('|'));
               BrowserCanvas.rtlMode = true;
            }
         }
         UJC.controller.saveMessages();
         UJC.controller.loadLabels();
         item.visible = false;
      }

      if (msg.pageName != null) {
         // A "1" counted reply was counted as outstanding, so it is taken off here.
         if ((msg.pageName.equals("1"))
                 && (msg.counted))
            this.outstandingCount--;
      }

      if (item.sessionId != null)
         this.baseUrl = item.sessionId;
      if ((item.uniqueId != null) && (item.uniqueId.trim().length() > 0)
              && ((currentPageName == null) || (!currentPageName
                      .equals(item.uniqueId)))) {
         UJC.controller.updateRecord(item.uniqueId, 4);
         currentPageName = item.uniqueId;
      }

      if ((full)
              && (((item.attributes != null)
                      || (item.properties != null)
                      || (item.clearImages != null) || (item.clearResponses != null)))) {
         applyPayload(item, msg);
      }

      Widget iteration1 = null;
      Vector parsing = null;
      if (!msg.cancelled && (item.pages != null) && (item.pages.size() > 0)) {
         if (!(UJC.controller.exitOnBack)) {
            boolean alreadyChanged = handleAlerts(item);
            if (alreadyChanged) {
               UJC.scalingPending = false;
               progressView.clearText();
               UJC.controller.canvas.repaint();
               return;
            }
         }

         if (ajaxMode) {
            item.disposed = false;
            // a partial update only applies to the page that asked for it
            if ((msg.referrer == null)
                    || (!msg.referrer.equals(currentPage.pageId)))
               return;
            iteration1 = mergeSubPages(item);
         } else {
            activePageName = null;
            iteration1 = registerPages(item, msg);
            UJC.controller.cachedItems = null;
         }
      }

      if (full && item.disposed)
         UJC.controller.resetPage();

      if (UJC.controller.exitOnBack) {
         String plabel = null;
         plabel = UJC.controller.getMessage("lbl.defLabel");
         if (plabel != null && plabel.trim().length() > 0)
            UJC.controller.defaultProgressLabel = plabel;
         if (UJC.imageScaler.property == null)
            progressView.show(UJC.controller.defaultProgressLabel, null,
                    (byte)-1, null, true, null);
         try {
            // If the platform refuses a 10-character numeric TextBox, firstStart is cleared.
            TextBox txt = new TextBox("TextBox", "9999999999", 10, 2);
            txt = null;
         } catch (Exception e) {
            UJC.firstStart = false;
         }
      }

      parsing = collectRequests(item, iteration1, ajaxMode);

      if (parsing != null)
         responseDispatcher.onItemsChanged(parsing);
      parsing = null;

      // With sub-requests still pending the page is not shown here. dispatchPayload shows it when
      // the count reaches zero.
      if (outstandingCount == 0) {
         if ((!msg.cancelled) && (currentPage != null) && !ajaxMode) {
            UJC.controller.showPage(currentPage, true);
         }
      }
   }

   private boolean handleAlerts(ItemData item) {
      Vector list = null;
      boolean parsing = false;

      list = item.pages;
      if ((list != null) && (list.size() > 0)) {
         Widget pageData = null;
         for (int i = 0; i < list.size(); i++) {
            Object tmp = list.elementAt(i);
            pageData = (Widget) tmp;
            if (("error".equals(pageData.pageType))
                    || ("info".equals(pageData.pageType))
                    || ("confirm".equals(pageData.pageType))) {
               parsing = UJC.controller.renderPage(pageData);
               pageData = null;
               break;
            }

            pageData = null;
         }
      }

      if (parsing)
         item.disposed = false;
      return parsing;
   }

   /**
    * Partial update. Only the first page of the reply is merged into the current page. Children
    * are matched by id: a match with rules on both sides takes the new rules, any other match is
    * replaced where it sits, even nested, and an unmatched child is appended. Children without an
    * id are ignored.
    */
   private Widget mergeSubPages(ItemData item) {
      if ((item != null) && (currentPage.pageId != null)) {
         if ((item.pages != null) && (item.pages.size() > 0)) {
            int size = item.pages.size();
            FormField oldChild = null;
            Widget page = currentPage;
            Vector components = currentPage.children;
            if ((components != null) && (size > 0)) {
               Widget rs = (Widget) item.pages.elementAt(0);
               Vector newChildren = rs.children;
               if (newChildren != null) {
                  int size1 = newChildren.size();
                  if (size1 > 0)
                     UJC.controller.applyImages(collectComponents(rs), 0, true);
                  FormField child = null;
                  for (int i = 0; i < size1; i++) {
                     child = (FormField) newChildren.elementAt(i);
                     if ((child != null) && (child.id != null)) {
                        oldChild = UJC.controller.findElement(components,
                                child.id);
                        if (oldChild != null) {
                           if ((oldChild.nestedFields != null)
                                   && (child.nestedFields != null)) {
                              oldChild.nestedFields = child.nestedFields;
                           } else {
                              replaceComponent(components, oldChild, child);
                           }
                        } else {
                           components.addElement(child);
                        }
                     }
                  }

                  child = null;
                  copyVariables(rs, page);
                  rs = null;
                  // Returns the page only when it was redrawn here, and null otherwise.
                  if ((page == this.currentPage)
                          && (UJC.controller.canvas.screenMode != 0)
                          && (!UJC.scalingPending)) {
                     UJC.controller.showPage(currentPage, true);
                     UJC.controller.canvas.repaint();
                     return currentPage;
                  }
               }
            }
         }

         return null;
      }

      return null;
   }

   /**
    * When the target has no attributes it shares the sub-page's table rather than a copy.
    * Otherwise keys are merged, and the sub-page wins on conflicts.
    */
   private void copyVariables(Widget subPage, Widget targetPage) {
      if (subPage.attributes == null)
         return;

      if (targetPage.attributes == null) {
         targetPage.attributes = subPage.attributes;
      } else {
         Enumeration keys = subPage.attributes.keys();
         String key = null;
         while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            targetPage.attributes.put(key, subPage.attributes.get(key));
         }
      }
   }

   /**
    * Depth-first search by identity through nested rules. Returns true once newChild has taken
    * oldChild's slot.
    */
   private boolean replaceComponent(Vector components, FormField oldChild,
           FormField newChild) {
      Object tmp = null;
      FormField child = null;
      boolean rs = false;
      for (int i = 0; i < components.size(); i++) {
         tmp = components.elementAt(i);
         child = (FormField) tmp;
         if (child == oldChild) {
            components.setElementAt(newChild, i);
            rs = true;
            break;
         } else {
            if (child.nestedFields != null) {
               rs = replaceComponent(child.nestedFields, oldChild, newChild);
               if (rs)
                  return rs;
            }
         }

         child = null;
         tmp = null;
      }

      return rs;
   }

   /**
    * Carries forward the cached pages of the previous response into historyPages. The first cached
    * one is marked expanded and becomes activePageName. If it is already history[0], history is
    * rebuilt from it and the later cached stack pages. A match anywhere else is replaced in place.
    */
   private Widget registerPages(ItemData item, RequestMessage msg) {
      if (item == null)
         return null;

      Widget pageData = null;
      boolean isFirstList = true;
      if (!stackPages.isEmpty()) {
         for (int i = 0; i < stackPages.size(); i++) {
            pageData = (Widget) stackPages.elementAt(i);
            if (pageData.cached) {
               if (isFirstList) {
                  pageData.expanded = true;
                  isFirstList = false;
                  activePageName = pageData.pageId;
               }
               boolean isDuplicate = false;
               int size = historyPages.size();
               for (int p = 0; p < size; p++) {
                  Widget localPageData = (Widget) historyPages.elementAt(p);
                  if (pageData.pageId.equals(localPageData.pageId)) {
                     isDuplicate = true;
                     if (p == 0) {
                        historyPages.removeAllElements();
                        for (int m = i; m < stackPages.size(); m++) {
                           pageData = (Widget) stackPages.elementAt(m);
                           if (pageData.cached) {
                              historyPages.addElement(pageData);
                           }
                        }
                        // Setting i to the stack size ends the outer loop, since the remaining
                        // stack pages were just copied.
                        i = stackPages.size();
                     } else {
                        historyPages.setElementAt(pageData, p);
                     }
                     break;
                  }
               }

               if (!isDuplicate) {
                  historyPages.addElement(pageData);
               }
            }
         }
      }

      stackPages.removeAllElements();
      int methodIndex = 0;
      methodIndex = item.pages.size();
      if (methodIndex > 0) {
         Object tmp = null;
         int index = 0;
         for (int i = 0; i < methodIndex; i++) {
            tmp = item.pages.elementAt(i);
            pageData = (Widget) tmp;
            // During a back navigation the page named by pendingCommand becomes current instead of
            // the first page. pendingCommand is cleared so only one page can match.
            if (backPending && index == 0
                    && pageData.pageId.equals(pendingCommand)) {
               pendingCommand = null;
               index = i;
               pageData.keepSelection = true;
            }
            tmp = null;
            if (pageData.cached) {
               // pageKeys and pageBodies are parallel vectors: index i of one always pairs with
               // index i of the other. The whole response body is stored once per cached page it
               // holds; a page kept before gets the newer body in its slot.
               int kept = pageKeys.indexOf(pageData.pageId);
               if (kept != -1) {
                  pageBodies.setElementAt(msg.encodedBody, kept);
               } else {
                  pageBodies.addElement(msg.encodedBody);
                  pageKeys.addElement(pageData.pageId);
               }
            } else {
               stackPages.addElement(pageData);
            }

            // A cachePages response marks every page as cached after placement, so those pages move
            // to history on the next full response.
            if (item.cachePages)
               pageData.cached = true;

            pageData = null;
         }

         currentPage = (Widget) item.pages.elementAt(index);
         return currentPage;
      }

      return null;
   }

   /**
    * Depth-first flattening with each parent listed before its children.
    */
   private Vector collectComponents(Widget pageData) {
      Vector allComponents = new Vector();
      if ((pageData != null) && (pageData.children != null)) {
         FormField cmp = null;
         for (int i = 0; i < pageData.children.size(); i++) {
            Object tmp = pageData.children.elementAt(i);
            cmp = (FormField) tmp;
            allComponents.addElement(cmp);
            if (cmp.nestedFields != null)
               collectChildren(cmp, allComponents);
            cmp = null;
            tmp = null;
         }
      }
      return allComponents;
   }

   private void collectChildren(FormField parent, Vector allComponents) {
      FormField child = null;
      for (int i = 0; i < parent.nestedFields.size(); i++) {
         Object tmp = parent.nestedFields.elementAt(i);
         child = (FormField) tmp;
         allComponents.addElement(child);
         if (child.nestedFields != null)
            collectChildren(child, allComponents);
         child = null;
         tmp = null;
      }
   }

   /**
    * Request order is: counted pending items, ajax children, the page icon, component requests,
    * then the remaining pending items. Requests to the same url are added only once. Returns null
    * when nothing is needed.
    */
   private Vector collectRequests(ItemData item, Widget screenData, boolean ajaxMode) {
      Vector tmpReq = null;
      Vector childComponents = null;
      FormField child = null;
      if ((item != null)
              && (((item.requests != null) && (item.requests.size() > 0)))) {
         Vector reqs = new Vector();
         // The first pass always yields a vector when items exist. The second processPending call
         // at the end relies on that, because it adds to tmpReq without a null check.
         tmpReq = processPending(item.requests, reqs, true);
      }

      if (screenData != null) {
         if (screenData.children != null) {
            childComponents = collectComponents(screenData);
            Object tmp = null;
            int size = childComponents.size();

            if (!ajaxMode) {
               for (int i = 0; i < size; i++) {
                  tmp = childComponents.elementAt(i);
                  child = (FormField) tmp;
                  if ((child != null)
                          && ("ajax".equals(child.kind))
                          && (child.link != null)
                          && (child.link.value instanceof McapRequest)) {
                     ((McapRequest) child.link.value).method = "ajax";
                     RequestMessage reqMessage = null;
                     reqMessage = sendRequest(child.link.value, null,
                             screenData.pageId, false);
                     if (reqMessage != null) {
                        if (tmpReq == null)
                           tmpReq = new Vector();
                        tmpReq.addElement(reqMessage);
                     }
                     reqMessage = null;
                  }

                  tmp = null;
                  child = null;
               }
            }

            if ((screenData.iconData == null)
                    && (screenData.iconUrl != null)) {
               // Both lists are walked newest to oldest and each match overwrites the last. The
               // oldest history match therefore wins, then the oldest stack match, then the
               // persistent store.
               int j = stackPages.size() - 1;
               Widget pageData = null;
               for (int i = j; i >= 0; i--) {
                  tmp = stackPages.elementAt(i);
                  pageData = (Widget) tmp;
                  if ((screenData.iconUrl.equals(pageData.iconUrl))
                          && (pageData.iconData != null))
                     screenData.iconData = pageData.iconData;
               }

               j = historyPages.size() - 1;
               for (int i = j; i >= 0; i--) {
                  tmp = historyPages.elementAt(i);
                  pageData = (Widget) tmp;
                  if ((screenData.iconUrl.equals(pageData.iconUrl))
                          && (pageData.iconData != null))
                     screenData.iconData = pageData.iconData;
               }

               if (screenData.iconData == null) {
                  screenData.iconData = UJC.controller.loadContent(
                          screenData.iconUrl, true);
               }

               if (screenData.iconData == null) {
                  RequestMessage reqMessage = null;
                  if (tmpReq == null)
                     tmpReq = new Vector();
                  // Name "3" routes the reply to case 3 of dispatchPayload, which stores the bytes
                  // as iconData on the page whose pageId equals the referrer.
                  String name = Integer.toString(3);
                  reqMessage = buildRequest(screenData.iconUrl,
                          screenData.pageId, name, false);
                  name = null;
                  tmpReq.addElement(reqMessage);
                  reqMessage = null;
               }
               pageData = null;
            }

            if (size > 0) {
               UJC.controller.applyImages(childComponents, 0, false);
               size = childComponents.size();
               for (int i = 0; i < size; i++) {
                  tmp = childComponents.elementAt(i);
                  child = (FormField) tmp;
                  tmpReq = collectComponentRequests(child, screenData.pageId,
                          tmpReq);
                  child = null;
                  tmp = null;
               }
            }

            tmp = null;
         }
      }

      if ((item != null)
              && (((item.requests != null) && (item.requests.size() > 0)))) {
         tmpReq = processPending(item.requests, tmpReq, false);
      }

      childComponents = null;

      return tmpReq;
   }

   /**
    * Name "0" routes the reply to case 0 of dispatchPayload, which updates the current page.
    */
   public void sendNavigation(String label) {
      RequestMessage rsMessage = null;
      rsMessage = buildRequest(label, currentPage.pageId, Integer
              .toString(0), false);

      Vector reqs = new Vector();
      reqs.addElement(rsMessage);
      rsMessage = null;
      if (reqs != null && !reqs.isEmpty())
         responseDispatcher.onItemsChanged(reqs);
      reqs = null;
   }

   private Vector collectComponentRequests(FormField comp, String caption,
           Vector tmpReq) {
      RequestMessage reqMessage = null;
      if ((comp.image != null)
              && (comp.image.value instanceof String)) {
         String name = (String) comp.image.value;
         if (!containsRequest(name, tmpReq)) {
            if (tmpReq == null)
               tmpReq = new Vector();
            String rsName = Integer.toString(0);
            reqMessage = buildRequest(name, caption, rsName, false);
            tmpReq.addElement(reqMessage);
            reqMessage = null;
         }
      }

      if ((comp.payload != null) && (comp.payload instanceof String)) {
         String name = (String) comp.payload;
         if (!containsRequest(name, tmpReq)) {
            if (tmpReq == null)
               tmpReq = new Vector();
            String rsName = Integer.toString(0);
            reqMessage = buildRequest(name, caption, rsName, false);
            tmpReq.addElement(reqMessage);
            reqMessage = null;
         }
      }
      return tmpReq;
   }

   private boolean containsRequest(String name, Vector tmpReq) {
      boolean rs = false;
      RequestMessage reqMessage = null;
      if (tmpReq != null) {
         for (int i = 0; i < tmpReq.size(); i++) {
            Object tmp = tmpReq.elementAt(i);
            reqMessage = (RequestMessage) tmp;
            if ((reqMessage.url != null) && (reqMessage.url.equals(name))) {
               rs = true;
               break;
            }
            reqMessage = null;
         }
      }

      reqMessage = null;
      return rs;
   }

   /**
    * Handles the item list in place. Each processed entry is removed, and i and L are both stepped
    * back so the next entry is not skipped. Entries passed over with continue stay in the list for
    * a later pass. The monitor pass only touches counted items and "savestatus" items; everything
    * else waits for the second pass.
    */
   private Vector processPending(Vector itb, Vector tmpReq, boolean monitor) {
      for (int i = 0, L = itb.size(); i < L; i++) {
         McapRequest item = (McapRequest) itb.elementAt(i);
         if ("savestatus".equals(item.method)) {
            saveState(item);
            itb.removeElementAt(i);
            i--;
            L--;
            continue;
         } else if (monitor && !item.counted) {
            continue;
         } else {

            if (item.counted) {
               if (item.name
                       .equals(Integer.toString(2))) {
                  byte[] cacheVal = (byte[]) UJC.controller.loadBanner(false,
                          true);
                  if (cacheVal != null) {
                     // The stored value already matches this key, so the entry is dropped without
                     // a request and without raising outstandingCount.
                     if (item.imageUrl.equals(new String(cacheVal))) {
                        L--;
                     } else {
                        // The item is moved to the end, uncounted. L is left unchanged, so this
                        // same pass reaches it again at the end. In the monitor pass it is then
                        // skipped as uncounted, and the second pass fetches it.
                        item.counted = false;
                        itb.addElement(item);
                     }

                     itb.removeElementAt(i);
                     i--;
                     continue;
                  } else {
                     // Each counted entry adds one to outstandingCount. dispatchPayload takes one
                     // off per counted reply, and the page is only shown once the count is back
                     // to zero.
                     this.outstandingCount++;
                  }
               } else {
                  this.outstandingCount++;
               }
            }

            if (item.imageUrl == null) {
               RequestMessage reqMessage = new RequestMessage();
               byte body[] = null;
               McapRequest itm = prepareRequestParams(item);
               try {
                  body = encoder.encode(itm);
                  itm = null;
                  reqMessage.body = body;
                  if (item.autoSend && item.method == null)
                     reqMessage.pageName = "1";
                  else
                     reqMessage.pageName = item.method;

                  reqMessage.counted = item.counted;
                  tmpReq.addElement(reqMessage);
               } catch (OutOfMemoryError err) {
                  reqMessage = null;
                  body = null;
                  System.gc();
               }

               body = null;
            } else {
               if (item.name.equals(Integer
                       .toString(7))) {
                  byte cacheVal[] = (byte[]) UJC.controller.loadBanner(
                          false, false);
                  if (cacheVal != null) {
                     // A match is dropped without a request, so its count is taken off again.
                     if (item.imageUrl.equals(new String(cacheVal))) {
                        if (item.counted)
                           this.outstandingCount--;
                     } else {
                        tmpReq.addElement(buildRequest(item.imageUrl, null,
                                item.name, item.counted));
                     }
                     cacheVal = null;
                     itb.removeElementAt(i);
                     i--;
                     L--;
                     continue;
                  }
               }

               // A requestName that is not a byte number becomes key -1 rather than failing.
               byte key = -1;
               try {
                  key = Byte.parseByte(item.name);
               } catch (Exception e) {
                  key = -1;
               }

               if (!UJC.controller.pushContent(item.imageUrl, key)) {
                  tmpReq.addElement(buildRequest(item.imageUrl, null,
                          item.name, item.counted));
               } else if (item.counted) {
                  item.counted = false;
                  this.outstandingCount--;
               }
            }

            itb.removeElementAt(i);
            i--;
            L--;
         }
      }

      return tmpReq;
   }

   private RequestMessage buildRequest(String url, String referrer, String name,
           boolean isCount) {
      RequestMessage reqMessage = new RequestMessage();
      reqMessage.counted = isCount;
      reqMessage.pageName = name;
      reqMessage.referrer = referrer;
      reqMessage.requestType = url;
      reqMessage.url = url;
      return reqMessage;
   }

   /**
    * Children are searched by id first. A matching child whose link has neither value nor
    * source ends that search, and the actions are then searched by label.
    */
   private Object resolvePage(String codeChild, String label) {
      Object source = null;

      if (currentPage.children != null && codeChild != null) {
         int l = currentPage.children.size();
         FormField child = null;
         if (l > 0) {
            for (int i = 0; i < l; i++) {
               source = currentPage.children.elementAt(i);
               child = (FormField) source;
               child = UJC.controller.resolveElement(child, codeChild);
               if ((child != null) && (codeChild.equals(child.id))) {
                  ElementInfo ref = child.link;
                  if ((ref != null)
                          && ((ref.value != null) || (ref.source != null)))
                     return resolveEntry(ref);
                  break;
               }
               child = null;
               source = null;
            }
         }
      }

      Vector actions = currentPage.actions;
      return findPageEntry(actions, label);
   }

   private Object findPageEntry(Vector source, String label) {
      if (source == null || source.isEmpty() || label == null)
         return null;

      Object target = null;
      int l = source.size();
      ElementInfo e = null;
      for (int i = 0; i < l; i++) {
         e = (ElementInfo) source.elementAt(i);
         if (e != null && e.label != null && label.equals(e.label)
                 && (e.value != null || e.source != null)) {
            target = resolveEntry(e);
            break;
         }
         e = null;
      }

      e = null;
      return target;
   }

   /**
    * A source naming an in-memory page makes it current and returns it, and any request is then
    * ignored. A missing page sets pendingKey so the cached body can be used, and the request in
    * value, if any, is prepared. With a source and no request the current page is returned
    * unchanged.
    */
   private Object resolveEntry(ElementInfo ref) {
      boolean isPage = false;
      Object target = null;

      if (ref.source != null) {
         isPage = true;

         Widget tmpPage = findPage(ref.source);
         if (tmpPage != null) {
            currentPage = tmpPage;
            if (ref.source.equals(tmpPage.pageId))
               UJC.controller.pendingFocusId = UJC.controller.canvas
                       .getItemText(UJC.controller.canvas.getSelectedIndex());
            return currentPage;
         } else {
            pendingKey = ref.source;
         }

         tmpPage = null;
      }

      if (ref.value instanceof McapRequest) {
         target = prepareRequestParams((McapRequest) ref.value);
      } else {
         if (isPage)
            target = currentPage;
      }
      return target;
   }

   /**
    * Fills each parameter from lookupValue, keyed by description when origin is nonzero and by
    * name otherwise. A parameter with no value found keeps its old value, and saveAcrossSessions
    * is only ever set, never cleared.
    */
   private McapRequest prepareRequestParams(McapRequest source) {
      Vector attrs = source.params;
      if (attrs != null) {
         int l = attrs.size();
         if (l > 0) {
            String rb[] = null;
            Attributes attr = null;
            for (int i = 0; i < l; i++) {
               attr = (Attributes) attrs.elementAt(i);
               if (attr.origin != 0)
                  rb = lookupValue(attr.description, attr.decrypt,
                          attr.origin);
               else
                  rb = lookupValue(attr.name, attr.decrypt, attr.origin);

               if (rb != null) {
                  if (rb[0].equals("true"))
                     attr.saveAcrossSessions = true;
                  attr.value = rb[1];
                  attr = null;
                  rb = null;
               }
            }
         }
      }
      source.sessionId = baseUrl;
      source.uniqueId = currentPageName;
      return source;
   }

   /**
    * Returns {saveAcrossSessions, value}. Origin 2 reads an application property. Otherwise the
    * sources are tried in order: cachedItems, variables, the stored menu item, then extraParams.
    * Returns null when none has the key.
    */
   private String[] lookupValue(String key, boolean cleanName, int origin) {
      Vector source = null;

      String result[] = new String[2];

      if (origin == 2) {
         result[0] = String.valueOf(false);
         result[1] = UJC.controller.readAppProperty(key);
         return result;
      }

      source = UJC.controller.cachedItems;
      if (source != null) {
         String rb[] = lookupValueIn(key, cleanName, source);
         if (rb != null)
            return rb;
      }

      if (variables != null && !variables.isEmpty()) {
         String rb[] = lookupValueIn(key, cleanName, variables);
         if (rb != null)
            return rb;
      }

      Attributes item = UJC.controller.loadMenuItem(key);
      if (item != null) {
         source = new Vector(1);
         source.addElement(item);
         String rb[] = lookupValueIn(key, cleanName, source);
         if (rb != null)
            return rb;
         source = null;
      }

      if (extraParams != null && !extraParams.isEmpty()) {
         result[1] = (String) extraParams.get(key);
         if (result[1] != null) {
            result[0] = String.valueOf(false);
            return result;
         }
      }

      return null;
   }

   private String[] lookupValueIn(String key, boolean cleanName, Vector vector) {
      int l = vector.size();
      Attributes tmpAtt = null;
      for (int i = 0; i < l; i++) {
         tmpAtt = (Attributes) vector.elementAt(i);
         if (key.equals(tmpAtt.name)) {
            // type takes precedence over value when both are set.
            String value = tmpAtt.type;
            if (value == null)
               value = tmpAtt.value;
            if (cleanName)
               value = TextCodec.translate(value);
            String result[] = new String[2];
            result[0] = String.valueOf(tmpAtt.saveAcrossSessions);
            result[1] = value;
            tmpAtt = null;
            value = null;
            return result;
         }
         tmpAtt = null;
      }
      return null;
   }

   /**
    * Stores each parameter and records whether saving succeeded in saveAcrossSessions. It also
    * mirrors the parameter into variables and sends a "savestatus" message, which
    * decodeCachedResponse never answers from the cache.
    */
   private void saveState(McapRequest source) {
      Vector attrs = source.params;
      Attributes attr = null;
      if (attrs != null && attrs.size() > 0) {
         int l = attrs.size();
         for (int i = 0; i < l; i++) {
            attr = (Attributes) attrs.elementAt(i);
            attr.saveAcrossSessions = UJC.controller.saveItem(attr,
                    "MENU_ITEMS_RMS", attr.decrypt);
            addVariable(attr);
            attr = null;
         }
      }
      source.sessionId = baseUrl;
      source.uniqueId = currentPageName;

      RequestMessage msg = new RequestMessage();
      try {
         msg.body = encoder.encode(source);
      } catch (OutOfMemoryError err) {
         System.gc();
         return;
      }

      msg.counted = false;
      msg.pageName = "savestatus";
      msg.requestType = source.name;
      responseDispatcher.onEvent(msg);
      msg = null;

      attrs = null;
      attr = null;
      source = null;
   }

   /**
    * Search order is the current page, the stack newest first, then history newest first. cacheHit
    * is true only when the page comes from history.
    */
   public Widget findPage(String codeChild) {
      cacheHit = false;
      if ((currentPage.pageId != null)
              && (currentPage.pageId.equals(codeChild))) {
         return currentPage;
      }

      Widget pageData = null;
      Object tmp = null;
      int size = stackPages.size();
      int index = -1;
      int listRef = 0;
      if (size > 0) {
         for (int i = size - 1; i >= 0; i--) {
            tmp = stackPages.elementAt(i);
            pageData = (Widget) tmp;
            tmp = null;
            if ((pageData.pageId != null)
                    && (codeChild.equals(pageData.pageId))) {
               return pageData;
            }

            // listRef counts expanded markers passed on the way. An expanded bottom stack page, or
            // a newer history entry that is the expanded active page, triggers pruning below.
            if ((i == 0) && (pageData.expanded))
               listRef++;
            pageData = null;
         }
      }

      size = historyPages.size();
      for (int i = size - 1; i >= 0; i--) {
         tmp = historyPages.elementAt(i);
         pageData = (Widget) tmp;
         tmp = null;
         if ((pageData.pageId != null)
                 && (codeChild.equals(pageData.pageId))) {
            if (listRef > 0) {
               UJC.margins = null;
               stackPages.removeAllElements();
               // index is the position of the active page found after the hit in scan order, so it
               // is always newer than the hit. Removing from the end down to index keeps the
               // returned page.
               if (index != -1) {
                  for (int j = historyPages.size() - 1; j >= index; j--)
                     historyPages.removeElementAt(j);
               }
               UJC.controller.cachedItems = null;
            }
            cacheHit = true;
            return pageData;
         } else {
            if ((pageData.expanded)
                    && (pageData.pageId.equals(activePageName))) {
               index = i;
               listRef++;
            }
            pageData = null;
            tmp = null;
         }
      }

      pageData = null;

      return null;
   }

   /**
    * An existing entry with the same name keeps its object and saveAcrossSessions flag, and only
    * value and type are updated. Otherwise the given object itself is appended.
    */
   public void addVariable(Attributes attr) {
      if (variables != null) {
         int size = variables.size();
         for (int i = 0; i < size; i++) {
            Attributes existing = (Attributes) variables.elementAt(i);
            if (existing.name != null && existing.name.equals(attr.name)) {
               existing.value = attr.value;
               existing.type = attr.type;
               return;
            }
         }
      } else {
         variables = new Vector();
      }
      variables.addElement(attr);
   }

   /**
    * Keeps the extra parameters merged so far, such as an alert page's variables, as variables
    * (name = key), through addVariable.
    */
   public void storeVariables() {
      if (extraParams == null)
         return;

      Enumeration keys = extraParams.keys();
      while (keys.hasMoreElements()) {
         Attributes attr = new Attributes();
         attr.name = (String) keys.nextElement();
         attr.value = (String) extraParams.get(attr.name);
         addVariable(attr);
      }
   }

   /**
    * pageName selects the handler, and a non-numeric pageName goes to the default case. counted
    * replies were counted as outstanding and are taken off first.
    */
   public void dispatchPayload(RequestMessage msg) {
      if (msg == null)
         return;

      if (msg.counted)
         this.outstandingCount--;
      byte match = -1;
      try {
         match = Byte.parseByte(msg.pageName);
      } catch (Exception e) {
      }

      if (msg.encodedBody != null) {
         boolean persist = true;
         switch (match) {
         case 0:
            // Case 0 updates the current page only when idle and the reply is for it. Otherwise
            // matching stacked and history pages are updated and the method returns without saving
            // or redrawing.
            if (!UJC.scalingPending && !UJC.sessionActive
                    && currentPage.pageId.equals(msg.referrer)) {
               if (UJC.controller.canvas != null
                       && UJC.controller.canvas.popup != null) {
                  Object tmp = UJC.controller.canvas.popup.getData();
                  if (tmp instanceof String && msg.url.equals(tmp)) {
                     UJC.controller.canvas.popup.setData(msg.encodedBody);
                     UJC.controller.canvas.repaint();
                  }
                  tmp = null;
               }
               updateComponents(currentPage, msg, false, true);
               persist = false;
               break;
            }

            notifyPages(msg, stackPages);
            notifyPages(msg, historyPages);
            return;

         case 2:
            UJC.imageScaler.applyResource(msg.encodedBody, (byte) 2);
            UJC.controller.saveBanner(new String(msg.url), msg.encodedBody,
                    null, null, null, true, null);
            if (msg.counted && outstandingCount == 0) {
               try {
                  Thread.sleep(1000L);
               } catch (Exception e) {
               }
            }
            break;
         case 3:
            // An icon reply updates the page named by the referrer and returns early. Without a
            // requestType the bytes are applied to the screen offsets style.
            if (msg.requestType != null) {
               Widget pageData = findPage(msg.referrer);
               if ((pageData != null)
                       && (msg.requestType.equals(pageData.iconUrl))) {
                  pageData.iconData = msg.encodedBody;
                  if (!UJC.scalingPending
                          && (pageData.pageId.equals(currentPage.pageId)))
                     UJC.controller.canvas.repaint();
                  if (!msg.noCache) {
                     UJC.controller.saveMenuRecord(pageData.iconUrl,
                             msg.encodedBody, true);
                  }
                  return;
               }
               break;
            }
            UJC.screenOffsets.applyBinaryAttribute(msg.encodedBody, (byte) 3);
            break;
         case 4:
            UJC.imageScaler.applyResource(msg.encodedBody, (byte) 4);
            break;
         case 5:
         case 18:
         case 20:
            if (UJC.margins != null) {
               UJC.margins.applyBinaryAttribute(msg.encodedBody, match);
               break;
            }
            UJC.screenOffsets.applyBinaryAttribute(msg.encodedBody, match);
            break;
         case 6:
            UJC.imageScaler.applyResource(msg.encodedBody, match);
            break;
         case 8:
            if (UJC.margins != null)
               UJC.margins.applyBinaryAttribute(msg.encodedBody, (byte) 8);
            else
               UJC.bounds.applyBinaryAttribute(msg.encodedBody, (byte) 8);
            if (UJC.screenOffsets != null)
               UJC.screenOffsets.applyBinaryAttribute(msg.encodedBody,
                       (byte) 8);
            break;
         case 16:
            UJC.imageScaler.applyResource(msg.encodedBody, (byte) 16);
            break;
         default:
            break;
         }

         // Replies are kept under their url unless marked no-cache or already consumed by case 0.
         if (persist && !msg.noCache)
            UJC.controller.saveMenuRecord(msg.url, msg.encodedBody, true);
      }

      // The last outstanding counted reply shows the whole page. Other replies only repaint.
      if (this.outstandingCount == 0 && !msg.cancelled) {
         if (msg.counted) {
            UJC.controller.showPage(currentPage, true);
         } else
            UJC.controller.canvas.repaint();
      }
   }

   /**
    * Components whose image or payload holds msg.url as a String receive the reply bytes, or
    * are cleared when cleanRequest is set. Only the first match saves the bytes to the store.
    */
   private void updateComponents(Widget pageData, RequestMessage msg,
           boolean cleanRequest, boolean full) {
      boolean reg = false;
      if ((msg != null) && (msg.url != null)) {
         Vector tmpChildren = collectComponents(pageData);
         int size = tmpChildren.size();
         Object tmp = null;
         FormField cmp = null;
         for (int i = 0; i < size; i++) {
            tmp = tmpChildren.elementAt(i);
            cmp = (FormField) tmp;
            tmp = null;

            if ((cmp.image != null)
                    && (cmp.image.value instanceof String)) {
               String requestId = (String) cmp.image.value;
               if (msg.url.equals(requestId)) {
                  if (cleanRequest)
                     cmp.image = null;
                  else {
                     cmp.image.value = msg.encodedBody;
                     updateBinding(cmp.image, msg, reg, full);
                  }
                  reg = true;
               }
               requestId = null;
            }

            if (cmp.payload instanceof String) {
               String requestId = (String) cmp.payload;
               if (msg.url.equals(requestId)) {
                  if (cleanRequest)
                     cmp.payload = null;
                  else {
                     cmp.payload = msg.encodedBody;
                     Pair pair = new Pair();
                     pair.value = cmp.payload;
                     updateBinding(pair, msg, reg, full);
                  }
                  reg = true;
               }
               requestId = null;
            }
            cmp = null;
         }
         tmp = null;
      }
   }

   private void updateBinding(Pair pair, RequestMessage msg, boolean reg,
           boolean full) {
      if (!reg && !msg.noCache) {
         UJC.controller.saveMenuRecord(msg.url, msg.encodedBody, true);
      }
      if (full) {
         UJC.controller.canvas.updateItemText(msg.url, (byte[]) pair.value);
         UJC.controller.canvas.repaint();
         UJC.controller.canvas.clampScroll();
      }
   }

   /**
    * Exceptions and OutOfMemoryError are swallowed so a failed reply cannot stop the caller.
    */
   public void handleFailure(RequestMessage msg) {
      try {
         if (msg.requestType != null)
            updateComponents(currentPage, msg, true, false);

         msg.body = null;
         notifyPages(msg, stackPages);
         notifyPages(msg, historyPages);
      } catch (Exception e) {
      } catch (OutOfMemoryError err) {
         System.gc();
      }
   }

   public void refreshCurrentPage() {
      UJC.controller.showPage(currentPage, true);
   }

   /**
    * Clears are applied before page reset and record deletion. A clearResponses value also
    * empties the in-memory page bodies and all variables.
    */
   public void applyPayload(Object item, RequestMessage msg) {
      if (item instanceof ItemData) {
         ItemData data = (ItemData) item;
         applyCacheClear(data.properties, 1, msg);
         applyCacheClear(data.attributes, 2, msg);
         if (data.disposed)
            UJC.controller.resetPage();
         if (data.clearImages != null)
            UJC.controller.deleteRecords(data.clearImages, true);
         if (data.clearResponses != null) {
            UJC.controller.deleteRecords(data.clearResponses, false);
            pageKeys.removeAllElements();
            pageBodies.removeAllElements();
            removeVariables((String[]) null);
         }
      } else if (item instanceof ElementInfo) {
         ElementInfo data = (ElementInfo) item;
         applyCacheClear(data.properties, 1, msg);
         applyCacheClear(data.attributes, 2, msg);

         if (data.resetPage)
            UJC.controller.resetPage();
         if (data.clearImages != null)
            UJC.controller.deleteRecords(data.clearImages, true);
         if (data.clearStyle)
            UJC.margins = null;
      }
   }

   /**
    * Gives style to stack pages lacking a theme, newest first, up to and including the first
    * expanded one. History is only visited when no stack page is expanded, from the active page up
    * to the next expanded page.
    */
   private void attachListener(WidgetStyle style) {
      Widget pageData = null;
      Object tmp = null;
      int i = stackPages.size() - 1;
      for (; i >= 0; i--) {
         tmp = stackPages.elementAt(i);
         pageData = (Widget) tmp;
         tmp = null;
         if (pageData != null) {
            if (pageData.theme == null)
               pageData.theme = style;
         }

         if (pageData.expanded)
            return;

         pageData = null;
      }

      int size = historyPages.size();
      int index = -1;
      int j = 0;
      if (activePageName != null) {
         for (j = 0; j < size; j++) {
            tmp = historyPages.elementAt(j);
            pageData = (Widget) tmp;
            if (pageData.pageId.equals(activePageName))
               index = j;
            tmp = null;
            pageData = null;
         }
         j = 0;
      }

      if (index >= 0) {
         for (j = index; j < size; j++) {
            tmp = historyPages.elementAt(j);
            pageData = (Widget) tmp;
            tmp = null;
            if (pageData != null) {
               if (pageData.expanded && j != index) {
                  pageData = null;
                  break;
               }

               if (pageData.theme == null)
                  pageData.theme = style;
            }

            pageData = null;
         }
      }
   }

   public void notifyPages(RequestMessage msg, Vector history) {
      if (history != null) {
         int size = history.size();
         Object tmp = null;
         Widget pageData = null;
         for (int i = 0; i < size; i++) {
            tmp = history.elementAt(i);
            pageData = (Widget) tmp;

            if ((pageData != null) && (pageData.pageId.equals(msg.referrer)))
               updateComponents(pageData, msg, false, false);

            tmp = null;
            pageData = null;
         }
      }
   }

   /**
    * null drops every variable. A list that becomes empty is set back to null.
    */
   public void removeVariables(String names[]) {
      if (variables != null) {
         if (names == null) {
            variables = null;
            return;
         }

         for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < variables.size(); j++) {
               Attributes attr = (Attributes) variables.elementAt(j);
               if (names[i].equals(attr.name)) {
                  variables.removeElementAt(j);
                  break;
               }
            }
         }

         if (variables.size() == 0)
            variables = null;
      }
   }

   /**
    * Receive errors are ignored, but the controller is still initialized, or the pending message
    * shown.
    */
   public void receiveMessage(MessageConnection connection) {
      String text = null;
      try {
         Message message = connection.receive();
         if (message instanceof TextMessage) {
            text = ((TextMessage) message).getPayloadText();
         } else if (message instanceof BinaryMessage) {
            text = new String(((BinaryMessage) message).getPayloadData());
         }
      } catch (Exception e) {
      } finally {
         if (text != null && text.length() > 0)
            parseIncomingMessage(text);
         if (currentPage == null) {
            UJC.controller.initialize();
         } else if (UJC.controller.pendingArgs != null) {
            UJC.controller.canvas.showMessage(UJC.controller.pendingArgs);
         }
      }
   }

   /**
    * Splits into exactly four fields. The last field keeps the rest of the text, including '|'.
    * For "a|b\|c|d|e|f" the fields are "a", "b|c", "d" and "e|f". Missing fields stay empty and a
    * trailing lone backslash is dropped.
    */
   private void parseIncomingMessage(String text) {
      if (text != null && text.length() > 0) {
         String fields[] = {"", "", "", ""};
         int pos = 0;
         // fields are separated by '|'; a backslash escapes the next character
         for (int f = 0; f < fields.length; f++) {
            StringBuffer buffer = new StringBuffer();
            for (; pos < text.length(); pos++) {
               char ch = text.charAt(pos);
               if (ch != '\\') {
                  if (ch == '|' && f != fields.length - 1) {
                     pos++;
                     break;
                  }
                  buffer.append(ch);
               } else {
                  pos++;
                  if (pos < text.length())
                     buffer.append(text.charAt(pos));
               }
            }
            fields[f] = buffer.toString();
         }

         // Only one message is pending at a time. Any others, and any arriving while scaling, are
         // queued.
         if (UJC.controller.pendingArgs == null && !UJC.scalingPending) {
            UJC.controller.pendingArgs = fields;
         } else {
            if (UJC.controller.pendingRequests == null)
               UJC.controller.pendingRequests = new Vector();
            UJC.controller.pendingRequests.addElement(fields);
         }
      }
   }

   /**
    * Works only in screen mode 1. Each tag is "keyCode|label". The label is matched against
    * actions first, then against button children by id. A malformed tag is skipped.
    */
   public boolean handleKey(int mode) {
      if (currentPage != null
              && UJC.controller.canvas.screenMode == 1) {
         String shortCuts = null;
         String tags[] = currentPage.tags;
         Vector source = null;
         ElementInfo attr = null;
         FormField cmp = null;
         Object target = null;
         String values[] = null;

         if (tags != null && tags.length > 0) {
            for (int i = 0; i < tags.length; i++) {
               shortCuts = tags[i];
               values = AppController.split(shortCuts, '|');
               try {
                  int keyCode = Integer.parseInt(values[0]);
                  if (UJC.controller.canvas.matchesKeyPair(keyCode, mode)) {
                     String tmpLabel = values[1];
                     source = currentPage.actions;
                     if (source != null && source.size() > 0) {
                        for (int j = 0; j < source.size(); j++) {
                           target = source.elementAt(j);
                           attr = (ElementInfo) target;
                           if (attr.label.equals(tmpLabel)) {
                              UJC.controller.handleCommand(tmpLabel, false);
                              UJC.controller.canvas.repaint();
                              return true;
                           }
                        }
                     }

                     int l = currentPage.children.size();
                     if (l > 0) {
                        for (int j = 0; j < l; j++) {
                           target = currentPage.children.elementAt(j);
                           cmp = (FormField) target;
                           if (cmp.kind.equals("button")
                                   && cmp.id.equals(tmpLabel)) {
                              // As a press of the button: a link it does not handle opens its page.
                              if (!UJC.controller.handleItem(cmp.link))
                                 openPage(cmp.id, cmp.label, false, true);
                              UJC.controller.canvas.repaint();
                              return true;
                           }
                        }
                     }
                  }
               } catch (Exception e) {

               }
            }
         }
      }
      return false;
   }

   /**
    * Method "not" makes dispatchResult show a cancellable progress view.
    */
   public void submitAction(String requestName) {
      McapRequest req = new McapRequest();
      req.method = "not";
      req.name = requestName;
      req.uniqueId = currentPageName;
      req.sessionId = baseUrl;
      dispatchResult(req, true);
   }

   /**
    * "oncache" pages schedule with retry when the last page came from history or from a cached
    * response. Both flags are reset so they apply to one page only.
    */
   public void openCachedPage(Widget pageData) {
      if ((pageData != null) && (pageData.refreshTask != null)) {
         boolean retry = false;
         if ("oncache".equals(pageData.refreshTask.tag))
            if (cacheHit || responseHandled)
               retry = true;
         currentLoader = new RefreshTask(pageData.refreshTask.screenId);
         currentLoader.delay = pageData.refreshTask.delay;

         if (pageData.refreshTask.path != null) {
            currentLoader.path = pageData.refreshTask.path;
         } else {
            currentLoader.replace = pageData.refreshTask.replace;
            currentLoader.route = pageData.refreshTask.route;
            currentLoader.tag = pageData.refreshTask.tag;
         }

         currentLoader.schedule(retry);

         cacheHit = false;
         responseHandled = false;
      }
   }

   /**
    * Also cancels the queued request named by the loader's route.
    */
   public void releaseLoader() {
      if (currentLoader != null) {
         currentLoader.cancel();
         if (currentLoader.route != null)
            contentStore.cancelRequest(currentLoader.route.name);
         currentLoader = null;
      }
   }

   public void openAndRefresh(String itemLabel) {
      UJC.controller.openLink(itemLabel, null);
      refreshCurrentPage();
   }

   /**
    * The request for item.title is sent first. MessageConnection.send blocks, so the SMS is
    * sent on its own thread, and any Throwable shows the "can't send" message. The connection is
    * always closed.
    */
   public void sendSms(final String dstPort,
           final String msgText, final String prompt,
           final ElementInfo item, final boolean allowRetry) {
      progressView.show(UJC.controller.getMessage("msg.sendSMS"), null,
              (byte)-1, null, true, null);

      Object reqItem = item.title;
      sendRequest(reqItem, (String)null, currentPage.pageId, true);
      reqItem = null;

      new Thread() {
         public void run() {
            String url = null;
            boolean error = false;
            url = "sms://" + dstPort;

            MessageConnection msgCon = null;
            Message msg = null;

            try {
               msgCon = (MessageConnection) Connector.open(url);
               msg = msgCon.newMessage(MessageConnection.TEXT_MESSAGE);
               ((TextMessage)msg).setPayloadText(msgText.trim());
               msg.setAddress(url);
               msgCon.send(msg);
               if (item != null && item.source != null) {
                  openPage(prompt, item.label, false, allowRetry);
               } else {
                  UJC.controller.showPage(currentPage, true);
               }
               url = null;
            } catch (Throwable ex) {
               error = true;
            } finally {
               if (error) {
                  UJC.controller.showMessage(UJC.controller
                          .getMessage("msg.CantSMS"),
                          1, false);
               }
               if(msgCon != null) {
                  try {
                     msgCon.close();
                  } catch (Exception ex1) {}
                  msgCon = null;
               }
            }
         }
      }.start();
   }
}
