// A stand-in for the licence server: it refuses every display ("D", not licensed). It makes no
// licence and no key.
//
//   java stubs/services/LicenceStandIn.java [port]
package services;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class LicenceStandIn {
    private final HttpServer server;

    public LicenceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/licence_3.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            System.out.println("Licence stand-in: refused a licence request");
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('D');
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        LicenceStandIn licence = new LicenceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Licence stand-in at " + licence.address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
