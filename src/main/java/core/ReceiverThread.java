/*
 * Answers subscriber requests on a REP socket, parsing each request as JSON. A request of type SUB
 * gets this display's sync entries, keys, publish port, registration time and current uptime tick,
 * so the subscriber can connect to the PUB socket and align its clock. After the reply, the
 * requester's sourceIp is passed to the service's pingActivity. The loop ends when the thread is
 * interrupted or a socket error escapes it.
 */
package core;

import android.os.SystemClock;
import android.util.Log;

import com.google.common.base.Strings;

import org.json.JSONObject;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.ArrayList;

import app.stats.SyncEntry;
import uk.org.galrivio.sync.SyncPublisherService;

/**
 * The sync publisher's request thread: binds REP on the request port and answers a SUB request
 * with this display's world view, then tells the app who asked.
 */
public final class ReceiverThread extends Thread {
    private final SyncPublisherService service;
    private final ZContext context;
    private final int requestPort;
    private final int publishPort;
    private final long registeredTime;

    public ReceiverThread(SyncPublisherService service, ZContext context, int requestPort, int publishPort, long registeredTime) {
        super("SyncReceiver");
        this.service = service;
        this.context = context;
        this.requestPort = requestPort;
        this.publishPort = publishPort;
        this.registeredTime = registeredTime;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket replier = context.createSocket(SocketType.REP);
            // The one-second receive timeout makes recvStr return null at least once a second, so
            // the loop rechecks the interrupt flag instead of blocking forever.
            replier.setReceiveTimeOut(1000);
            replier.bind("tcp://*:" + requestPort);
            while (!isInterrupted()) {
                String request = replier.recvStr();
                if (request == null) {
                    continue;
                }
                String sourceIp = "";
                JSONObject reply = new JSONObject();
                try {
                    JSONObject body = new JSONObject(request);
                    if ("SUB".equals(body.getString("type"))) {
                        sourceIp = body.optString("sourceIp");
                        // The entries are copied into a new list before serialising, so the reply
                        // is built from a snapshot of the service's list.
                        reply.put("world", SyncEntry.toJsonArray(new ArrayList<>(service.entries)));
                        reply.put("syncKey", Strings.nullToEmpty(service.syncKey));
                        reply.put("serviceName", Strings.nullToEmpty(service.serviceName));
                        reply.put("port", publishPort);
                        reply.put("time", registeredTime);
                        // Uptime in milliseconds at reply time, which excludes deep sleep, lets
                        // the subscriber relate its ticks to this publisher's.
                        reply.put("tick", SystemClock.uptimeMillis());
                        reply.put("subHost", Strings.nullToEmpty(service.host));
                        reply.put("subPort", service.port);
                    }
                } catch (Exception e) {
                    Log.e("XFA:SyncReceiver", "Request unreadable: " + e.getMessage());
                }
                // REP must answer every request; an unknown one gets an empty object
                replier.send(reply.toString());
                // A malformed request, or one of another type, leaves sourceIp empty, so no
                // activity is pinged for it.
                if (!sourceIp.isEmpty()) {
                    service.pingActivity(sourceIp);
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncReceiver", "Receiver stopped: " + e.getClass() + "/" + e.getMessage());
        }
    }
}
