/*
 * Carries one request's body, headers, URL and type to the transport, plus fields for its outcome.
 */
package unnamed;

import java.util.Vector;

/**
 * Fields default to requestId -1, counted true and responseStatus 200.
 */
public class RequestMessage {

    public byte[] body;
    public byte[] encodedBody;
    /**
     * Holds Attributes entries; the transport sends each name and value as a request header.
     */
    public Vector headers;
    public String url;
    public boolean noCache, cancelled;
    public int requestId = -1;
    public String pageName;
    public String requestType;
    public boolean counted = true;
    public String referrer;
    public int responseStatus = 200;
    public String errorMessage;
}
