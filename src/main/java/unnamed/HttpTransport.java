/*
 * Sends one request to the server and reads its reply, either over a raw socket with hand-built
 * HTTP text or through HttpConnection, chosen by useHttpConnection. The socket, the HttpConnection
 * and both streams are static, so all instances share one open connection; redirectUrl and
 * redirectStatus are shared the same way. A caller runs connect, then writeSocketRequest and
 * readResponse on the socket path or writeHttpRequest and readHttpResponse on the HTTP path, then
 * close. Both read methods turn non-200 codes and unwanted 200 content types into a {code,
 * message} String array, and otherwise return the body bytes from readBody.
 */
package unnamed;

import evdelia.ujc.ui.UJC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

// This class is responsible for all data requests/response
public class HttpTransport {

    /**
     * Opened lazily by the first write or read and reused until close sets it back to null,
     * whichever path is in use.
     */
    private static OutputStream outStream = null;
    private static InputStream inStream = null;
    private static SocketConnection socket = null;
    /**
     * Four: the CRLF CRLF that ends a header block.
     */
    private static final int headerEndLength = "\r\n\r\n".length();
    public static String socketServerUrl;
    public static String socketImageUrl;
    public static String host;
    public static String path;
    private static HttpConnection httpConn = null;
    /**
     * Chooses the path in connect, and the matching write and read pair must then be used: the
     * socket methods only use socket, and the HTTP methods only use httpConn.
     */
    public static boolean useHttpConnection = false;
    /**
     * Set only by the read methods when a redirect is taken, and cleared at the start of each read
     * and in close.
     */
    public static String redirectUrl=null;
    public static int redirectStatus=0;
    public static String url;
    /**
     * Cleared by connect; set by readResponse when the server sends Connection: close, and always
     * set by readHttpResponse.
     */
    public boolean closeAfterResponse;
    /**
     * Reset at each read; true only when the Cache-Control value is exactly no-cache.
     */
    public boolean noCache=false;
    public boolean closed;
    public String contentType;

