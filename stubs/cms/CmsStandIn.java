// A local stand-in for the CMS that the player registers with and collects from (a CMS cannot be had
// here). It answers the XMDS SOAP calls from the files of a content folder, and stores what the
// player uploads in an output folder, printing one line for each.
//
//   java stubs/cms/CmsStandIn.java <content-folder> <output-folder> [port]
//
// Content folder: cms.properties (serverKey=..., and code.<layoutId>=<code> for each layout that has a
// layout code, sent as the code of its RequiredFiles entry), display.xml (the display settings that
// RegisterDisplay hands out; a screenShotRequested of 1 is sent until a screenshot has arrived),
// schedule.xml, library/ (layouts as <layoutId>.xlf and media files), resources/
// (<layoutId>_<regionId>_<mediaId>.html, served by GetResource).
package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class CmsStandIn {
    public static final int XMDS_VERSION = 6;

    private final File content;
    private final File output;
    private final HttpServer server;

    public CmsStandIn(File content, File output, int port) throws IOException {
        this.content = content;
        this.output = output;
        output.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/xmds.php", this::xmds);
        server.createContext("/clock", exchange -> send(exchange, 200, "text/plain",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date())));
        // Every licence request is refused with 403 and an empty body, whatever it holds, unlike a
        // working licence service, which decides by the request.
        server.createContext("/android_licence.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            record("licence", "refused a licence request");
            send(exchange, 403, "text/plain", "");
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        CmsStandIn cms = new CmsStandIn(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("CMS stand-in at " + cms.address());
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void xmds(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (query.equals("what")) {
            send(exchange, 200, "text/plain", String.valueOf(XMDS_VERSION));
            return;
        }
        try {
            Map<String, String> request = new HashMap<>();
            String method = parse(exchange.getRequestBody(), request);
            String result = answer(method, request);
            String element = method.equals("getFile") ? "file" : "result";
            String type = method.equals("getFile") ? "base64Binary" : "string";
            send(exchange, 200, "text/xml", envelope("<ns1:" + method + "Response><" + element + " xsi:type=\"xsd:" + type + "\">"
                    + escape(result) + "</" + element + "></ns1:" + method + "Response>"));
        } catch (Exception e) {
            send(exchange, 500, "text/xml", envelope("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Sender</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></SOAP-ENV:Fault>"));
        }
    }

    private String answer(String method, Map<String, String> request) throws Exception {
        Properties cms = new Properties();
        try (InputStream in = new FileInputStream(new File(content, "cms.properties"))) {
            cms.load(in);
        }
        if (!cms.getProperty("serverKey", "").equals(request.get("serverKey"))) {
            throw new Exception("Server key is not valid");
        }
        switch (method) {
            case "registerDisplay":
                record("registration", "display " + request.get("hardwareKey") + " named " + request.get("displayName") + " registered");
                String settings = read(new File(content, "display.xml"));
                String children = settings.substring(settings.indexOf('>') + 1, settings.lastIndexOf('<'));
                // A requested screenshot is asked for until one has arrived.
                if (new File(output, "screenshot.jpg").exists()) {
                    children = children.replace("<screenShotRequested>1</screenShotRequested>", "<screenShotRequested>0</screenShotRequested>");
                }
                return "<display code=\"READY\" message=\"Display is active and ready to start.\" checkRf=\""
                        + crc(requiredFiles(cms)) + "\" checkSchedule=\"" + crc(read(new File(content, "schedule.xml")))
                        + "\" date=\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\">" + children + "</display>";
            case "schedule":
                return read(new File(content, "schedule.xml"));
            case "requiredFiles":
                return requiredFiles(cms);
            case "getFile":
                File file = libraryFile(request.get("fileType"), request.get("fileId"));
                byte[] bytes = Files.readAllBytes(file.toPath());
                int offset = (int) Double.parseDouble(request.get("chunkOffset"));
                int size = (int) Double.parseDouble(request.get("chuckSize"));
                return Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, Math.min(offset, bytes.length), Math.min(offset + size, bytes.length)));
            case "getResource":
                return read(new File(content, "resources/" + request.get("layoutId") + "_" + request.get("regionId") + "_" + request.get("mediaId") + ".html"));
            case "mediaInventory":
                return store("mediaInventory.xml", request.get("mediaInventory"), false);
            case "notifyStatus":
                return store("status.json", request.get("status"), true);
            case "submitLog":
                return store("log.xml", request.get("logXml"), true);
            case "submitStats":
                return store("stats.xml", request.get("statXml"), true);
            case "submitScreenshot":
                Files.write(new File(output, "screenshot.jpg").toPath(), Base64.getMimeDecoder().decode(request.get("screenShot")));
                record("submitScreenshot", "stored screenshot.jpg");
                return "true";
            case "reportFaults":
                return store("faults.json", request.get("fault"), true);
            default:
                throw new Exception("Unknown method " + method);
        }
    }

    /** The library's files: layouts by id with their code, media with their size and MD5, and the resources. */
    private String requiredFiles(Properties cms) throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        File[] files = new File(content, "library").listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            String md5 = md5(files[i]);
            if (name.endsWith(".xlf")) {
                String id = name.substring(0, name.length() - 4);
                xml.append("<file type=\"layout\" id=\"").append(id).append("\" path=\"").append(id);
                if (cms.getProperty("code." + id) != null) {
                    xml.append("\" code=\"").append(escape(cms.getProperty("code." + id)));
                }
            } else {
                xml.append("<file type=\"media\" id=\"").append(i + 1).append("\" path=\"").append(escape(name));
            }
            xml.append("\" size=\"").append(files[i].length()).append("\" md5=\"").append(md5).append("\"/>");
        }
        File[] resources = new File(content, "resources").listFiles();
        for (File resource : resources == null ? new File[0] : resources) {
            String[] ids = resource.getName().replace(".html", "").split("_");
            xml.append("<file type=\"resource\" id=\"").append(ids[2]).append("\" layoutid=\"").append(ids[0])
                    .append("\" regionid=\"").append(ids[1]).append("\" mediaid=\"").append(ids[2])
                    .append("\" updated=\"").append(resource.lastModified() / 1000).append("\"/>");
        }
        return xml.append("</files>").toString();
    }

    private File libraryFile(String type, String id) throws Exception {
        File[] files = new File(content, "library").listFiles();
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            boolean layout = files[i].getName().endsWith(".xlf");
            if (type.equals("layout") ? layout && files[i].getName().equals(id + ".xlf") : !layout && String.valueOf(i + 1).equals(id)) {
                return files[i];
            }
        }
        throw new Exception("No " + type + " file with id " + id);
    }

    private String store(String name, String value, boolean append) throws IOException {
        Files.write(new File(output, name).toPath(), (value + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        record(name.substring(0, name.indexOf('.')), "stored " + value.length() + " characters in " + name);
        return "true";
    }

    private void record(String what, String line) throws IOException {
        System.out.println("CMS stand-in: " + what + ": " + line);
        Files.write(new File(output, "requests.log").toPath(), (what + ": " + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Reads the SOAP request's parameters by local name; returns the method's name. */
    private static String parse(InputStream body, Map<String, String> request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(new String(body.readAllBytes(), StandardCharsets.UTF_8))));
        Element call = null;
        NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
        for (Node node = bodies.item(0).getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                call = (Element) node;
                break;
            }
        }
        for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                request.put(node.getLocalName(), node.getTextContent());
            }
        }
        return call.getLocalName();
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:ns1=\"urn:xmds\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The checksum that the player compares: CRC32 of the text, in decimal. */
    private static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return String.valueOf(crc.getValue());
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
