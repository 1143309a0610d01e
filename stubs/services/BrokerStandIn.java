// A plain stand-in for the ad broker (an ad service, not rebuilt). It offers every file of its
// creatives folder as one VAST ad, with the x-adspace-sov and x-adspace-avg-duration headers, lists
// the creatives for prefetch, serves them with HEAD, Range and ETag, and records the impression and
// error calls that it receives.
//
//   java stubs/services/BrokerStandIn.java <creatives-folder> [port]
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class BrokerStandIn {
    private final File creatives;
    private final HttpServer server;
    /** The impression and error calls received, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public BrokerStandIn(File creatives, int port) throws IOException {
        this.creatives = creatives;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/vast/device/request/", this::request);
        server.createContext("/vast/device/prefetch/", exchange -> {
            StringBuilder json = new StringBuilder("[");
            for (File file : files()) {
                json.append(json.length() > 1 ? "," : "").append('"').append(address()).append("/creative/").append(file.getName()).append('"');
            }
            send(exchange, 200, "application/json", json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/creative/", this::creative);
        server.createContext("/impression/", this::record);
        server.createContext("/error/", this::record);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        BrokerStandIn broker = new BrokerStandIn(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Ad broker stand-in at " + broker.address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private File[] files() {
        File[] files = creatives.listFiles();
        Arrays.sort(files);
        return files;
    }

    private void request(HttpExchange exchange) throws IOException {
        StringBuilder vast = new StringBuilder("<VAST version=\"3.0\">");
        for (File file : files()) {
            BufferedImage image = ImageIO.read(file);
            String id = file.getName();
            vast.append("<Ad id=\"").append(id).append("\"><InLine><AdTitle>").append(id).append("</AdTitle>")
                    .append("<Impression>").append(address()).append("/impression/").append(id).append("?at=[TIMESTAMP]</Impression>")
                    .append("<Error>").append(address()).append("/error/").append(id).append("?code=[ERRORCODE]</Error>")
                    .append("<Creatives><Creative id=\"").append(id).append("\"><Linear><Duration>00:00:10</Duration><MediaFiles>")
                    .append("<MediaFile type=\"image/png\" width=\"").append(image.getWidth()).append("\" height=\"").append(image.getHeight()).append("\">")
                    .append(address()).append("/creative/").append(id).append("</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>");
        }
        exchange.getResponseHeaders().add("x-adspace-sov", "600");
        exchange.getResponseHeaders().add("x-adspace-avg-duration", "10");
        send(exchange, 200, "application/xml", vast.append("</VAST>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void creative(HttpExchange exchange) throws IOException {
        File file = new File(creatives, exchange.getRequestURI().getPath().substring("/creative/".length()));
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("ETag", md5(bytes));
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the start of a Range is read. For a 1000-byte file, bytes=100-199 returns bytes
            // 100 to 999, whereas HTTP asks for just those 100 bytes.
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(exchange, 206, null, Arrays.copyOfRange(bytes, from, bytes.length));
        } else {
            send(exchange, 200, null, bytes);
        }
    }

    private void record(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().toString();
        calls.add(call);
        System.out.println("Ad broker stand-in: " + call);
        send(exchange, 200, "text/plain", new byte[0]);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().add("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
