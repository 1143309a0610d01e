// A plain stand-in for the pairing service (a sign-in service, not rebuilt): it issues a code to a
// display, and once the code is claimed it hands over the CMS address and key given with the claim.
//
//   java stubs/services/PairingStandIn.java [port]
//   curl -X POST 'http://127.0.0.1:<port>/claim?user_code=<code>&cmsAddress=<cms>&cmsKey=<key>'
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PairingStandIn {
    private final HttpServer server;
    /** user code -> device code, and user code -> the claimed CMS address and key. */
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String[]> claims = new HashMap<>();

    public PairingStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/generateCode", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String userCode = String.format("%06d", new SecureRandom().nextInt(1000000));
            String deviceCode = UUID.randomUUID().toString();
            synchronized (this) {
                devices.put(userCode, deviceCode);
            }
            System.out.println("Pairing stand-in: issued code " + userCode);
            send(exchange, "{\"user_code\":\"" + userCode + "\",\"device_code\":\"" + deviceCode + "\"}");
        });
        server.createContext("/getDetails", exchange -> {
            Map<String, String> query = query(exchange);
            String[] claim;
            synchronized (this) {
                claim = query.getOrDefault("device_code", "").equals(devices.get(query.get("user_code"))) ? claims.get(query.get("user_code")) : null;
            }
            send(exchange, claim == null ? "{\"message\":\"Not claimed\"}" : "{\"cmsAddress\":\"" + claim[0] + "\",\"cmsKey\":\"" + claim[1] + "\"}");
        });
        server.createContext("/claim", exchange -> {
            Map<String, String> query = query(exchange);
            boolean known;
            synchronized (this) {
                known = devices.containsKey(query.get("user_code"));
                if (known) {
                    claims.put(query.get("user_code"), new String[]{query.get("cmsAddress"), query.get("cmsKey")});
                }
            }
            System.out.println("Pairing stand-in: claim of " + query.get("user_code") + (known ? " accepted" : " refused"));
            send(exchange, known ? "{\"claimed\":true}" : "{\"message\":\"Unknown code\"}");
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        PairingStandIn pairing = new PairingStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Pairing stand-in at " + pairing.address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
