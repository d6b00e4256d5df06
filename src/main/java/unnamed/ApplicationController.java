/*
 * Runs the client side of a server-driven page browser: it encodes McapRequest objects with
 * MessageEncoder, hands them to requestDispatcher, and decodes replies with WbxmlParser into
 * ItemData. Full page replies come back through onHttpResult, and resource replies such as images,
 * banners and style parts come through dispatchPayload. Both paths end in applyResponse or
 * component updates, which keep three page lists in step: stackPages for the latest reply,
 * historyPages for cached pages kept from earlier replies, and the parallel pageKeys/pageBodies
 * vectors of cached reply bodies. outstandingCount counts counted sub-requests still in flight,
 * and the page is shown once it is back to zero. initCollections has to run before any request or
 * reply is handled, since it creates the vectors, the encoder and the decoder.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class ApplicationController {

   /**
    * Taken from each reply that carries one (applyResponse) and copied into every outgoing
    * request.
    */
   public String sessionId;

   /**
    * Unique id reported by the server. It is persisted through updateRecord slot 4 and sent as
    * uniqueId on each request.
    */
   public String currentPageName;

   /**
    * pageId of the first cached stack page moved into history by registerPages. It is reset before
    * every full registration, and findPage and attachStyle use it to find where the latest page
    * group starts in historyPages.
    */
   private String activePageName;

   /**
    * Cached pages kept from earlier replies, oldest first. findPage searches it from the end, and
    * applyCacheClear and resetCaches trim it.
    */
   private Vector historyPages;

   /**
    * Page ids whose reply body is held in pageBodies at the same index.
    */
   private Vector pageKeys;

   private Vector pageBodies;

   /**
    * Attributes stored by saveState and storeVariables. It is null rather than empty when nothing
    * is held, because removeVariables nulls it once its last entry is gone.
    */
   public Vector variables;

   /**
    * Counted sub-requests not yet answered. processPending and sendRequest add to it, and
    * dispatchPayload and applyResponse take replies off. showPage runs only when it reaches zero.
    */
   public int outstandingCount;

   /**
    * Key/value parameters merged from page attributes and link extras. lookupValue uses them as
    * its last source, and a later merge overwrites an equal key.
    */
   private Hashtable extraParams;

   /**
    * Non-cached pages of the latest full reply, in reply order. findPage searches it newest first,
    * before history.
    */
   private Vector stackPages;

   private WbxmlParser decoder;

   private MessageEncoder encoder;

   private RefreshTask pageLoader;

   /**
    * Outgoing channel: onEvent takes one message and onItemsChanged takes a batch of messages.
    */
   public Callback requestDispatcher;

   /**
    * Page on screen. Most methods read its children, actions or pageId without a null check, so it
    * must be set before navigation or key handling.
    */
   public Widget currentPage;

   /**
    * Set by findPage when a page is found in historyPages. scheduleRefresh reads and resets it.
    */
   public boolean cacheHit;

   /**
    * Set when decodeCachedResponse answered from cache and cleared before a network send.
    * scheduleRefresh reads it for "oncache" refreshes.
    */
   public boolean responseHandled;

   public LoadingIndicator progressView;

   public RequestWorker requestWorker;

   /**
    * Page id that resolveEntry could not find. The next decodeCachedResponse looks it up in
    * pageKeys and clears it on a hit.
    */
   private String pendingKey;

   /**
    * Request name kept by retryWithTarget. It is shown as the progress image name during back
    * navigation, and registerPages matches it against page ids to choose the page that becomes
    * current.
    */
   private String pendingCommand;

   private final String notToken = "not";

   /**
    * True while a retry or back navigation is under way. It changes the progress display and is
    * cleared by a "2" reply or error.
    */
   public boolean backPending = false;

   /**
    * RefreshTask scheduled for the current page. retryWithTarget does nothing without it, and
    * applyResponse and dispatchResult drop it when a page changes.
    */
   private RefreshTask currentLoader = null;

   /**
    * When not -1, copied into encoded requests and appended to the cache key.
    */
   public int requestId = -1;

   /**
    * Creates the worker, loader, dispatcher and progress view. Vectors, encoder and decoder come
    * later from initCollections.
    */
   public ApplicationController() {
      if (requestWorker == null)
         requestWorker = new RequestWorker();

      if (pageLoader == null)
         pageLoader = new RefreshTask();

      requestDispatcher = new ScreenBridge();

      if (progressView == null)
         progressView = new LoadingIndicator();
   }

   /**
    * Must run before any request is built or reply parsed, since encoder, decoder and all page
    * lists start out null.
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
    * Shows progress, applies the stored banner if any, then either decodes a cached start reply or
    * sends a new start request. firstTime only changes the name of a network request.
    */
   public void startApplication(boolean firstTime) {
      progressView.show(UJC.controller.defaultProgressLabel, null, (byte)-1,
              null, false, null);

      byte bannerData[] = null;
      // The stored banner is an array of byte arrays: [0] resource bytes applied as type 2, [1] a
      // two-byte font style, then an optional decimal back colour at [2] and an optional decimal
      // font size at [3].
      byte props[][] = (byte[][]) UJC.controller.loadBanner(true, true);
      if (props != null) {
         bannerData = props[0];
         if (bannerData != null)
            UJC.resources.applyResource(bannerData, (byte) 2);
         bannerData = props[1];
         // bannerData[0] and [1] are read directly, so a stored banner must always carry at least
         // two bytes in its second entry.
         UJC.resources.setFontFromStyle(bannerData[0], bannerData[1]);
         if (props.length >= 3) {
            bannerData = props[2];
            UJC.resources.backColor = Integer
                    .parseInt(new String(bannerData));
         }
         if (props.length == 4) {
            bannerData = props[3];
            UJC.resources.fontSize = Integer
                    .parseInt(new String(bannerData));
         }
         // Shown again with the focused flag set once the banner has been applied.
         progressView.show(UJC.controller.defaultProgressLabel, null, (byte)-1,
                 null, true, null);
      }

      McapRequest req = new McapRequest();
      RequestMessage msg = new RequestMessage();

      String requestName = "StartAppln_Req";
      msg.requestType = requestName;
      // The cache is checked under the plain name "StartAppln_Req" before any suffix is added.
      // onHttpResult stores "StartAppln_ReqPage" replies under the plain name too, so both forms
      // hit the same cache entry.
      if (!decodeCachedResponse(msg) && req != null) {
         // Later starts ask for "StartAppln_ReqPage" instead of the plain start request.
         if (!firstTime)
            msg.requestType += "Page";
         applyRequestHeaders(req);
         if (UJC.iniVersion != null)
            req.iniVersion = UJC.iniVersion;
         req.name = msg.requestType;
         req.uniqueId = currentPageName;

         try {
            msg.body = encoder.encode(req);
            req = null;
         } catch (OutOfMemoryError err) {
            System.gc();
            UJC.controller.showErrorCode(5, null);

            return;
         }

         requestDispatcher.onEvent(msg);
      }

      req = null;
      msg = null;
   }

   /**
    * Fills a full device description (platform, screen size, language, heap, device flags, touch
    * support) and the client version into the request.
    */
   private void applyRequestHeaders(McapRequest req) {
      ElementInfo reqInfo = new ElementInfo();
      reqInfo.deviceModel = UJC.platform;
      reqInfo.screenWidth = BrowserCanvas.screenWidth;
      reqInfo.screenHeight = BrowserCanvas.screenHeight;
      reqInfo.language = AppController.currentLanguage;
      reqInfo.heapSize = AppController.memoryKb;
      reqInfo = addDeviceFlags(reqInfo);
      reqInfo.touch = UJC.pointerEvents;
      req.deviceInfo = reqInfo;
      req.version = UJC.version;
      // The build number text after its first 'B' is appended to the version, e.g. version "1.2"
      // and build "B17" give "1.2.17". With no 'B', indexOf gives -1 and the whole build string is
      // appended.
      if (UJC.buildNumber != null) {
         req.version = req.version + '.'
                 + UJC.buildNumber.substring(UJC.buildNumber.indexOf('B') + 1);
      }
   }

   /**
    * Finds what a link or label points to and dispatches it. The result is a page (shown), a
    * request (sent), or nothing, in which case nothing happens.
    */
   public void openPage(String pageName, String nextLabel,
           boolean useCacheFirst, boolean allowRetry) {
      // Without resource entries, the current page's attributes and the extras of the link whose
      // id is pageName are merged into extraParams so later parameter lookups can use them.
      if ((UJC.resources == null)
              || (UJC.resources.entries == null)) {
         mergeExtraParams(currentPage.attributes);
         if (pageName != null) {
            Hashtable table = findPageParams(pageName);
            mergeExtraParams(table);
         }
      }

      // A label's extras, from resource entries or page actions, are merged in every case.
      if (nextLabel != null) {
         Hashtable table = findNamedParams(nextLabel);
         mergeExtraParams(table);
      }

      Object target = null;
      // allowRetry goes straight to resolvePage, which tries children by id and then actions by
      // label.
      if (allowRetry) {
         target = resolvePage(pageName, nextLabel);
      } else {
         // Otherwise the label is tried first in the resource entries when present, else in
         // resource extras when useCacheFirst is set, else in the page actions. resolvePage is the
         // fallback when that finds nothing.
         if (nextLabel != null) {
            Vector source = currentPage.actions;
            if (UJC.resources.entries != null) {
               source = UJC.resources.entries;
            } else if (useCacheFirst) {
               source = UJC.resources.extras;
            }

            target = findPageEntry(source, nextLabel);
         }

         if (target == null)
            target = resolvePage(pageName, nextLabel);
      }

      // A running refresh loader is cancelled before navigating, so it cannot fire against the new
      // page.
      if (target != null) {
         if (currentLoader != null)
            releaseLoader();
         dispatchResult(target, true);
      }

   }

   /**
    * Encodes content (an McapRequest, or a String used as the request name) with the current
    * session and page name. The message is returned, and it is only dispatched in asyncMode.
    */
   public RequestMessage sendRequest(Object content, String cacheKey,
           String pageName, boolean asyncMode) {
      McapRequest req = null;
      RequestMessage msg = null;
      if (content != null) {
         // An async send cancels any refresh loader first.
         if (asyncMode)
            releaseLoader();

         byte data[] = null;
         if (content instanceof McapRequest) {
            req = (McapRequest) content;
            // An ajax request gets full device headers while the start reply is still pending.
            if ("ajax".equals(req.method)
                    && UJC.controller.startPending) {
               applyRequestHeaders(req);
            }
         } else {
            req = new McapRequest();
            req.name = (String) content;
         }

         req.sessionId = sessionId;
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
            // Every message built here is counted; dispatchPayload takes one off outstandingCount
            // when its reply arrives.
            msg.counted = true;
            // The page id that asked; applyResponse drops ajax replies whose referrer is no longer
            // the current page.
            msg.referrer = pageName;
            if (asyncMode)
               requestDispatcher.onEvent(msg);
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
    * Re-issues a target while a refresh loader exists. A page id is looked up with findPage, and a
    * request has its parameters filled and its name kept in pendingCommand.
    */
   public void retryWithTarget(Object content, String requestName,
           boolean asyncMode) {
      if (currentLoader == null)
         return;

      mergeExtraParams(currentPage.attributes);
      if (content instanceof String) {
         String pageName = (String) content;
         // findPage returns null for an unknown id, and then nothing is dispatched.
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
         // backPending makes dispatchResult show a cancel title, and makes registerPages pick the
         // page named by pendingCommand.
         backPending = true;
         dispatchResult(content, asyncMode);
      }

      content = null;
   }

   /**
    * Three cases: a Widget is shown at once with its sub-requests, an McapRequest is encoded and
    * answered from cache or sent, and anything else is taken as raw request bytes.
    */
   private void dispatchResult(Object target, boolean asyncMode) {
      RequestMessage msg = new RequestMessage();
      if (target instanceof Widget) {
         // Showing a known page drops the refresh loader and deferred worker requests, then
         // gathers only component and icon requests, since no ItemData is passed.
         currentLoader = null;
         requestWorker.removeDeferred();

         Vector reqs = collectRequests(null, (Widget) target, false);
         UJC.controller.showPage((Widget) target, true);
         if ((reqs != null) && (!reqs.isEmpty()))
            requestDispatcher.onItemsChanged(reqs);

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
            reqProps.language = AppController.currentLanguage;
            req.deviceInfo = reqProps;
         }

         if (UJC.iniVersion != null)
            req.iniVersion = UJC.iniVersion;
         try {
            data = encoder.encode(req);
            msg.body = data;
            // The request id travels with the message and becomes part of its cache key.
            if (this.requestId != -1)
               msg.requestId = this.requestId;
         } catch (OutOfMemoryError err) {
            System.gc();
            UJC.controller.showErrorCode(5, null);
            return;
         }

         // Only async requests set up the progress view and restart outstandingCount at zero for
         // the new page.
         if (asyncMode) {
            // Focus, progress text and indicator each fall back from the current page theme
            // to the pending style, then to the default style.
            if (!req.visible) {
               if ((currentPage != null) && (currentPage.theme != null)
                       && (currentPage.theme.selectable))
                  req.focused = currentPage.theme.focused;
               else if ((UJC.pendingStyle != null) && (UJC.pendingStyle.selectable))
                  req.focused = UJC.pendingStyle.focused;
               else if (UJC.defaultStyle != null)
                  req.focused = UJC.defaultStyle.focused;
            }

            if (req.progressText == null) {
               if ((currentPage != null) && (currentPage.theme != null)
                       && (currentPage.theme.caption != null))
                  req.progressText = currentPage.theme.caption;
               else if ((UJC.pendingStyle != null)
                       && (UJC.pendingStyle.caption != null))
                  req.progressText = UJC.pendingStyle.caption;
               else if (UJC.defaultStyle != null)
                  req.progressText = UJC.defaultStyle.caption;
            }

            if (req.indicator == null) {
               if ((currentPage != null)
                       && (currentPage.theme != null)
                       && (currentPage.theme.inheritedStyle != null))
                  req.indicator = currentPage.theme.inheritedStyle;
               else if ((UJC.pendingStyle != null)
                       && (UJC.pendingStyle.inheritedStyle != null))
                  req.indicator = UJC.pendingStyle.inheritedStyle;
               else if (UJC.defaultStyle != null)
                  req.indicator = UJC.defaultStyle.inheritedStyle;
            }

            // A progress indicator from the request or a style supplies label, kind, value text
            // and type to the progress view.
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
               // Without an indicator a plain progress view is shown. "not" requests from
               // submitAction and back navigation get a cancel title, style 1 and an "ok" label,
               // and back navigation also shows pendingCommand as the image name.
               String title = null;
               String imgName = null;
               int style = -1;
               boolean focused = req.focused;
               String okLabel = null;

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
            // The request name is the cache key that decodeCachedResponse tries below.
            msg.requestType = req.name;

            this.outstandingCount = 0;
         }

         // A cached reply is applied without a network trip. Otherwise responseHandled is cleared
         // and the message is sent; a sync send is tagged "2" and counted, which onHttpResult
         // treats as back navigation while progress shows.
         if (!decodeCachedResponse(msg)) {
            responseHandled = false;
            if (!asyncMode) {
               msg.pageName = "2";
               msg.counted = true;
            }
            requestDispatcher.onEvent(msg);
         }

         target = null;
         req = null;
         reqProps = null;
         data = null;
      } else {
         // Raw bytes are sent with an empty progress view and outstandingCount restarts at zero.
         progressView.show(null, null, (byte) -1, null, false, null);
         msg.body = (byte[]) target;
         this.outstandingCount = 0;
         requestDispatcher.onEvent(msg);
         msg = null;

         target = null;
      }
   }

   /**
    * Looks up a stored reply for the message and applies it as a non-ajax, non-full reply. It
    * returns true only when a reply was parsed and applied.
    */
   private boolean decodeCachedResponse(RequestMessage msg) {
      if (msg.pageName != null) {
         // These two kinds must always go to the network and are never served from cache.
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

      // The persistent store is tried first under the request name.
      rsBytes = UJC.controller.loadContent(reqName, false);
      if (rsBytes == null) {
         // The in-memory fallback is keyed by pendingKey, the page id resolveEntry missed, not by
         // the request name. pendingKey is cleared only when its body is found.
         int pos = -1;
         for (int i = 0; i < pageKeys.size(); i++) {
            if (((String) pageKeys.elementAt(i)).equals(pendingKey)) {
               pos = i;
               break;
            }
         }

         if (pos != -1) {
            rsBytes = (byte[]) pageBodies.elementAt(pos);
            pendingKey = null;
         }
      }

      if (rsBytes != null) {
         ItemData data = null;
         boolean applied = false;
         try {
            decoder.reset();
            // The pending style is handed to stacked pages that lack a theme and then
            // cleared before parsing.
            if ((UJC.defaultStyle == null) && (UJC.currentStyle != null))
               UJC.defaultStyle = UJC.currentStyle.copy();
            if (UJC.pendingStyle != null) {
               attachStyle(UJC.pendingStyle);
               UJC.pendingStyle = null;
            }

            // The parser is reset and the styles are prepared before each parse, in the same order
            // onHttpResult uses.
            data = decoder.parse(rsBytes);
         } catch (OutOfMemoryError err) {
            // On out of memory the pending style is dropped and data stays null, so the finally
            // block applies nothing and false is returned.
            if (UJC.pendingStyle != null)
               UJC.pendingStyle = null;
            rsBytes = null;
            System.gc();
            data = null;
         } catch (Exception e) {
            applied = false;
            return false;
         } finally {
            // full is passed as false, so cache and payload clears in a stored reply are not
            // applied again.
            if (data != null) {
               responseHandled = true;
               // A start reply taken from cache sets startPending, so requests keep carrying full
               // device headers until a network reply clears the flag in onHttpResult.
               if ("StartAppln_Req".equals(msg.requestType))
                  UJC.controller.startPending = true;
               applyResponse(msg, data, false, false);
               applied = true;
               rsBytes = null;
               data = null;
               System.gc();
            }
         }

         return applied;
      }

      return false;
   }

   /**
    * Copies every entry of table into extraParams, creating it on first use; later values win for
    * equal keys. A null table is ignored.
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
         Object value = null;
         while (keys.hasMoreElements()) {
            key = (Byte) keys.nextElement();
            value = table.get(key);

            if (key.byteValue() == 2) {
               if ((msg == null) || (!msg.cancelled)) {
                  if (type == 1) {
                     if (value instanceof Byte) {
                        removeVariables(null);
                        UJC.controller.deleteMenuItems(null);
                     } else {
                        removeVariables((String[]) value);
                        UJC.controller.deleteMenuItems((String[]) value);
                     }
                  } else if (type == 3) {
                     UJC.controller.deleteRecordStore("PBAR_BANNER_RMS");
                  }
               }
            } else if ((msg == null) || (!msg.cancelled)) {
               if (type == 1) {
                  if (value instanceof Byte) {
                     removeVariables(null);
                  } else {
                     removeVariables((String[]) value);
                  }
               } else if (type == 2) {
                  if (value instanceof Byte) {
                     historyPages.removeAllElements();
                  } else {
                     String str[] = (String[]) value;
                     for (int i = 0; i < str.length; i++) {
                        for (int j = 0; j < historyPages.size(); j++) {
                           Widget pageData = (Widget) historyPages.elementAt(j);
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
            value = null;
            System.gc();
         }
      }
   }

   /**
    * Walks the current page's top-level children and uses resolveElement to find the element whose
    * id is pageName. It stops at the first match and returns that element's link extras, or null
    * when the element has no link or nothing matches.
    */
   private Hashtable findPageParams(String pageName) {
      Hashtable table = null;
      FormField child = null;
      FormField resolved = null;
      for (int i = 0; i < currentPage.children.size(); i++) {
         child = (FormField) currentPage.children.elementAt(i);
         resolved = UJC.controller.resolveElement(child, pageName);
         if ((resolved != null) && (pageName.equals(resolved.id))) {
            if (resolved.link != null) {
               table = resolved.link.extras;
            }
            break;
         }
         child = null;
         resolved = null;
      }

      return table;
   }

   /**
    * Returns the extras of the first entry whose label equals nextPage, trying resource entries
    * before the current page's actions. A label match with null extras still ends the search.
    */
   private Hashtable findNamedParams(String nextPage) {
      int i = 0;
      ElementInfo reqProps = null;
      if ((UJC.resources != null)
              && (UJC.resources.entries != null)) {
         for (i = 0; i < UJC.resources.entries.size(); i++) {
            reqProps = (ElementInfo) UJC.resources.entries.elementAt(i);
            if ((reqProps.label != null)
                    && (reqProps.label.equals(nextPage))) {
               return reqProps.extras;
            }
         }
      }

      if (currentPage.actions != null) {
         for (i = 0; i < currentPage.actions.size(); i++) {
            reqProps = (ElementInfo) currentPage.actions.elementAt(i);
            if ((reqProps.label != null)
                    && (reqProps.label.equals(nextPage))) {
               return reqProps.extras;
            }
         }
      }

      return null;
   }

   /**
    * Builds a bit mask: 2 when exitOnBack or startPending is set, 4 when the platform string
    * contains the token named in the code. Both give 6, and a zero mask adds no code.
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
    * Reads KEY=value lines, sets the matching global for each key found, and persists it with
    * updateRecord under its slot number. It returns true when SERVER_URL or SOCKET_SERVER_URL was
    * present.
    */
   public boolean applyServerConfig(byte data[]) {
      // Reset first, so a null or empty payload returns false.
      UJC.serverConfigured = false;

      if ((data != null) && (data.length > 0)) {
         String msg = new String(data);

         // IMAGE_URL is only read when SERVER_URL is present.
         String value = extractConfigValue("SERVER_URL", msg);
         if (value != null) {
            UJC.serverUrl = value;
            UJC.controller.updateRecord(UJC.serverUrl, 7);
            String subValue = extractConfigValue("IMAGE_URL", msg);
            if (subValue != null) {
               UJC.imageUrl = subValue;
               UJC.controller.updateRecord(UJC.imageUrl, 8);
            }
            subValue = null;
            UJC.serverConfigured = true;
         }

         // The socket image, host and service proxy keys are only read when SOCKET_SERVER_URL is
         // present.
         value = extractConfigValue("SOCKET_SERVER_URL", msg);
         if (value != null) {
            HttpTransport.socketServerUrl = value;
            UJC.controller.updateRecord(HttpTransport.socketServerUrl, 9);
            String subValue = extractConfigValue("SOCKET_IMAGE_URL", msg);
            if (subValue != null) {
               HttpTransport.socketImageUrl = subValue;
               UJC.controller.updateRecord(HttpTransport.socketImageUrl, 10);
            }

            subValue = extractConfigValue("SOCKET_HOST_URL", msg);
            if (subValue != null) {
               HttpTransport.host = subValue;
               UJC.controller.updateRecord(HttpTransport.host, 11);
            }

            subValue = extractConfigValue("SERVICE_PROXY_URL", msg);
            if (subValue != null) {
               UJC.serviceProxyUrl = subValue;
               UJC.controller.updateRecord(UJC.serviceProxyUrl, 12);
            }

            UJC.serverConfigured = true;
            value = null;
            subValue = null;
         }

         value = extractConfigValue("APN", msg);
         if (value != null) {
            UJC.apn = value;
            UJC.controller.updateRecord(UJC.apn, 14);
         }
         value = null;

         value = extractConfigValue("GROUP", msg);
         if (value != null) {
            UJC.groupId = value;
            UJC.controller.updateRecord(UJC.groupId, 16);
         }

         // A changed INI_VERSION drops queued requests, clears all cached pages, bodies, variables
         // and stored records, and re-initialises the controller. An equal or missing version
         // changes nothing.
         value = extractConfigValue("INI_VERSION", msg);
         if ((value != null)
                 && (!value.equals(UJC.iniVersion))) {
            UJC.iniVersion = value;
            UJC.controller.updateRecord(UJC.iniVersion, 15);
            requestWorker.dropRequests(true);
            resetCaches();
            UJC.controller.initialize();
         }
      }
      return UJC.serverConfigured;
   }

   /**
    * Empties every cache this class and the controller keep: variables, menu items, page history,
    * in-memory bodies, and both record groups, images (true) and responses (false).
    */
   private void resetCaches() {
      removeVariables(null);
      UJC.controller.deleteMenuItems(null);
      historyPages.removeAllElements();
      pageKeys.removeAllElements();
      pageBodies.removeAllElements();
      UJC.controller.deleteRecords(null, true);
      UJC.controller.deleteRecords(null, false);
   }

   /**
    * Returns the trimmed text after the first '=' on the line that starts with token, or null when
    * the token is missing or the value is blank. E.g. in "GROUP= g7 \nAPN=net", "APN" is found at
    * 11, the line is "APN=net", and the result is "net".
    */
   private String extractConfigValue(String token, String msg) {
      String value = null;
      int pos = msg.indexOf(token);
      if (pos != -1) {
         // A token that is not at the very start must follow a newline, so "SERVER_URL" never
         // matches inside "SOCKET_SERVER_URL".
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
    * Replies to cancelled messages are ignored. While the progress view shows, a "2" reply only ends the
    * back navigation.
    */
   public void onHttpResult(RequestMessage msg, int status, String data) {
      if (msg != null) {
         if (msg.cancelled)
            return;

         if (UJC.progressShown) {
            if ("2".equals(msg.pageName)) {
               backPending = false;
               return;
            }
         }

         ItemData item = null;
         int code = 0;
         // Any network reply clears startPending, so later requests only send the headers their
         // flags ask for.
         UJC.controller.startPending = false;
         boolean ajaxMode = "ajax".equals(msg.pageName);
         // An ajax reply clears exitOnBack.
         if (ajaxMode && UJC.controller.exitOnBack)
            UJC.controller.exitOnBack = false;
         // A transport-level failure goes to reportError as a request error. A 200 with no encoded
         // body does nothing.
         if (status != HttpConnection.HTTP_OK) {
            reportError(ajaxMode, msg, status, data, true);
         } else if (msg.encodedBody != null) {
            try {
               // Styles are prepared only for full replies, because an ajax reply merges into the
               // page already on screen.
               if (!ajaxMode) {
                  if ((UJC.defaultStyle == null)
                          && (UJC.currentStyle != null)) {
                     UJC.defaultStyle = UJC.currentStyle.copy();
                  }
                  if (UJC.pendingStyle != null) {
                     attachStyle(UJC.pendingStyle);
                     UJC.pendingStyle = null;
                  }
               }

               item = decoder.parse(msg.encodedBody);
            } catch (OutOfMemoryError err) {
               if ((UJC.pendingStyle != null) && (!ajaxMode))
                  UJC.pendingStyle = null;
               System.gc();
               UJC.controller.showErrorCode(5, null);
               return;
            }

            if (item != null) {
               code = item.status;
               // A server status of 200 with no pages counts as a failure: the status becomes 0
               // and the "msg.unablToProc" message is reported.
               if ((code == HttpConnection.HTTP_OK)
                       && ((item.pages == null) || (item.pages
                               .size() == 0))) {

                  code = 0;
                  item.status = code;
                  item.errorMessage = UJC.controller
                  .getMessage("msg.unablToProc");
               }

               if (code != HttpConnection.HTTP_OK) {
                  reportError(ajaxMode, msg, code, item.errorMessage, false);
                  return;
               }

               // Replies marked saveAcrossSessions are stored under requestType plus requestId, or
               // under saveName when given. "StartAppln_ReqPage" is stored as "StartAppln_Req",
               // the key startApplication looks up.
               if ((item.saveAcrossSessions)
                       && (msg.requestType != null || item.saveName != null)
                       && (!ajaxMode)) {
                  String prompt = msg.requestType;
                  if (msg.requestId != -1)
                     prompt = prompt + msg.requestId;

                  if (item.saveName != null)
                     prompt = item.saveName;
                  if ("StartAppln_ReqPage".equals(prompt))
                     prompt = "StartAppln_Req";

                  UJC.controller.saveMenuRecord(prompt, msg.encodedBody,
                          false);
                  prompt = null;
               }

               // Network replies are applied with full set, so their cache and payload clears run.
               applyResponse(msg, item, ajaxMode, true);
            }

            item = null;
         }
      }
   }

   private void reportError(boolean ajaxMode, RequestMessage msg, int code,
           String data, boolean isReqError) {
      // && binds tighter than ||, so errors show for non-ajax, non-background requests, or for any
      // request while the progress view shows.
      if (!ajaxMode && !"1".equals(msg.pageName)
              || UJC.progressShown) {
         // A failed "2" (back navigation) request ends the back navigation and redraws the screen
         // with no error shown.
         if ("2".equals(msg.pageName)) {
            backPending = false;
            UJC.controller.refreshScreen(true);
            return;
         }

         // A transport failure on a message that was not cancelled hands the pending style to
         // pages that lack a theme before the error shows.
         if ((isReqError) && (!msg.cancelled) && (UJC.pendingStyle != null)) {
            attachStyle(UJC.pendingStyle);
            UJC.pendingStyle = null;
         }
         UJC.controller.showErrorCode(code, data);
      }
   }

   /**
    * Order matters. Labels and language come first, then the background counter, base URL and page
    * name, then cache clears, then alerts, which can end processing, then page registration or
    * merging, and finally sub-requests.
    */
   private void applyResponse(RequestMessage msg, ItemData item, boolean ajaxMode,
           boolean full) {
      // The refresh loader reference is dropped, not cancelled, because a reply has arrived.
      currentLoader = null;
      if (!ajaxMode)
         requestWorker.removeDeferred();
      // Language and labels are applied once per visible reply: the language is persisted under
      // slot 3 even when null, labels are reloaded, and visible is cleared.
      if (item.visible && !ajaxMode) {
         UJC.controller.updateRecord(item.language, 3);
         if (item.language != null) {
            // A language such as "ar|r" sets currentLanguage to "ar" and turns on right-to-left mode. A
            // language without '|' turns it off.
            int idx = item.language.indexOf('|');
            if (idx == -1) {
               AppController.currentLanguage = item.language;
               BrowserCanvas.rtlMode = false;
            } else {
               AppController.currentLanguage = item.language.substring(0, item.language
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
         this.sessionId = item.sessionId;
      // The unique id is only updated when it is non-blank and differs from the one held.
      if ((item.uniqueId != null) && (item.uniqueId.trim().length() > 0)
              && ((currentPageName == null) || (!currentPageName
                      .equals(item.uniqueId)))) {
         UJC.controller.updateRecord(item.uniqueId, 4);
         currentPageName = item.uniqueId;
      }

      // Cache and payload clears run only for network replies that carry any of the four clear
      // tables.
      if ((full)
              && (((item.attributes != null)
                      || (item.properties != null)
                      || (item.clearImages != null) || (item.clearResponses != null)))) {
         applyPayload(item, msg);
      }

      Widget page = null;
      Vector requests = null;
      // Cancelled replies and replies without pages skip page handling, but sub-requests are still
      // collected below.
      if (!msg.cancelled && (item.pages != null) && (item.pages.size() > 0)) {
         if (!(UJC.controller.exitOnBack)) {
            boolean alreadyChanged = handleAlerts(item);
            // A rendered alert ends processing: progress is hidden and the screen repainted, with
            // no page registration, sub-requests or showPage.
            if (alreadyChanged) {
               UJC.progressShown = false;
               progressView.clearText();
               UJC.controller.canvas.repaint();
               return;
            }
         }

         if (ajaxMode) {
            // Cleared so a partial update never resets the page further down.
            item.disposed = false;
            // a partial update only applies to the page that asked for it
            if ((msg.referrer == null)
                    || (!msg.referrer.equals(currentPage.pageId)))
               return;
            page = mergeSubPages(item);
         } else {
            // A full reply clears activePageName, registers its pages, and drops cachedItems so
            // parameter lookups no longer read the old values.
            activePageName = null;
            page = registerPages(item, msg);
            UJC.controller.cachedItems = null;
         }
      }

      // Only network replies may reset the page, so an alert handled above blocks the reset.
      if (full && item.disposed)
         UJC.controller.resetPage();

      if (UJC.controller.exitOnBack) {
         String plabel = null;
         // A non-blank "lbl.defLabel" message replaces the default progress label.
         plabel = UJC.controller.getMessage("lbl.defLabel");
         if (plabel != null && plabel.trim().length() > 0)
            UJC.controller.defaultProgressLabel = plabel;
         if (UJC.resources.property == null)
            progressView.show(UJC.controller.defaultProgressLabel, null,
                    (byte)-1, null, true, null);
         try {
            // If the platform refuses a 10-character numeric TextBox, longNumericSupported is cleared.
            TextBox txt = new TextBox("TextBox", "9999999999", 10, javax.microedition.lcdui.TextField.NUMERIC);
            txt = null;
         } catch (Exception e) {
            UJC.longNumericSupported = false;
         }
      }

      // Sub-requests come from item.requests and the registered page. page is null when nothing
      // was registered, and then only item requests are sent.
      requests = collectRequests(item, page, ajaxMode);

      if (requests != null)
         requestDispatcher.onItemsChanged(requests);
      requests = null;

      // The page is shown only when no counted sub-request is outstanding; otherwise
      // dispatchPayload shows it when the last counted reply arrives.
      if (outstandingCount == 0) {
         if ((!msg.cancelled) && (currentPage != null) && !ajaxMode) {
            UJC.controller.showPage(currentPage, true);
         }
      }
   }

   /**
    * Renders the first page whose type is "error", "info" or "confirm" and ignores later ones. The
    * result is renderPage's return value, and a rendered alert clears item.disposed.
    */
   private boolean handleAlerts(ItemData item) {
      Vector list = null;
      boolean shown = false;

      list = item.pages;
      if ((list != null) && (list.size() > 0)) {
         Widget pageData = null;
         for (int i = 0; i < list.size(); i++) {
            pageData = (Widget) list.elementAt(i);
            if (("error".equals(pageData.pageType))
                    || ("info".equals(pageData.pageType))
                    || ("confirm".equals(pageData.pageType))) {
               shown = UJC.controller.renderPage(pageData);
               pageData = null;
               break;
            }

            pageData = null;
         }
      }

      if (shown)
         item.disposed = false;
      return shown;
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
               Widget subPage = (Widget) item.pages.elementAt(0);
               Vector newChildren = subPage.children;
               if (newChildren != null) {
                  int childCount = newChildren.size();
                  // Images are applied to every component of the new page, nested ones included,
                  // before merging.
                  if (childCount > 0)
                     UJC.controller.applyImages(collectComponents(subPage), 0, true);
                  FormField child = null;
                  for (int i = 0; i < childCount; i++) {
                     child = (FormField) newChildren.elementAt(i);
                     if ((child != null) && (child.id != null)) {
                        // findElement searches the current page's children for the same id.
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
                  // Variables of the partial page are copied into the current page's attributes.
                  copyVariables(subPage, page);
                  subPage = null;
                  // The merged page is redrawn and returned only while it is still current, the
                  // screen mode is not 0 and no progress shows. Otherwise null is returned, so
                  // applyResponse gathers no component requests for it.
                  if ((page == this.currentPage)
                          && (UJC.controller.canvas.screenMode != 0)
                          && (!UJC.progressShown)) {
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
    * With no attributes on the target, the sub-page's table object itself is taken; otherwise its
    * entries are copied over, and the sub-page wins on equal keys.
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
    * Depth-first search by object identity, which works because oldChild came from findElement
    * over the same tree. The first hit is replaced and true returned.
    */
   private boolean replaceComponent(Vector components, FormField oldChild,
           FormField newChild) {
      FormField child = null;
      boolean replaced = false;
      for (int i = 0; i < components.size(); i++) {
         child = (FormField) components.elementAt(i);
         if (child == oldChild) {
            components.setElementAt(newChild, i);
            replaced = true;
            break;
         } else {
            if (child.nestedFields != null) {
               replaced = replaceComponent(child.nestedFields, oldChild, newChild);
               if (replaced)
                  return replaced;
            }
         }

         child = null;
      }

      return replaced;
   }

   /**
    * First moves the cached pages of the previous stack into historyPages, then files the new
    * reply's pages: cached ones keep the body in pageBodies and others form the new stack. It
    * returns the new current page, or null when the reply has no pages.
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
               // The first cached stack page becomes expanded and its id becomes activePageName,
               // marking where this group starts in history.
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
                     // An id already at the front of history replaces the whole history with this
                     // and the remaining cached stack pages, and the outer loop ends. E.g. history
                     // [A,B] with cached stack [A,C] becomes [A,C]. A match elsewhere replaces
                     // that entry in place: [A,B] with [B,C] becomes [A,B,C].
                     if (p == 0) {
                        historyPages.removeAllElements();
                        for (int m = i; m < stackPages.size(); m++) {
                           pageData = (Widget) stackPages.elementAt(m);
                           if (pageData.cached) {
                              historyPages.addElement(pageData);
                           }
                        }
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
      int pageCount = 0;
      pageCount = item.pages.size();
      if (pageCount > 0) {
         int index = 0;
         for (int i = 0; i < pageCount; i++) {
            pageData = (Widget) item.pages.elementAt(i);
            // During back navigation, the first page whose id equals pendingCommand becomes
            // current and keeps its selection; pendingCommand is cleared so later pages cannot
            // match.
            if (backPending && index == 0
                    && pageData.pageId.equals(pendingCommand)) {
               pendingCommand = null;
               index = i;
               pageData.keepSelection = true;
            }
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

         // Index 0 unless back navigation picked another page.
         currentPage = (Widget) item.pages.elementAt(index);
         return currentPage;
      }

      return null;
   }

   /**
    * Flattens the page's components depth-first, each one followed by its nested fields. E.g.
    * children [A with nested [A1,A2], B] give [A,A1,A2,B].
    */
   private Vector collectComponents(Widget pageData) {
      Vector allComponents = new Vector();
      if ((pageData != null) && (pageData.children != null)) {
         FormField cmp = null;
         for (int i = 0; i < pageData.children.size(); i++) {
            cmp = (FormField) pageData.children.elementAt(i);
            allComponents.addElement(cmp);
            if (cmp.nestedFields != null)
               collectChildren(cmp, allComponents);
            cmp = null;
         }
      }
      return allComponents;
   }

   private void collectChildren(FormField parent, Vector allComponents) {
      FormField child = null;
      for (int i = 0; i < parent.nestedFields.size(); i++) {
         child = (FormField) parent.nestedFields.elementAt(i);
         allComponents.addElement(child);
         if (child.nestedFields != null)
            collectChildren(child, allComponents);
         child = null;
      }
   }

   /**
    * Builds one batch of messages for a reply or shown page. Counted item requests come first,
    * then ajax children, the page icon and component images, then the remaining item requests. It
    * returns null when nothing needs fetching.
    */
   private Vector collectRequests(ItemData item, Widget screenData, boolean ajaxMode) {
      Vector requests = null;
      Vector childComponents = null;
      FormField child = null;
      if ((item != null)
              && (((item.requests != null) && (item.requests.size() > 0)))) {
         Vector reqs = new Vector();
         // The first pass always yields a vector when items exist. The second processPending call
         // at the end relies on that, because it adds to requests without a null check.
         requests = processPending(item.requests, reqs, true);
      }

      if (screenData != null) {
         if (screenData.children != null) {
            childComponents = collectComponents(screenData);
            int size = childComponents.size();

            if (!ajaxMode) {
               for (int i = 0; i < size; i++) {
                  child = (FormField) childComponents.elementAt(i);
                  if ((child != null)
                          && ("ajax".equals(child.kind))
                          && (child.link != null)
                          && (child.link.value instanceof McapRequest)) {
                     ((McapRequest) child.link.value).method = "ajax";
                     RequestMessage reqMessage = null;
                     reqMessage = sendRequest(child.link.value, null,
                             screenData.pageId, false);
                     if (reqMessage != null) {
                        if (requests == null)
                           requests = new Vector();
                        requests.addElement(reqMessage);
                     }
                     reqMessage = null;
                  }

                  child = null;
               }
            }

            // A missing icon is reused from stack pages, then history pages, with the same
            // iconUrl. Each loop runs down to index 0 and overwrites on every match, so the
            // lowest-index match wins. The persistent store comes next, and a request only when
            // none has it.
            if ((screenData.iconData == null)
                    && (screenData.iconUrl != null)) {
               int j = stackPages.size() - 1;
               Widget pageData = null;
               for (int i = j; i >= 0; i--) {
                  pageData = (Widget) stackPages.elementAt(i);
                  if ((screenData.iconUrl.equals(pageData.iconUrl))
                          && (pageData.iconData != null))
                     screenData.iconData = pageData.iconData;
               }

               j = historyPages.size() - 1;
               for (int i = j; i >= 0; i--) {
                  pageData = (Widget) historyPages.elementAt(i);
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
                  if (requests == null)
                     requests = new Vector();
                  // Name "3" routes the reply to case 3 of dispatchPayload, which stores the bytes
                  // as iconData on the page whose pageId equals the referrer.
                  String name = Integer.toString(3);
                  reqMessage = buildRequest(screenData.iconUrl,
                          screenData.pageId, name, false);
                  name = null;
                  requests.addElement(reqMessage);
                  reqMessage = null;
               }
               pageData = null;
            }

            if (size > 0) {
               // Images are applied to all components, then each still holding a URL string gets a
               // request.
               UJC.controller.applyImages(childComponents, 0, false);
               size = childComponents.size();
               for (int i = 0; i < size; i++) {
                  child = (FormField) childComponents.elementAt(i);
                  requests = collectComponentRequests(child, screenData.pageId,
                          requests);
                  child = null;
               }
            }
         }
      }

      if ((item != null)
              && (((item.requests != null) && (item.requests.size() > 0)))) {
         requests = processPending(item.requests, requests, false);
      }

      childComponents = null;

      return requests;
   }

   /**
    * Requests label as a pageName "0" resource for the current page, so the reply updates the
    * components that reference it.
    */
   public void sendNavigation(String label) {
      RequestMessage rsMessage = null;
      rsMessage = buildRequest(label, currentPage.pageId, Integer
              .toString(0), false);

      Vector reqs = new Vector();
      reqs.addElement(rsMessage);
      rsMessage = null;
      if (reqs != null && !reqs.isEmpty())
         requestDispatcher.onItemsChanged(reqs);
      reqs = null;
   }

   /**
    * An image value or payload that is still a String is the URL of data not yet loaded. One
    * uncounted "0" request is added per distinct URL, with the page id (passed as caption) as
    * referrer.
    */
   private Vector collectComponentRequests(FormField comp, String caption,
           Vector requests) {
      RequestMessage reqMessage = null;
      if ((comp.image != null)
              && (comp.image.value instanceof String)) {
         String name = (String) comp.image.value;
         if (!containsRequest(name, requests)) {
            if (requests == null)
               requests = new Vector();
            String rsName = Integer.toString(0);
            reqMessage = buildRequest(name, caption, rsName, false);
            requests.addElement(reqMessage);
            reqMessage = null;
         }
      }

      if ((comp.payload != null) && (comp.payload instanceof String)) {
         String name = (String) comp.payload;
         if (!containsRequest(name, requests)) {
            if (requests == null)
               requests = new Vector();
            String rsName = Integer.toString(0);
            reqMessage = buildRequest(name, caption, rsName, false);
            requests.addElement(reqMessage);
            reqMessage = null;
         }
      }
      return requests;
   }

   private boolean containsRequest(String name, Vector requests) {
      boolean found = false;
      RequestMessage reqMessage = null;
      if (requests != null) {
         for (int i = 0; i < requests.size(); i++) {
            reqMessage = (RequestMessage) requests.elementAt(i);
            if ((reqMessage.url != null) && (reqMessage.url.equals(name))) {
               found = true;
               break;
            }
            reqMessage = null;
         }
      }

      reqMessage = null;
      return found;
   }

   /**
    * Turns pending item requests into messages. Handled items are removed from items in place,
    * with i and L stepped back, so items keeps only what this pass skipped. A monitor pass handles
    * only counted items and leaves the rest for the second pass.
    */
   private Vector processPending(Vector items, Vector requests, boolean monitor) {
      for (int i = 0, L = items.size(); i < L; i++) {
         McapRequest item = (McapRequest) items.elementAt(i);
         // A "savestatus" item is stored and sent at once by saveState and never becomes part of
         // the batch.
         if ("savestatus".equals(item.method)) {
            saveState(item);
            items.removeElementAt(i);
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
                  // A counted banner ("2") equal to the cached one is dropped with no count and no
                  // request. A changed one is appended to the end as uncounted, where a later
                  // visit sends it without holding the page.
                  if (cacheVal != null) {
                     if (item.imageUrl.equals(new String(cacheVal))) {
                        L--;
                     } else {
                        item.counted = false;
                        items.addElement(item);
                     }

                     items.removeElementAt(i);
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

            // Items without an imageUrl are encoded as server requests; pageName "1" marks an
            // autoSend item without a method.
            if (item.imageUrl == null) {
               RequestMessage reqMessage = new RequestMessage();
               byte body[] = null;
               McapRequest prepared = prepareRequestParams(item);
               try {
                  body = encoder.encode(prepared);
                  prepared = null;
                  reqMessage.body = body;
                  if (item.autoSend && item.method == null)
                     reqMessage.pageName = "1";
                  else
                     reqMessage.pageName = item.method;

                  reqMessage.counted = item.counted;
                  requests.addElement(reqMessage);
               } catch (OutOfMemoryError err) {
                  reqMessage = null;
                  body = null;
                  System.gc();
               }

               body = null;
            } else {
               // A banner item ("7") is compared with the cached banner text: equal is dropped,
               // different is fetched, and both leave the list.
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
                        requests.addElement(buildRequest(item.imageUrl, null,
                                item.name, item.counted));
                     }
                     cacheVal = null;
                     items.removeElementAt(i);
                     i--;
                     L--;
                     continue;
                  }
               }

               // A name that is not a byte gives key -1 for pushContent.
               byte key = -1;
               try {
                  key = Byte.parseByte(item.name);
               } catch (Exception e) {
                  key = -1;
               }

               // pushContent may serve the URL from local storage. If it does, no request is
               // needed and a counted item gives its count back.
               if (!UJC.controller.pushContent(item.imageUrl, key)) {
                  requests.addElement(buildRequest(item.imageUrl, null,
                          item.name, item.counted));
               } else if (item.counted) {
                  item.counted = false;
                  this.outstandingCount--;
               }
            }

            items.removeElementAt(i);
            i--;
            L--;
         }
      }

      return requests;
   }

   /**
    * The URL doubles as requestType, which dispatchPayload case 3 compares with a page's iconUrl.
    */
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
   private Object resolvePage(String elementId, String label) {
      Object source = null;

      if (currentPage.children != null && elementId != null) {
         int l = currentPage.children.size();
         FormField child = null;
         if (l > 0) {
            for (int i = 0; i < l; i++) {
               source = currentPage.children.elementAt(i);
               child = (FormField) source;
               child = UJC.controller.resolveElement(child, elementId);
               if ((child != null) && (elementId.equals(child.id))) {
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

      // Fallback after no child id matched, or after a matching child had no usable link.
      Vector actions = currentPage.actions;
      return findPageEntry(actions, label);
   }

   /**
    * Returns the resolved target of the first entry whose label equals label and that has a value
    * or source. It returns null for a null or empty source or a null label.
    */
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
    * A source names a page: a known page becomes currentPage, and the text of the selected canvas
    * item is kept as pendingFocusId. An unknown id is stored in pendingKey for
    * decodeCachedResponse. A request value is then prepared and returned, and a source without a
    * request returns currentPage unchanged.
    */
   private Object resolveEntry(ElementInfo ref) {
      boolean isPage = false;
      Object target = null;

      if (ref.source != null) {
         isPage = true;

         Widget page = findPage(ref.source);
         if (page != null) {
            currentPage = page;
            if (ref.source.equals(page.pageId))
               UJC.controller.pendingFocusId = UJC.controller.canvas
                       .getItemText(UJC.controller.canvas.getSelectedIndex());
            return currentPage;
         } else {
            pendingKey = ref.source;
         }

         page = null;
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
            String found[] = null;
            Attributes attr = null;
            for (int i = 0; i < l; i++) {
               attr = (Attributes) attrs.elementAt(i);
               // found[0] is the saveAcrossSessions flag as text and found[1] is the value.
               if (attr.origin != 0)
                  found = lookupValue(attr.description, attr.decrypt,
                          attr.origin);
               else
                  found = lookupValue(attr.name, attr.decrypt, attr.origin);

               if (found != null) {
                  if (found[0].equals("true"))
                     attr.saveAcrossSessions = true;
                  attr.value = found[1];
                  attr = null;
                  found = null;
               }
            }
         }
      }
      source.sessionId = sessionId;
      source.uniqueId = currentPageName;
      return source;
   }

   /**
    * Returns {saveAcrossSessions, value}. Origin 2 reads an application property. Otherwise the
    * sources are tried in order: cachedItems, variables, the stored menu item, then extraParams.
    * Returns null when none has the key.
    */
   private String[] lookupValue(String key, boolean encode, int origin) {
      Vector source = null;

      String result[] = new String[2];

      // Origin 2 always returns an array, even when the property itself is null.
      if (origin == 2) {
         result[0] = String.valueOf(false);
         result[1] = UJC.controller.readAppProperty(key);
         return result;
      }

      source = UJC.controller.cachedItems;
      if (source != null) {
         String found[] = lookupValueIn(key, encode, source);
         if (found != null)
            return found;
      }

      if (variables != null && !variables.isEmpty()) {
         String found[] = lookupValueIn(key, encode, variables);
         if (found != null)
            return found;
      }

      Attributes item = UJC.controller.loadMenuItem(key);
      if (item != null) {
         source = new Vector(1);
         source.addElement(item);
         String found[] = lookupValueIn(key, encode, source);
         if (found != null)
            return found;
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

   /**
    * Returns {saveAcrossSessions, value} for the first attribute named key, or null. type is
    * preferred over value, e.g. type "x" and value "y" give "x", and the result is passed through
    * TextCodec.encode when encode is set.
    */
   private String[] lookupValueIn(String key, boolean encode, Vector vector) {
      int l = vector.size();
      Attributes attr = null;
      for (int i = 0; i < l; i++) {
         attr = (Attributes) vector.elementAt(i);
         if (key.equals(attr.name)) {
            String value = attr.type;
            if (value == null)
               value = attr.value;
            if (encode)
               value = TextCodec.encode(value);
            String result[] = new String[2];
            result[0] = String.valueOf(attr.saveAcrossSessions);
            result[1] = value;
            attr = null;
            value = null;
            return result;
         }
         attr = null;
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
      source.sessionId = sessionId;
      source.uniqueId = currentPageName;

      // Sent uncounted, so its reply never holds back showing the page.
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
      requestDispatcher.onEvent(msg);
      msg = null;

      attrs = null;
      attr = null;
      source = null;
   }

   /**
    * Searches currentPage, then stackPages newest first, then historyPages newest first. cacheHit
    * is set only for a history hit. pageId must be non-null once the stack is searched.
    */
   public Widget findPage(String pageId) {
      cacheHit = false;
      if ((currentPage.pageId != null)
              && (currentPage.pageId.equals(pageId))) {
         return currentPage;
      }

      Widget pageData = null;
      int size = stackPages.size();
      int index = -1;
      int listRef = 0;
      if (size > 0) {
         for (int i = size - 1; i >= 0; i--) {
            pageData = (Widget) stackPages.elementAt(i);
            if ((pageData.pageId != null)
                    && (pageId.equals(pageData.pageId))) {
               return pageData;
            }

            // listRef counts group markers passed before a history match: an expanded first stack
            // page, and expanded history entries equal to activePageName, whose index is kept.
            if ((i == 0) && (pageData.expanded))
               listRef++;
            pageData = null;
         }
      }

      size = historyPages.size();
      for (int i = size - 1; i >= 0; i--) {
         pageData = (Widget) historyPages.elementAt(i);
         if ((pageData.pageId != null)
                 && (pageId.equals(pageData.pageId))) {
            // Going back past a marker discards newer state: the pending style and stack are
            // cleared, history is cut from the marked entry on, and cachedItems is dropped. E.g.
            // history [A,B,C] with B expanded and active, searching A, gives index 1 and history
            // [A].
            if (listRef > 0) {
               UJC.pendingStyle = null;
               stackPages.removeAllElements();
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
         // Case 0 is component data. For the current page with no progress, it also replaces popup
         // data waiting on this URL, and the store save is left to updateComponents.
         switch (match) {
         case 0:
            if (!UJC.progressShown && !UJC.progressCancelled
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

            // Data for other pages goes to matching stack and history pages, and the method
            // returns before the store save and the show check.
            notifyPages(msg, stackPages);
            notifyPages(msg, historyPages);
            return;

         case 2:
            // A banner reply is applied as resource type 2 and saved. When it is the last counted
            // reply, a one-second pause follows before the page is shown.
            UJC.resources.applyResource(msg.encodedBody, (byte) 2);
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
            // requestType the bytes are applied to the current style.
            if (msg.requestType != null) {
               Widget pageData = findPage(msg.referrer);
               if ((pageData != null)
                       && (msg.requestType.equals(pageData.iconUrl))) {
                  pageData.iconData = msg.encodedBody;
                  if (!UJC.progressShown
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
            UJC.currentStyle.applyBinaryAttribute(msg.encodedBody, (byte) 3);
            break;
         case 4:
            UJC.resources.applyResource(msg.encodedBody, (byte) 4);
            break;
         case 5:
         // These style parts go to the pending style when one exists, otherwise to the current
         // style, with the case number as the attribute code.
         case 18:
         case 20:
            if (UJC.pendingStyle != null) {
               UJC.pendingStyle.applyBinaryAttribute(msg.encodedBody, match);
               break;
            }
            UJC.currentStyle.applyBinaryAttribute(msg.encodedBody, match);
            break;
         case 6:
            UJC.resources.applyResource(msg.encodedBody, match);
            break;
         case 8:
            // Applied to the pending style, or the default style when none is pending, and also to
            // the current style when one exists.
            if (UJC.pendingStyle != null)
               UJC.pendingStyle.applyBinaryAttribute(msg.encodedBody, (byte) 8);
            else
               UJC.defaultStyle.applyBinaryAttribute(msg.encodedBody, (byte) 8);
            if (UJC.currentStyle != null)
               UJC.currentStyle.applyBinaryAttribute(msg.encodedBody,
                       (byte) 8);
            break;
         case 16:
            UJC.resources.applyResource(msg.encodedBody, (byte) 16);
            break;
         default:
            break;
         }

         // Replies are kept under their url unless marked no-cache or already consumed by case 0.
         if (persist && !msg.noCache)
            UJC.controller.saveMenuRecord(msg.url, msg.encodedBody, true);
      }

      // Once the last outstanding reply has arrived, a counted reply shows the current page and an
      // uncounted one only repaints. Cancelled messages do neither.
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
      boolean saved = false;
      if ((msg != null) && (msg.url != null)) {
         Vector components = collectComponents(pageData);
         int size = components.size();
         FormField cmp = null;
         for (int i = 0; i < size; i++) {
            cmp = (FormField) components.elementAt(i);

            if ((cmp.image != null)
                    && (cmp.image.value instanceof String)) {
               String requestId = (String) cmp.image.value;
               if (msg.url.equals(requestId)) {
                  if (cleanRequest)
                     cmp.image = null;
                  else {
                     cmp.image.value = msg.encodedBody;
                     updateBinding(cmp.image, msg, saved, full);
                  }
                  saved = true;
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
                     updateBinding(pair, msg, saved, full);
                  }
                  saved = true;
               }
               requestId = null;
            }
            cmp = null;
         }
      }
   }

   /**
    * Saves the bytes under msg.url unless already saved or marked no-cache. With full set, the
    * canvas also refreshes the item image, repaints and clamps the scroll.
    */
   private void updateBinding(Pair pair, RequestMessage msg, boolean saved,
           boolean full) {
      if (!saved && !msg.noCache) {
         UJC.controller.saveMenuRecord(msg.url, msg.encodedBody, true);
      }
      if (full) {
         UJC.controller.canvas.updateItemImage(msg.url, (byte[]) pair.value);
         UJC.controller.canvas.repaint();
         UJC.controller.canvas.clampScroll();
      }
   }

   /**
    * On a failed request, matching components of the current page are cleared without redraw.
    * msg.body is dropped, and matching stack and history pages receive the message through
    * notifyPages. Exceptions and out-of-memory errors are swallowed.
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
      // ItemData comes from network replies and ElementInfo from links. Both apply variable clears
      // (table "properties", type 1) and history clears (table "attributes", type 2) first.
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
            removeVariables(null);
         }
      } else if (item instanceof ElementInfo) {
         ElementInfo data = (ElementInfo) item;
         applyCacheClear(data.properties, 1, msg);
         applyCacheClear(data.attributes, 2, msg);

         if (data.resetPage)
            UJC.controller.resetPage();
         if (data.clearImages != null)
            UJC.controller.deleteRecords(data.clearImages, true);
         // A link can also drop the pending style.
         if (data.clearStyle)
            UJC.pendingStyle = null;
      }
   }

   /**
    * Gives style to stack pages lacking a theme, newest first, up to and including the first
    * expanded one. History is only visited when no stack page is expanded, from the active page up
    * to the next expanded page.
    */
   private void attachStyle(WidgetStyle style) {
      Widget pageData = null;
      int i = stackPages.size() - 1;
      for (; i >= 0; i--) {
         pageData = (Widget) stackPages.elementAt(i);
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
      // index ends as the last history entry whose id equals activePageName.
      if (activePageName != null) {
         for (j = 0; j < size; j++) {
            pageData = (Widget) historyPages.elementAt(j);
            if (pageData.pageId.equals(activePageName))
               index = j;
            pageData = null;
         }
         j = 0;
      }

      if (index >= 0) {
         for (j = index; j < size; j++) {
            pageData = (Widget) historyPages.elementAt(j);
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

   /**
    * Every page whose id equals msg.referrer gets the reply bytes without a redraw. Each page must
    * have a non-null pageId.
    */
   public void notifyPages(RequestMessage msg, Vector pages) {
      if (pages != null) {
         int size = pages.size();
         Widget pageData = null;
         for (int i = 0; i < size; i++) {
            pageData = (Widget) pages.elementAt(i);

            if ((pageData != null) && (pageData.pageId.equals(msg.referrer)))
               updateComponents(pageData, msg, false, false);

            pageData = null;
         }
      }
   }

   /**
    * null names drops all variables. Otherwise the first match of each name is removed, and an
    * emptied list becomes null.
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
    * Blocking receive of a text or binary message. A binary payload is turned into text with the
    * platform default charset, and receive errors are ignored. Afterwards the text is parsed; with
    * no page yet the controller is initialized, otherwise a pending message is shown.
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
         } else if (UJC.controller.pendingMessage != null) {
            UJC.controller.canvas.showMessage(UJC.controller.pendingMessage);
         }
      }
   }

   private void parseIncomingMessage(String text) {
      if (text != null && text.length() > 0) {
         // Up to four fields, and missing ones stay empty. The last field keeps everything left,
         // '|' included. E.g. "a|b\|c|d|e|f" gives "a", "b|c", "d", "e|f", and a trailing
         // backslash is dropped.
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

         // Only one message is pending at a time. Any others, and any arriving while progress shows, are
         // queued.
         if (UJC.controller.pendingMessage == null && !UJC.progressShown) {
            UJC.controller.pendingMessage = fields;
         } else {
            if (UJC.controller.queuedMessages == null)
               UJC.controller.queuedMessages = new Vector();
            UJC.controller.queuedMessages.addElement(fields);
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
         String tag = null;
         String tags[] = currentPage.tags;
         Vector source = null;
         ElementInfo action = null;
         FormField cmp = null;
         String values[] = null;

         if (tags != null && tags.length > 0) {
            for (int i = 0; i < tags.length; i++) {
               tag = tags[i];
               values = AppController.split(tag, '|');
               try {
                  int keyCode = Integer.parseInt(values[0]);
                  // The tag's key code must match the key event pair for mode.
                  if (UJC.controller.canvas.matchesKeyPair(keyCode, mode)) {
                     String label = values[1];
                     source = currentPage.actions;
                     if (source != null && source.size() > 0) {
                        for (int j = 0; j < source.size(); j++) {
                           action = (ElementInfo) source.elementAt(j);
                           if (action.label.equals(label)) {
                              UJC.controller.handleCommand(label, false);
                              UJC.controller.canvas.repaint();
                              return true;
                           }
                        }
                     }

                     int l = currentPage.children.size();
                     if (l > 0) {
                        for (int j = 0; j < l; j++) {
                           cmp = (FormField) currentPage.children.elementAt(j);
                           if (cmp.kind.equals("button")
                                   && cmp.id.equals(label)) {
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
    * Sends a named "not" request for the current page and session, so the progress view shows a
    * cancel title.
    */
   public void submitAction(String requestName) {
      McapRequest req = new McapRequest();
      req.method = "not";
      req.name = requestName;
      req.uniqueId = currentPageName;
      req.sessionId = sessionId;
      dispatchResult(req, true);
   }

   /**
    * Starts a RefreshTask with the page's delay. A path is copied when set, else the replace,
    * route and tag settings. An "oncache" page schedules with retry when it came from history or
    * the cache. Both flags are then reset for the next page.
    */
   public void scheduleRefresh(Widget pageData) {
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
    * Cancels the loader and any worker request queued under its route name.
    */
   public void releaseLoader() {
      if (currentLoader != null) {
         currentLoader.cancel();
         if (currentLoader.route != null)
            requestWorker.cancelRequest(currentLoader.route.name);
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

      sendRequest(item.title, null, currentPage.pageId, true);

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
               // After a successful send, an item with a source opens that page; otherwise the
               // current page is shown again.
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
