package app.webserver;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a default TLS socket factory and enables TLS protocols on every socket it hands out,
 * whichever createSocket overload made it.
 */
public final class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory {
    public SSLSocketFactory delegate;

    public TlsSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments select the platform's default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
            this.delegate = sslContext.getSocketFactory();
        } catch (Throwable error) {
            // Checked exceptions from context setup pass out unwrapped, though the constructor
            // declares none.
            throw rethrow(error);
        }
    }

    /**
     * Keeps only enabled protocols whose name contains "TLS", so SSL-named ones are dropped, then
     * adds TLSv1.1 and TLSv1.2 if they are absent. Non-SSL sockets are left untouched.
     * setEnabledProtocols rejects a name the socket does not support.
     */
    public static void enableModernTls(Socket socket) {
        if (!(socket instanceof SSLSocket)) {
            return;
        }
        ArrayList supportedProtocols = new ArrayList();
        SSLSocket sslSocket = (SSLSocket) socket;
        for (String p : sslSocket.getEnabledProtocols()) {
            if (p.toUpperCase().contains("TLS")) {
                supportedProtocols.add(p);
            }
        }
        if (!supportedProtocols.contains("TLSv1.1")) {
            supportedProtocols.add("TLSv1.1");
        }
        if (!supportedProtocols.contains("TLSv1.2")) {
            supportedProtocols.add("TLSv1.2");
        }
        sslSocket.setEnabledProtocols((String[])supportedProtocols.toArray(new String[supportedProtocols.size()]));
    }

    /**
     * The socket is unconnected here, so the protocol list is in place before any handshake
     * starts.
     */
    public final Socket createSocket() {
        try {
            Socket createSocket = this.delegate.createSocket();
            enableModernTls(createSocket);
            return createSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    public final String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; protocols are still set before the handshake.
     */
    public final Socket createSocket(Socket socket, String str, int i, boolean z) {
        try {
            Socket createSocket = this.delegate.createSocket(socket, str, i, z);
            enableModernTls(createSocket);
            return createSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(String str, int i) {
        try {
            Socket createSocket = this.delegate.createSocket(str, i);
            enableModernTls(createSocket);
            return createSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(String str, int i, InetAddress inetAddress, int i2) {
        try {
            Socket createSocket = this.delegate.createSocket(str, i, inetAddress, i2);
            enableModernTls(createSocket);
            return createSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(InetAddress inetAddress, int i) {
        try {
            Socket createSocket = this.delegate.createSocket(inetAddress, i);
            enableModernTls(createSocket);
            return createSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) {
        try {
            Socket createSocket = this.delegate.createSocket(inetAddress, i, inetAddress2, i2);
            enableModernTls(createSocket);
            return createSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
