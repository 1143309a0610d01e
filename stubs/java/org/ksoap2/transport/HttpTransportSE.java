// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts a SOAP envelope over the connection that a subclass supplies and reads the reply into it.
 */
public abstract class HttpTransportSE {
    protected String url;
    protected int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /**
     * Abstract here, so a subclass must supply the connection, whereas ksoap2's HttpTransportSE is
     * concrete and opens its own.
     */
    public abstract ServiceConnection getServiceConnection() throws IOException;

    /**
     * A 200 or 202 reply, or an error status with an XML body (a SOAP Fault), is parsed into the
     * envelope; any other status throws HttpResponseException with the reply's headers.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        SoapSerializationEnvelope soap = (SoapSerializationEnvelope) envelope;
        byte[] request = soap.write().getBytes(StandardCharsets.UTF_8);
        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestMethod("POST");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.openOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            InputStream in = status == 200 || status == 202 ? connection.openInputStream() : connection.getErrorStream();
            byte[] reply = in == null ? new byte[0] : readAll(in);
            boolean xml = new String(reply, 0, Math.min(reply.length, 200), StandardCharsets.UTF_8).contains("Envelope");
            if (status != 200 && status != 202 && !xml) {
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, connection.getResponseProperties());
            }
            soap.parse(new ByteArrayInputStream(reply));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
