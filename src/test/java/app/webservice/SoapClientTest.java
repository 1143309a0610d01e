/*
 * Runs SoapClient against a local HttpServer that answers /xmds.php with whatever status and body
 * the test has put in status and reply; each test sets both before calling submitLog. It covers
 * three cases: a SOAP boolean reply that is returned, a SOAP fault raised as a SoapFault carrying
 * its faultstring, and a 429 reply that raises RateLimitException and sets
 * SoapClientBase.xmdsCheckTime from Retry-After.
 */
package app.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.robolectric.RobolectricTestRunner;

import errors.RateLimitException;
import logging.TestState;

@RunWith(RobolectricTestRunner.class)
public class SoapClientTest {
    private HttpServer cms;
    private int status;
    private String reply;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; client() reads it back from the server's
        // address.
        cms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cms.createContext("/xmds.php", exchange -> {
            // Drains the request before replying.
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            // Only a 429 carries a Retry-After header, here 120 seconds.
            if (status == 429) {
                exchange.getResponseHeaders().add("Retry-After", "120");
            }
            // With the empty 429 reply the length is 0, which HttpServer treats as chunked;
            // closing the stream ends the body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        cms.start();
    }

    @After
    public void tearDown() {
        cms.stop(0);
        TestState.reset();
    }

    private SoapClient client() {
        return new SoapClient(0, "http://127.0.0.1:" + cms.getAddress().getPort() + "/xmds.php", "key");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    @Test
    public void aStringReplyIsReturned() throws Exception {
        status = 200;
        // Only the second replace changes anything: it declares the ns1 prefix, as urn:xmds, in
        // front of xmlns:xsi.
        reply = envelope("<ns1:SubmitLogResponse><success xsi:type=\"xsd:boolean\">true</success></ns1:SubmitLogResponse>")
                .replace("<ns1:", "<ns1:").replace("xmlns:xsi", "xmlns:ns1=\"urn:xmds\" xmlns:xsi");
        assertTrue(client().submitLog("<log/>"));
    }

    @Test
    public void aFaultIsRaisedWithItsMessage() throws Exception {
        status = 500;
        reply = envelope("<SOAP-ENV:Fault><faultcode>Sender</faultcode><faultstring>Server key incorrect</faultstring></SOAP-ENV:Fault>");
        try {
            client().submitLog("<log/>");
            fail();
        } catch (SoapFault e) {
            assertEquals("Server key incorrect", e.getMessage());
        }
    }

    @Test
    public void aRateLimitHoldsLogsBackForItsRetryAfter() throws Exception {
        status = 429;
        reply = "";
        try {
            client().submitLog("<log/>");
            fail();
        } catch (RateLimitException e) {
            LocalDateTime until = SoapClientBase.xmdsCheckTime;
            // The 100 to 130 second window around the 120 second Retry-After leaves room for time
            // spent in the call.
            assertTrue(until.isAfter(new LocalDateTime().plusSeconds(100)));
            assertTrue(until.isBefore(new LocalDateTime().plusSeconds(130)));
        }
    }
}
