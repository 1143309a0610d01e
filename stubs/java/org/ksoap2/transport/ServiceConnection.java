// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One HTTP exchange that carries a SOAP call.
 */
public interface ServiceConnection {
    void connect() throws IOException;

    void disconnect();

    InputStream getErrorStream();

    String getHost();

    String getPath();

    int getPort();

    int getResponseCode() throws IOException;

    List getResponseProperties();

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    void setChunkedStreamingMode();

    void setFixedLengthStreamingMode(int contentLength);

    void setRequestMethod(String requestMethod) throws IOException;

    void setRequestProperty(String key, String value);
}
