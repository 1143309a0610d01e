// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2.transport;

import java.io.IOException;
import java.util.List;

/**
 * An HTTP error status that carried no SOAP reply, with the reply's headers.
 */
public class HttpResponseException extends IOException {
    private final int statusCode;
    private final List responseHeaders;

    public HttpResponseException(String message, int statusCode, List responseHeaders) {
        super(message);
        this.statusCode = statusCode;
        this.responseHeaders = responseHeaders;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public List getResponseHeaders() {
        return responseHeaders;
    }
}