    /**
     * Opens url as an HttpConnection or a SocketConnection. Failures while setting options are
     * ignored, but a failure in Connector.open propagates, and closed stays as it was.
     */
    public void connect() throws Exception {
        closeAfterResponse = false;
        if (useHttpConnection) {
            httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            try { //disable persistence
                httpConn.setRequestProperty("Connection", "Close");
            } catch(Exception e){}
        }
        else {
            socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true);
            try {
                if (UJC.persistentConnection) {
                    socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
                }
                // DELAY 0 turns off small-packet batching so the request goes out at once; LINGER
                // 0 disables the wait for unsent data on close.
                socket.setSocketOption(SocketConnection.DELAY, 0);
                socket.setSocketOption(SocketConnection.LINGER, 0);
            } catch(Exception e){}
        }
        closed = false;
    }

    /**
     * Builds the whole HTTP request as text and writes it in one call. It is a POST carrying
     * req.body when the request has no url or no body and neither alternate-URL flag is set; every
     * other case is a GET, and its body text, if any, is treated as a page name appended to path.
     */
    public void writeSocketRequest(RequestMessage req) throws Exception {
        StringBuffer headers = new StringBuffer();
        byte[] request;
        if ((req.url == null || req.body == null) && !RequestWorker.useSecondaryUrl && !RequestWorker.useBackupUrl) {
            if (UJC.proxyUrl != null || (UJC.serverConfigured && UJC.serviceProxyUrl != null && UJC.serviceProxyUrl.trim().length() > 0)) {
                headers.append("POST ").append("http://").append(host).append(path).append(RequestWorker.httpVersion);
            } else {
                headers.append("POST ").append(path).append(RequestWorker.httpVersion);
            }

            byte[] body = req.body;
            if (body == null) {
                // A null body becomes zero bytes, so Content-Length is sent as 0.
                body = "".getBytes();
            }
            // Always application/binary on this path, whatever req carries.
            String contentType = "application/binary";
            if (req.headers != null) {
                for (int count = 0; count < req.headers.size(); count++) {
                    Attributes header = (Attributes) req.headers.elementAt(count);
                    // Each Attributes pair is written as name:value with no space after the colon.
                    headers.append(header.name).append(":").append(header.value);
                    headers.append("\r\n");
                }
            }
            if (!UJC.persistentConnection) {
                headers.append("Connection: close\r\n");
            }
            headers.append("Host: ").append(host).append("\r\n");
            headers.append("Content-Length: ").append(Integer.toString(body.length)).append("\r\n");
            headers.append("Content-Type").append(":").append(contentType).append("\r\n");
            if(UJC.messageHandler.currentPageName !=null)
               headers.append("X-Unique-ID: ").append(UJC.messageHandler.currentPageName).append("\r\n");
            if(UJC.messageHandler.sessionId !=null)
              headers.append("X-Session-ID: ").append(UJC.messageHandler.sessionId).append("\r\n");
           if(UJC.groupId!=null)
        	   {
            headers.append("x-group").append(":").append(" ").append(UJC.groupId).append("\r\n");
        	   }
             // The device token is sent only with the two start request types named here.
             if(UJC.pushPort!=null&&("StartAppln_Req".equals(req.requestType)||"StartAppln_ReqPage".equals(req.requestType)))
           {
            headers.append("x-device-token").append(":").append(UJC.pushPort).append("\r\n");
                                 }  
            // A blank line ends the headers, and the body is copied right after them. E.g. 120
            // header characters and a 30-byte body give a 150-byte request with the body starting
            // at index 120.
            headers.append("\r\n");
            request = new byte[headers.toString().length() + body.length];
            System.arraycopy(headers.toString().getBytes(), 0, request, 0, headers.toString().length());
            System.arraycopy(body, 0, request, headers.toString().length(), body.length);
        } else {
            // The body bytes are read as the page name. When an alternate URL is selected, the
            // page name is dropped and the request goes to path alone.
            String pageName = req.body == null ? "" : new String(req.body);
            String alternateUrl = null;
            if (RequestWorker.useSecondaryUrl) {
                alternateUrl = UJC.ipUrl;
            } else if (RequestWorker.useBackupUrl) {
                alternateUrl = UJC.domainUrl;
            }
            if (alternateUrl != null) {
                pageName = "";
            }

            if (UJC.proxyUrl != null || (UJC.serverConfigured && UJC.serviceProxyUrl != null && UJC.serviceProxyUrl.trim().length() > 0)) {
                headers.append("GET ").append("http://").append(host).append(path).append(pageName).append(RequestWorker.httpVersion);
            } else {
                headers.append("GET ").append(path).append(pageName).append(RequestWorker.httpVersion);
            }
           if(UJC.messageHandler.currentPageName !=null)
               headers.append("X-Unique-ID: ").append(UJC.messageHandler.currentPageName).append("\r\n");
            if(UJC.messageHandler.sessionId !=null)
              headers.append("X-Session-ID: ").append(UJC.messageHandler.sessionId).append("\r\n");
           if(UJC.groupId!=null)
          	   {
              headers.append("x-group").append(":").append(" ").append(UJC.groupId).append("\r\n");
          	   }
            if (!UJC.persistentConnection) {
                headers.append("Connection: close\r\n");
            }
            // Host comes last, followed by the blank line; this GET sends no Content-Length and no
            // body.
            headers.append("Host: ").append(host).append("\r\n").append("\r\n");

            request = new byte[headers.toString().length()];
            System.arraycopy(headers.toString().getBytes(), 0, request, 0, headers.toString().length());
        }
        // The stream is static, so later requests over the same socket reuse it.
        if (outStream == null) {
            outStream = socket.openOutputStream();
        }
        outStream.write(request);
        outStream.flush();
    }

    /**
     * Reads the status line and headers byte by byte, parses the code and the headers it needs,
     * then either returns a {code, message} pair or reads the body. Fields from the previous
     * response are cleared first so that stale redirect, cache or type values do not carry over.
     */
    public Object readResponse() throws Exception, OutOfMemoryError {
        redirectUrl=null;
        redirectStatus =0;
        noCache=false;
        contentType=null;
        if (inStream == null) {
            inStream = socket.openInputStream();
        }
        int b = -1;
        StringBuffer headers = new StringBuffer();
        // Stops at the first CRLF CRLF, which leaves the stream at the start of the body. If the
        // stream ends first, whatever was read is parsed as headers.
        while ((b = inStream.read()) != -1) {
            headers.append((char) b);
            if (headers.length() > headerEndLength && headers.toString().substring(headers.length() - headerEndLength).equals("\r\n\r\n")) {
                break;
            }
        }
        // An empty read means the peer closed before sending any header byte.
        if (headers == null || headers.length() == 0) {
            throw new IOException("");
        }
        int responseCode = 0;
        // Characters 9 to 11 of the status line hold the code, so "HTTP/1.1 302 Found" gives
        // "302". A non-numeric code leaves 0, which skips both code checks below and goes straight
        // to readBody.
        if (headers.length() > 12) {
            String codeText = headers.toString().substring(9, 12);
            try {
                responseCode = Integer.parseInt(codeText);
            } catch (Exception e) {
                responseCode = 0;
            }
        }
        String[] headerList = splitLines(headers.toString());
        String responseMessage = null;
        String loc = null;
        int contentLength = -1;
        // Names are matched on a lower-cased copy. The Location and Content-Type values are cut
        // from the original line so their case is kept. The status line also passes through this
        // loop but matches none of the names.
        if (headerList.length > 0) {
            //first line is the status
            responseMessage = headerList[0].substring(12).trim();

            //now process the headers
            for (int count = 0; count < headerList.length; ++count) {
                String line = headerList[count].trim().toLowerCase();
                if (line.startsWith("content-length")) {
                    // A non-numeric Content-Length throws NumberFormatException out of
                    // readResponse.
                    contentLength = Integer.parseInt(line.substring(line.indexOf(":") + 1).trim());
                } else if (line.startsWith("connection:")) {
                    String connHdr = line.substring(line.indexOf(":") + 1).trim();
                    if (connHdr.equals("close")) {
                        closeAfterResponse = true;
                    }
                } else if (line.startsWith("location")) {
                    // The colon index taken from the lower-cased line also fits the original,
                    // because lower-casing keeps the length.
                    loc = headerList[count].trim().substring(line.indexOf(":") + 1).trim();
                } else if (line.startsWith("cache-control") && "no-cache".equals(headerList[count].trim().substring(line.indexOf(":") + 1).trim())) {
                    noCache = true;
                } else if (line.startsWith("Content-Type".toLowerCase())) {
                    contentType = headerList[count].trim().substring(line.indexOf(":") + 1).trim();
                }
            }
        }
        // Any non-200 code is returned as {code, message}. 301, 302 and 307 are recorded as
        // redirects only when UJC.followRedirects is set. 301 counts even without a Location header, and 302
        // or 307 without one falls through to readBody.
        if (responseCode > 0 && responseCode != 200) {
            if (!UJC.followRedirects || (responseCode != HttpConnection.HTTP_MOVED_PERM && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_TEMP_REDIRECT)) {
                return new String[]{Integer.toString(responseCode), responseMessage};
            }
            if (UJC.followRedirects && (loc != null || responseCode == HttpConnection.HTTP_MOVED_PERM)) {
                redirectStatus = responseCode;
                redirectUrl = loc;
                return new String[]{Integer.toString(responseCode), responseMessage};
            }
        } else if (!RequestWorker.useSecondaryUrl && !RequestWorker.useBackupUrl && responseCode == 200 && (contentType == null || (!contentType.startsWith("image/") && !contentType.startsWith("application/vnd.wap.wbxml")))) {
            // On the primary URL, a 200 reply whose Content-Type is missing, or is neither image/
            // nor WBXML, is not read. It comes back as code 6 with a logon message instead.
            return new String[]{ Integer.toString(6),"Unable to connect. Additional logon information may be required. Please open browser and logon."};
        }
        // Reached for a 200 that passed the check above, for any 200 on an alternate URL, and for
        // a code of 0.
        return readBody(contentLength);
    }

    /**
     * Sets the method and headers on the open HttpConnection and writes the body, using the same
     * POST-or-GET rule as writeSocketRequest. For GET the body is replaced by zero bytes, so
     * page-name text in req.body is not sent on this path.
     */
    public void writeHttpRequest(RequestMessage req) throws Exception {
        byte[] request;
        // A missing body is sent as zero bytes with Content-Length 0, as on the socket.
        request = req.body == null ? "".getBytes() : req.body;
        if ((req.url == null || req.body == null) && !RequestWorker.useSecondaryUrl && !RequestWorker.useBackupUrl) {
            httpConn.setRequestMethod(HttpConnection.POST);
            if (req.headers != null) {
                for (int count = 0; count < req.headers.size(); count++) {
                    Attributes header = (Attributes) req.headers.elementAt(count);
                    httpConn.setRequestProperty(header.name, header.value);
                }
            }
            String contentType = "application/binary";
            httpConn.setRequestProperty("Content-Type", contentType);
            httpConn.setRequestProperty("Content-Length", Integer.toString(request.length));
        } else {
            httpConn.setRequestMethod(HttpConnection.GET);
            request = "".getBytes();
        }
      if(UJC.messageHandler.currentPageName!=null)
        httpConn.setRequestProperty("X-Unique-ID", UJC.messageHandler.currentPageName);
      if (UJC.messageHandler.sessionId!= null) {
            httpConn.setRequestProperty("X-Session-ID", UJC.messageHandler.sessionId);
      }
      if(UJC.groupId!=null)
      httpConn.setRequestProperty("x-group", UJC.groupId);
      if(UJC.pushPort!=null&&("StartAppln_Req".equals(req.requestType)||"StartAppln_ReqPage".equals(req.requestType)))
         httpConn.setRequestProperty("x-device-token", UJC.pushPort);
       // Writing and flushing this stream sends the request; readHttpResponse then collects the
       // reply.
       if (outStream == null) {
            outStream = httpConn.openOutputStream();
        }
        outStream.write(request);
        outStream.flush();
    }

    /**
     * Takes the status, length and headers from HttpConnection instead of parsing text, then
     * applies the same redirect and content-type rules as readResponse.
     */
    public Object readHttpResponse() throws Exception, OutOfMemoryError {
        redirectUrl=null;
        redirectStatus =0;
        noCache=false;
        contentType=null;
        if (inStream == null) {
            // Opening the input stream makes the connection send the request if it has not already
            // gone.
            inStream = httpConn.openInputStream();
        }
        int responseCode = httpConn.getResponseCode();
        String responseMessage = httpConn.getResponseMessage();
        int contentLength = -1;
        // getLength gives -1 when the length is unknown, and readBody then reads to the end of the
        // stream.
        contentLength = (int) httpConn.getLength();
        // This path always treats the connection as finished after one reply, matching the
        // Connection: Close header set in connect.
        closeAfterResponse = true;
        String loc = httpConn.getHeaderField("location");

        String cacheControl = httpConn.getHeaderField("cache-control");
        if (cacheControl != null && "no-cache".equals(cacheControl.trim())) {
            noCache = true;
        } 
        contentType = httpConn.getHeaderField("Content-Type");
        if (responseCode > 0 && responseCode != 200) {
            if (!UJC.followRedirects || (responseCode != HttpConnection.HTTP_MOVED_PERM && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_TEMP_REDIRECT)) {
                return new String[]{Integer.toString(responseCode), responseMessage};
            }
            if (UJC.followRedirects && (loc != null || responseCode == HttpConnection.HTTP_MOVED_PERM)) {
                redirectStatus = responseCode;
                redirectUrl = loc;
                return new String[]{Integer.toString(responseCode), responseMessage};
            }
        } else if (!RequestWorker.useSecondaryUrl && !RequestWorker.useBackupUrl && responseCode == 200 && (contentType == null || (!contentType.startsWith("image/") && !contentType.startsWith("application/vnd.wap.wbxml")))) {
            return new String[]{ Integer.toString(6),"Unable to connect. Additional logon information may be required. Please open browser and logon."};
        }
        return readBody(contentLength);
    }

    /**
     * Reads exactly contentLength bytes in chunks of at most 4096, or reads to the end of the
     * stream when the length is negative; a zero length returns null. E.g. 10000 bytes arrive as
     * 4096, 4096 and 1808 if each read fills its request. An early end of stream returns the
     * shorter array without an error.
     */
    private byte[] readBody(int contentLength) throws Exception, OutOfMemoryError {
        byte[] body = null;
        if (contentLength > 0) {
            //get exact number of bytes mentioned in contentLength
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[Math.min(contentLength, 4096)];
            int read = -1;
            while (contentLength > 0) {
                // A read never asks for more than what remains, so bytes of a later response on a
                // kept-alive socket are left unread.
                read = inStream.read(chunk, 0, Math.min(contentLength, chunk.length));
                if (read < 0) {
                    break;
                }
                bos.write(chunk, 0, read);
                contentLength -= read;
            }
            body = bos.toByteArray();
        } else if (contentLength == 0) {
            return null;
        } else {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int b = -1;
            while ((b = inStream.read()) != -1) {
                bos.write(b);
            }
            body = bos.toByteArray();
        }
        return body;
    }

    /**
     * Each resource is closed in its own try, so one failing close does not stop the rest. All
     * shared references are then nulled, and the next connect and write open fresh ones.
     */
    public void close() {
      redirectUrl = null;
      redirectStatus =0;
        try {
            if (inStream != null) {
                inStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (outStream != null) {
                outStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socket = null;
        try {
            if (httpConn != null) {
                httpConn.close();
            }
        } catch (Exception e) {
        }
        httpConn = null;
        inStream = null;
        outStream = null;
        closed = true;
    }

    /**
     * Splits on runs of CR and LF, so empty lines vanish: "A\r\nB\r\n\r\n" gives {"A","B"}. Text
     * with no break gives one element, an empty string gives {""}, and null gives null.
     */
    private static String[] splitLines(String message) {
        String[] output = null;
        if (message != null) {
            int inlen = message.length();
            int pos = 0;
            int start = 0;
            Vector vect = new Vector();
            for (pos = 0; pos < inlen; ++pos) {
                if (message.charAt(pos) == '\r' || message.charAt(pos) == '\n') {
                    vect.addElement(message.substring(start, pos));
                    // Skips the whole run. The for loop's own increment then passes over the first
                    // character of the next line, which cannot be a break at that point.
                    while (pos < inlen && (message.charAt(pos) == '\r' || message.charAt(pos) == '\n')) {
                        ++pos;
                    }
                    start = pos;
                }
            }
            if (start < inlen || start == 0) {
                vect.addElement(message.substring(start));
            }
            output = new String[vect.size()];
            vect.copyInto(output);
        }
        return output;
    }
}
