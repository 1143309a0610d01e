/*
 * Hands out TLS sockets from a default-initialised TLS context. Each created socket first passes
 * through enableModernTls, which limits its enabled protocols to TLS versions and makes sure
 * TLSv1.1 and TLSv1.2 are included. Cipher-suite queries go straight to the wrapped factory. Any
 * failure, checked or not, is rethrown unchanged without being declared.
 */
package app.webserver;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends javax.net.ssl.SSLSocketFactory {
    public SSLSocketFactory delegate;

    public TlsSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            this.delegate = sslContext.getSocketFactory();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Sockets that are not SSLSockets are returned untouched. Enabled protocols whose names lack
     * "TLS" in any case are dropped, and the two versions are added if absent. For example,
     * {SSLv3, TLSv1} becomes {TLSv1, TLSv1.1, TLSv1.2}. If the socket does not support an added
     * name, setEnabledProtocols throws, and createSocket passes that on.
     */
    public static void enableModernTls(Socket socket) {
        if (!(socket instanceof SSLSocket)) {
            return;
        }
        ArrayList<String> supportedProtocols = new ArrayList<>();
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
        sslSocket.setEnabledProtocols(supportedProtocols.toArray(new String[supportedProtocols.size()]));
    }

    /**
     * Every createSocket overload follows the same pattern: create through the delegate, adjust
     * the protocols, then return. Any exception escapes unchanged through rethrow.
     */
    public final Socket createSocket() {
        try {
            Socket tlsSocket = this.delegate.createSocket();
            enableModernTls(tlsSocket);
            return tlsSocket;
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

    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) {
        try {
            Socket tlsSocket = this.delegate.createSocket(socket, host, port, autoClose);
            enableModernTls(tlsSocket);
            return tlsSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(String host, int port) {
        try {
            Socket tlsSocket = this.delegate.createSocket(host, port);
            enableModernTls(tlsSocket);
            return tlsSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) {
        try {
            Socket tlsSocket = this.delegate.createSocket(host, port, localAddress, localPort);
            enableModernTls(tlsSocket);
            return tlsSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(InetAddress address, int port) {
        try {
            Socket tlsSocket = this.delegate.createSocket(address, port);
            enableModernTls(tlsSocket);
            return tlsSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
        try {
            Socket tlsSocket = this.delegate.createSocket(address, port, localAddress, localPort);
            enableModernTls(tlsSocket);
            return tlsSocket;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure the cast is never checked, so the original throwable object itself is
        // thrown. The RuntimeException return type only lets callers write "throw rethrow(e)" so
        // the compiler sees the method end there.
        throw (T) thrown;
    }
}
