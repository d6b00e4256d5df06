/*
 * Runs one background thread that takes request messages from a shared Vector queue one at a time,
 * opens an HttpTransport connection (an HTTP connection or a raw socket, chosen by a static flag),
 * sends the request and turns the reply into a status code and a body. Failures are retried with
 * waits, transport switches and fallback to the ipUrl and domainUrl targets. That retry state
 * (attempts, consecutiveFailures, useSecondaryUrl, useBackupUrl) is shared by run,
 * connectWithRetry and updateUrl. Results go to the TaskQueue dispatcher or to UJC.messageHandler,
 * directly or through deliverResult. Other threads add work through onEvent and onItemsChanged and
 * interrupt it through cancelRequest, checkTimeout and removeDeferred, each synchronizing on the
 * queue; when run ends, the worker replaces itself with a new one that inherits the dispatcher and
 * the pending queue.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.io.IOException;
import java.util.Vector;

public class RequestWorker extends Thread implements Callback
{
  /**
   * Replaced by a new transport on each connect attempt in connectWithRetry. closeConnection
   * closes it but keeps the reference, so run checks its closed flag.
   */
  private HttpTransport connection;

  private boolean running = true;

  /**
   * Time of the last queue change or request start. 0 means no request is in flight, which
   * checkTimeout skips.
   */
  private long lastActivityTime;

  /**
   * Set by checkTimeout to stop executeRequest, updateUrl and the resend in run; cleared once run
   * has handled the request.
   */
  private boolean aborted;

  /**
   * Target last written into HttpTransport by updateUrl; null forces the next updateUrl to rewrite
   * it.
   */
  private String lastUrl;

  /**
   * Pending RequestMessage objects and the monitor run waits on. The head is the request in
   * progress and stays queued until dropRequests or deliverResult removes it.
   */
  private Vector queue = new Vector();

  /**
   * Receives results for image, page "1", page "2" and ajax requests; handed to the replacement
   * worker when run ends.
   */
  public TaskQueue dispatcher;

  public static String httpVersion;

  /**
   * Queue head that run is processing, null between requests. updateUrl dereferences it, so it
   * must be set before updateUrl or connectWithRetry runs.
   */
  private RequestMessage currentRequest = null;

  /**
   * Set by removeDeferred; run closes the connection after the current request and then clears it.
   */
  private boolean cleanupPending;

  /**
   * Together with useBackupUrl, selects UJC.ipUrl (secondary) or UJC.domainUrl (backup) instead of
   * the primary URL. run and connectWithRetry set at most one of them and clear both when a
   * request is handled.
   */
  public static boolean useSecondaryUrl;

  public static boolean useBackupUrl;

  /**
   * Base retry budget; run adds urlCount to it.
   */
  private static int maxRetries = 2;

  /**
   * Connection attempts for the current request, summed over all passes of run and over calls to
   * connectWithRetry. It is reset only after a request is handled, so later calls get fewer tries.
   */
  private int attempts = 0;

  /**
   * Failures since the last URL switch. Counted before each connect, so an attempt that succeeds
   * also raises it; reset on URL switches and after each request.
   */
  private int consecutiveFailures = 0;

  /**
   * Starts the worker thread, then creates its dispatcher. A stored value of "T" selects the HTTP
   * connection transport and any other non-empty value selects sockets.
   */
  public RequestWorker()
  {
    running = true;

    // Protocol version token appended to the request line.
    httpVersion = UJC.persistentConnection ? " HTTP/1.1" : " HTTP/1.0";
    httpVersion += "\r\n";

    // Restore the stored transport preference; an empty value keeps the
    // current default.
    String persisted = (String) UJC.controller.readRecord(
        "APP_INFO_RMS", 2, true);
    HttpTransport.useHttpConnection = !persisted.equals("") ? persisted
        .equals("T") : HttpTransport.useHttpConnection;

    this.start();

    dispatcher = new TaskQueue();
  }

  private void connectWithRetry(int extraAttempts) throws Exception
  {
    // Example: maxRetries 2 with both alternate URLs configured (urlCount 3) gives limit 5; a
    // negative extraAttempts adds nothing.
    int limit = maxRetries + (extraAttempts > 0 ? extraAttempts : 0);

    Exception lastError = null;
    boolean protocolFlipped = false;

    while (attempts <= limit)
    {
      // Each attempt closes the previous transport before creating a new one.
      closeConnection();

      attempts++;
      try
      {
        consecutiveFailures++;
        connection = new HttpTransport();
        connection.connect();
        lastError = null;
        break;
      }
      catch (Exception e)
      {
        lastError = e;
        // While still within the retry limit, try the other transport.
        if (consecutiveFailures <= maxRetries)
        {
          HttpTransport.useHttpConnection = !HttpTransport.useHttpConnection;
          protocolFlipped = true;
        }
      }

      // Clearing lastUrl makes updateUrl below rewrite the target even if the URL is unchanged.
      lastUrl = null;

      // Escalate URL source only after full retry window for this URL is exhausted.
      if (consecutiveFailures > maxRetries && attempts < limit)
      {
        // Secondary is tried first when ipUrl exists; backup replaces it when domainUrl exists.
        if (UJC.ipUrl != null && !useSecondaryUrl && !useBackupUrl)
          useSecondaryUrl = true;
        else if (UJC.domainUrl != null && !useBackupUrl)
        {
          useSecondaryUrl = false;
          useBackupUrl = true;
        }
      }

      // protocolFlipped forces updateUrl to close the connection and rewrite the target in the
      // format of the current transport.
      updateUrl(protocolFlipped);

      // Example with limit 2 and no alternate URLs: attempt 1 fails (consecutiveFailures 1,
      // transport flipped) and 1 < 2, so it sleeps 2 s. Attempt 2 fails (2, flipped back), 2 < 2
      // is false, so the last error is thrown.
      if (!useSecondaryUrl && !useBackupUrl)
      {
        // wait before the next attempt.
        if (consecutiveFailures < limit && attempts < limit)
        {
          try
          {
            Thread.sleep(2000);
          }
          catch (InterruptedException ie)
          {
          }
        }
        else
        {
          throw lastError;
        }
      }
      else
      {
        // On an alternate URL the failure count restarts and the next attempt follows without
        // sleeping.
        consecutiveFailures = 0;
      }
    }

    // Store the transport preference if it differs from the stored value.
    boolean persisted = "T".equals(UJC.controller.readRecord(
        "APP_INFO_RMS", 2, true));
    if (HttpTransport.useHttpConnection && !persisted)
      UJC.controller.updateRecord("T", 2);
    else if (!HttpTransport.useHttpConnection && persisted)
      UJC.controller.updateRecord("F", 2);
  }

  /**
   * Adds one request from another thread, records the activity time and wakes run if it is waiting
   * on the queue.
   */
  public void onEvent(RequestMessage message)
  {
    synchronized (queue)
    {
      // Index 0 is the request run is working on. It stays queued until dropRequests removes it by
      // identity, so putting a counted message in front does not lose it.
      if (!queue.isEmpty() && message.counted)
      {
        queue.insertElementAt(message, 0);
      }
      else
      {
        queue.addElement(message);
      }
      lastActivityTime = System.currentTimeMillis();
      queue.notifyAll();
    }
  }

  /**
   * Adds a batch of requests; run's finally also uses it to move a finished worker's queue to its
   * replacement. On an empty queue the messages are appended in order whatever their counted flag.
   */
  public void onItemsChanged(Vector messages)
  {
    synchronized (queue)
    {
      if (!queue.isEmpty())
      {
        // Example: queue [X] and batch [A counted, B, C counted] give [A, C, X, B].
        int position = 0;
        for (int messageIndex = 0; messageIndex < messages.size(); messageIndex++)
        {
          RequestMessage message = (RequestMessage) messages
              .elementAt(messageIndex);
          // position advances per counted message, so these keep their relative order ahead of
          // the existing queue.
          if (message.counted)
            queue.insertElementAt(message, position++);
          else
            queue.addElement(message);
        }
      }
      else
        for (int messageIndex = 0; messageIndex < messages.size(); messageIndex++)
          queue.addElement(messages.elementAt(messageIndex));

      lastActivityTime = System.currentTimeMillis();
      queue.notifyAll();
    }

  }

  public void run()
  {

    // urlCount is the number of alternate URLs plus one if any exist: 3 with both, 2 with one, 0
    // with none. It widens the retry limits below.
    int urlCount = 0;
    if (UJC.ipUrl != null)
      urlCount++;
    if (UJC.domainUrl != null)
      urlCount++;
    if (urlCount > 0)
      urlCount++;

    try
    {
      while (running)
      {
        synchronized (queue)
        {
          if (queue.isEmpty())
          {
            try
            {
              queue.wait();
            }
            catch (InterruptedException ie)
            {
            }
          }

          // The head is read but not removed. A counted message inserted ahead of it becomes
          // currentRequest on the next pass.
          if (running && !queue.isEmpty())
            currentRequest = (RequestMessage) queue.elementAt(0);
        }

        if (currentRequest == null)
          continue;

        // Status stays 200 unless a status reply or a failure changes it. This class uses 1 for
        // I/O failure, 2 for other failures, 3 for an empty reply, 4 for timeout, 5 for out of
        // memory and 0 for cancel.
        boolean transportError = false;
        boolean tcpConnectFailure = false;
        int responseHttpStatus = 200;
        byte[] responseBodyBytes = null;
        String statusMessage = null;

        try
        {
          lastActivityTime = System.currentTimeMillis();

          // Sets the target before the reconnect check, so a changed URL closes the connection and
          // forces the reconnect below.
          updateUrl(false);
          // Reconnect when there is no open connection or connections are
          // not kept alive.
          if (connection == null || !UJC.persistentConnection
              || (connection != null && connection.closed))
            connectWithRetry(urlCount);

          try
          {
            Object reply = executeRequest(currentRequest);

            if (connection != null)
              currentRequest.noCache = connection.noCache;

            // A reply is null, a byte[] body, or a String[] holding a status code and message; 301
            // and 302 are not treated as errors.
            if (reply == null)
            {
              responseBodyBytes = null;
            }
            else if (reply instanceof byte[])
            {
              responseBodyBytes = (byte[]) reply;
            }
            else if (reply instanceof String[])
            {
              String[] statusInfo = (String[]) reply;
              // A non-numeric code throws NumberFormatException, which the catch below handles
              // like a failed send.
              responseHttpStatus = Integer.parseInt(statusInfo[0]);
              statusMessage = statusInfo[1];
              if (statusMessage == null)
                statusMessage = Integer.toString(responseHttpStatus);

              if (responseHttpStatus != 302 && responseHttpStatus != 301)
                transportError = true;
            }
          }
          catch (Exception e)
          {

            // A failed TCP open switches away from the HTTP connection transport
            if (e.getMessage() != null
                && e.getMessage().indexOf("TCP open") != -1
                && HttpTransport.useHttpConnection)
            {
              HttpTransport.useHttpConnection = !HttpTransport.useHttpConnection;
              updateUrl(true);
            }

            // On an alternate URL no resend is made here. The outer catches record the failure and
            // the finally picks the next URL.
            if (useSecondaryUrl || useBackupUrl)
            {
              throw e;
            }

            closeConnection();
            // cancelled is set by cancelRequest and aborted by checkTimeout. Either one stops the
            // reconnect-and-resend below.
            if (currentRequest.cancelled || aborted)
            {
              throw e;
            }

            // One reconnect and resend on the same URL. A failure here is not caught by this block
            // and goes to the outer catches.
            connectWithRetry(urlCount);

            Object reply = executeRequest(currentRequest);

            if (connection != null)
              currentRequest.noCache = connection.noCache;

            if (reply == null)
            {
              responseBodyBytes = null;
            }
            else if (reply instanceof byte[])
            {
              responseBodyBytes = (byte[]) reply;
            }
            else if (reply instanceof String[])
            {
              String[] statusInfo = (String[]) reply;
              responseHttpStatus = Integer.parseInt(statusInfo[0]);
              statusMessage = statusInfo[1];
              if (statusMessage == null)
                statusMessage = Integer.toString(responseHttpStatus);

              if (responseHttpStatus != 302 && responseHttpStatus != 301)
                transportError = true;
            }
          }
          catch (OutOfMemoryError memoryFailure)
          {
            throw memoryFailure;
          }
        }
        catch (IOException e)
        {

          // A "TCP open" failure while still on the HTTP connection transport is marked so the
          // finally moves to an alternate URL, as it does for a 301.
          transportError = true;
          if (e.getMessage() != null && e.getMessage().indexOf("TCP open") != -1
              && HttpTransport.useHttpConnection)
          {
            tcpConnectFailure = true;
          }
          responseHttpStatus = 1;
        }
        catch (Exception e)
        {
          transportError = true;

          // A status already read from a String[] reply is kept if it is one of these; any other
          // becomes 2.
          if (responseHttpStatus != 305 && responseHttpStatus != 401
              && responseHttpStatus != 402 && responseHttpStatus != 404
              && responseHttpStatus != 407 && responseHttpStatus != 503)
            responseHttpStatus = 2;

        }
        catch (OutOfMemoryError memoryFailure)
        {

          // Drops the connection and requests a collection before the result is reported with code
          // 5.
          closeConnection();

          System.gc();

          transportError = true;
          responseHttpStatus = 5;
        }
        finally
        {
          // Another pass is allowed only while attempts stays below maxRetries + urlCount. A
          // continue restarts the loop on the queue head and skips delivery and dropRequests.
          if (attempts < maxRetries + urlCount)
          {
            if ((!tcpConnectFailure && responseHttpStatus != 301)
                || useSecondaryUrl || useBackupUrl)
            {
              // From the secondary URL, any non-200 outcome moves to the backup URL when domainUrl
              // exists.
              if (useSecondaryUrl && responseHttpStatus != 200
                  && UJC.domainUrl != null)
              {
                closeConnection();
                useSecondaryUrl = false;
                useBackupUrl = true;
                consecutiveFailures = 0;
                continue;
              }
            }
            else
            {

              // Closing clears the redirect, so without an alternate URL the connection is left
              // open and a 301 is sent again to its Location on the next pass, like a 307.
              if (UJC.ipUrl != null || UJC.domainUrl != null)
                closeConnection();

              // ipUrl is preferred over domainUrl. With neither, both flags are cleared and the
              // result is handled on the current URL.
              if (UJC.ipUrl != null)
              {
                useSecondaryUrl = true;
                consecutiveFailures = 0;
                continue;
              }
              else if (UJC.domainUrl != null)
              {
                useSecondaryUrl = false;
                useBackupUrl = true;
                consecutiveFailures = 0;
                continue;
              }

              useSecondaryUrl = false;
              useBackupUrl = false;
            }
          }

          // Marks the request as no longer running, so checkTimeout ignores it.
          lastActivityTime = 0;

          // A pending redirect with any status but 302 skips this block. The request then stays at
          // the head, and resolveUrl sends it to the redirect target on the next pass.
          if (HttpTransport.redirectUrl == null || responseHttpStatus == 302)
          {
            // A 302 is not followed here: its target is passed to openAndRefresh and the pending
            // redirect is cleared.
            if (!currentRequest.cancelled && responseHttpStatus == 302
                && HttpTransport.redirectUrl != null)
            {
              UJC.messageHandler.openAndRefresh(HttpTransport.redirectUrl);
              HttpTransport.redirectUrl = null;
            }

            // Closes after a failure on kept-alive connections, or for a non-cancelled request
            // when the server asked to close or keep-alive is off.
            if ((transportError && UJC.persistentConnection)
                || (!currentRequest.cancelled && ((connection != null && connection.closeAfterResponse) || (!UJC.persistentConnection))))
            {
              closeConnection();
            }

            if (useSecondaryUrl || useBackupUrl)
            {
              // An alternate URL that returns a body accepted by applyServerConfig sends the
              // request again on the primary URL.
              if (responseHttpStatus == 200 && responseBodyBytes != null
                  && UJC.messageHandler.applyServerConfig(responseBodyBytes))
              {
                useSecondaryUrl = false;
                useBackupUrl = false;
                consecutiveFailures = 0;
                continue;
              }
              if (useSecondaryUrl)
              {
                useSecondaryUrl = false;
                if (UJC.domainUrl != null)
                {
                  useBackupUrl = true;
                  consecutiveFailures = 0;
                }
              }
              if (attempts < maxRetries + urlCount && !useBackupUrl
                  && UJC.domainUrl != null)
              {
                useSecondaryUrl = false;
                useBackupUrl = true;
                consecutiveFailures = 0;
                continue;
              }
              // The request is reported with code 1 and removed from the queue, and run returns;
              // the finally then installs a new worker for the remaining queue.
              useSecondaryUrl = false;
              useBackupUrl = false;
              UJC.messageHandler.onHttpResult(currentRequest,
                  1, statusMessage);
              consecutiveFailures = 0;
              // The reported request is not handed on to the replacement worker.
              dropRequests(false);
              return;
            }
            else
            {

              // Code 3 marks a reply that brought neither a body nor an error; an aborted request
              // keeps its status.
              if (!aborted && !transportError && responseBodyBytes == null
                  && responseHttpStatus != 302)
                responseHttpStatus = 3;
            }

            if (!currentRequest.cancelled)
            {
              currentRequest.responseStatus = responseHttpStatus;
              currentRequest.errorMessage = statusMessage;

              // Page "2" without a body goes to the dispatcher, even after an error.
              if ("2".equals(currentRequest.pageName)
                  && responseBodyBytes == null)
              {
                dispatcher.enqueue(currentRequest);
              }
              else if ((transportError && !aborted)
                  || responseHttpStatus == 3)
              {
                // Failures and empty replies are reported without clearAll. A failure after a
                // timeout abort is skipped, because checkTimeout already reported code 4.
                deliverResult(responseHttpStatus, statusMessage, false,
                    currentRequest);
              }
              else if (responseBodyBytes != null
                  && responseBodyBytes.length > 0)
              {

                // Requests with an image URL, page "1" and ajax calls go to
                // the dispatcher; everything else to the message handler.
                currentRequest.encodedBody = responseBodyBytes;
                boolean consumed = false;
                if (currentRequest.url != null
                    || "1".equals(currentRequest.pageName)
                    || "ajax".equals(currentRequest.pageName))
                {
                  currentRequest.responseStatus = responseHttpStatus;
                  currentRequest.errorMessage = statusMessage;

                  dispatcher.enqueue(currentRequest);
                  consumed = true;
                }
                if (!consumed)
                {
                  try
                  {
                    UJC.messageHandler.onHttpResult(currentRequest,
                        responseHttpStatus, statusMessage);
                  }
                  catch (Exception ex)
                  {
                    // If the handler throws, the request is reported as code 2 with clearAll set.
                    deliverResult(2, null, true,
                        currentRequest);
                  }
                }
              }
            }

            // Resets per-request state so the next request starts with a full retry budget on the
            // primary URL.
            responseBodyBytes = null;

            aborted = false;
            attempts = 0;

            useBackupUrl = false;
            useSecondaryUrl = false;
            consecutiveFailures = 0;

            // Removes the finished request and clears currentRequest, so the next pass takes the
            // new head.
            dropRequests(false);

            // After removeDeferred has run, the connection is closed once the current request is
            // done.
            if (cleanupPending)
            {
              closeConnection();
              cleanupPending = false;
            }
          }
        }
      }
    }
    finally
    {
      // Ending run, by the return below or by an escaping error, installs a fresh worker. It
      // takes this dispatcher, and this queue's requests through onItemsChanged, which wakes its
      // thread (already started, and waiting on its own queue), so pending requests are not lost.
      synchronized (UJC.messageHandler.requestWorker)
      {
        UJC.messageHandler.requestWorker = new RequestWorker();
        UJC.messageHandler.requestWorker.dispatcher = this.dispatcher;
        UJC.messageHandler.requestWorker.onItemsChanged(this.queue);

        System.gc();
      }
    }
  }

  /**
   * clearAll empties the queue; otherwise only the current request is removed. In both cases
   * currentRequest becomes null.
   */
  public void dropRequests(boolean clearAll)
  {
    synchronized (queue)
    {
      if (clearAll)
        queue.removeAllElements();
      else
        queue.removeElement(currentRequest);

      currentRequest = null;
    }
  }

  /**
   * Writes the request with the transport chosen by useHttpConnection, then reads the reply. The
   * second check lets a cancel or timeout set by another thread during the write skip the read,
   * and null is returned.
   */
  private Object executeRequest(RequestMessage task) throws Exception
  {
    Object response = null;

    if (!aborted && !task.cancelled)
    {
      if (HttpTransport.useHttpConnection)
        connection.writeHttpRequest(task);
      else
        connection.writeSocketRequest(task);
    }

    if (!task.cancelled && !aborted)
      response = HttpTransport.useHttpConnection ? connection
          .readHttpResponse() : connection.readResponse();

    return response;
  }

  /**
   * Aborts the queue head once more than 120000 ms (2 minutes) have passed since lastActivityTime;
   * a time of 0 is never timed out. It closes the connection and reports code 4 with clearAll. The
   * aborted flag stays set until run finishes the request.
   */
  public void checkTimeout()
  {
    if (lastActivityTime != 0
        && System.currentTimeMillis()-lastActivityTime > 120000L)
    {
      RequestMessage task = null;

      synchronized (queue)
      {
        if (!queue.isEmpty())
        {
          task = (RequestMessage) queue.elementAt(0);
        }
      }

      if (task != null)
      {
        aborted = true;
        closeConnection();
        lastActivityTime = 0;

        deliverResult(4, null, true, task);
      }
    }
  }

  /**
   * Acts when requestType is null or equals the head's type. It marks the head cancelled, closes
   * the connection, tells the dispatcher to skip its current task and reports code 0 with
   * clearAll. An empty queue or a non-matching type does nothing.
   */
  public void cancelRequest(String requestType)
  {
    RequestMessage task = null;

    synchronized (queue)
    {
      if (!queue.isEmpty())
      {
        task = (RequestMessage) queue.elementAt(0);
      }
    }

    if (task != null)
    {
      if (requestType == null || requestType.equals(task.requestType))
      {
        task.cancelled = true;
        closeConnection();
        dispatcher.skipCurrent();
        deliverResult(0, null, true, task);
      }
    }
  }

  public void closeConnection()
  {
    if (connection != null && !connection.closed)
      connection.close();
  }

  /**
   * Picks the primary target: a pending redirect while a connection exists, with a 301 also
   * replacing UJC.serverUrl for later requests. Otherwise the socket server URL is used in socket
   * mode, and UJC.serverUrl in all other cases.
   */
  private String resolveUrl()
  {
    String activeUrl = null;

    if (connection != null && HttpTransport.redirectUrl != null)
    {
      if (HttpTransport.redirectStatus == 301)
      {
        UJC.serverUrl = HttpTransport.redirectUrl;
      }
      activeUrl = HttpTransport.redirectUrl;
    }
    else if (HttpTransport.socketServerUrl != null
        && !HttpTransport.useHttpConnection)
    {
      activeUrl = HttpTransport.socketServerUrl;
    }
    else
    {
      activeUrl = UJC.serverUrl;
    }

    return activeUrl;
  }

  public void completeRequest(int responseCode, String responseMessage,
      RequestMessage task)
  {
    closeConnection();
    deliverResult(responseCode, responseMessage, true, task);
  }

  /**
   * With an empty queue or no task, the result goes straight to onHttpResult. A counted task with
   * clearAll or without url resets the outstanding count, removes all counted messages, failing
   * page "0" ones through handleFailure, and reports unless cancelled. A counted task with url
   * only decrements the count. A non-counted task with url only triggers handleFailure for page
   * "0".
   */
  private void deliverResult(int responseCode, String responseMessage,
      boolean clearAll, RequestMessage task)
  {
    int queueSize;

    synchronized (queue)
    {
      queueSize = queue.size();
    }

    if (queueSize > 0 && task != null)
    {
      if (task.counted)
      {
        if (clearAll || task.url == null)
        {
          queueSize = 0;
          UJC.messageHandler.outstandingCount = 0;

          synchronized (queue)
          {
            // Example: [A counted, B, C counted] removes A (index back to -1, then 0), keeps B at
            // 0, removes C at 1, leaving [B]. A counted current request is removed here too.
            for (; queueSize < queue.size(); queueSize++)
            {
              RequestMessage queued = (RequestMessage) queue.elementAt(queueSize);

              if (queued.counted)
              {
                if (queued.pageName != null
                    && queued.pageName.equals(Integer.toString(0)))
                  UJC.messageHandler.handleFailure(queued);

                queue.removeElementAt(queueSize--);
              }
            }
          }

          if (!task.cancelled)
            UJC.messageHandler.onHttpResult(task, responseCode,
                responseMessage);
        }
        else if (task.url != null)
        {
          if (task.url != null)
          {
            if (task.pageName != null
                && task.pageName.equals(Integer.toString(0)))
              UJC.messageHandler.handleFailure(task);

            // When the last active counted request with a url finishes, all are released.
            UJC.messageHandler.outstandingCount--;
            if (UJC.messageHandler.outstandingCount == 0)
              UJC.messageHandler.refreshCurrentPage();
          }
        }
      }
      else if (task.url != null)
      {
        if (task.pageName != null
            && task.pageName.equals(Integer.toString(0)))
          UJC.messageHandler.handleFailure(task);
      }

    }
    else
      UJC.messageHandler.onHttpResult(task, responseCode, responseMessage);
  }

  private void setUrl(String address)
  {
    address = address.trim();

    if (address.indexOf("://") > -1 && address.startsWith("http://"))
      address = address.substring("http://".length());

    int slash = address.indexOf('/');

    String authority;
    if (slash > -1)
    {
      authority = address.substring(0, slash);
      HttpTransport.path = address.substring(slash);
    }
    else
    {
      authority = address;
      HttpTransport.path = "";
    }

    // host is set only once; later calls with another authority leave it unchanged.
    if (HttpTransport.host == null)
      HttpTransport.host = authority;

    if (authority.indexOf(":") == -1)
      authority += ":" + 80;

    HttpTransport.url = "socket://" + authority;

    // During serverConfigured on the primary URL, a non-empty serviceProxyUrl becomes the socket target,
    // and otherwise the address stays as set. A proxy applies only outside serverConfigured on the
    // primary URL.
    if (UJC.serverConfigured && !useSecondaryUrl && !useBackupUrl
        && UJC.serviceProxyUrl != null && UJC.serviceProxyUrl.trim().length() > 0)
    {
      HttpTransport.url = "socket://" + UJC.serviceProxyUrl;
    }
    else if (UJC.serverConfigured && !(useSecondaryUrl || useBackupUrl))
    {
    }
    else if (UJC.proxyUrl != null)
    {
      HttpTransport.url = "socket://" + UJC.proxyUrl;
    }
  }

  /**
   * Removes each queued message with page name "0", stepping the index back after each removal so
   * the next element is not skipped. It also flags cleanupPending so run closes the connection
   * after its current request.
   */
  public void removeDeferred()
  {
    synchronized (queue)
    {
      if (queue.size() > 0)
      {
        int queueIndex = 0;

        for (; queueIndex < queue.size(); queueIndex++)
        {
          RequestMessage task = (RequestMessage) queue.elementAt(queueIndex);

          if (task.pageName != null
              && task.pageName.equals(Integer.toString(0)))
          {
            queue.removeElement(task);
            queueIndex--;
            task = null;
            cleanupPending = true;
          }
        }
      }
    }
  }

  /**
   * Writes the current request's target into HttpTransport: an image URL for requests with url,
   * else the secondary, backup or resolved primary URL. It does nothing for an aborted or
   * cancelled request.
   */
  private void updateUrl(boolean reset)
  {
    String targetUrl = null;

    if (!aborted && !currentRequest.cancelled)
    {
      // Image requests are fetched from the image root; a leading
      // "imagePath=" prefix is stripped from the asset name.
      if (currentRequest.url != null)
      {
        String asset = currentRequest.url;
        int idx = asset.indexOf("imagePath=");
        if (idx != -1)
        {
          // Example: "a?imagePath=logo.png" becomes "logo.png".
          asset = asset.substring(idx + "imagePath=".length());
        }

        String root = HttpTransport.socketImageUrl != null
            && !HttpTransport.useHttpConnection ? HttpTransport.socketImageUrl
            : UJC.imageUrl;

        if (HttpTransport.useHttpConnection)
        {
          // The full image URL is used as the target, with an empty body.
          targetUrl = root + asset;
          currentRequest.body = "".getBytes();
        }
        else
        {
          // Socket mode: the body carries the asset name.
          targetUrl = root;
          currentRequest.body = asset.getBytes();
        }
      }
      else if (useSecondaryUrl)
      {
        targetUrl = UJC.ipUrl;
      }
      else if (useBackupUrl)
      {
        targetUrl = UJC.domainUrl;
      }
      else
      {
        targetUrl = resolveUrl();
      }

      // The target is rewritten, after closing the connection, only when it changed or reset is
      // set; a null target without reset keeps the previous one.
      if ((targetUrl != null && !targetUrl.equals(lastUrl)) || reset)
      {
        closeConnection();

        lastUrl = targetUrl;
        if (HttpTransport.useHttpConnection)
        {
          HttpTransport.url = targetUrl;
        }
        else
        {
          setUrl(targetUrl);
        }
      }
    }
  }

}
