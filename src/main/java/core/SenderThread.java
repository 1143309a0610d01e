/*
 * Drains a queue that other threads fill, sending each message on a PUB socket as a topic frame
 * followed by a payload frame. Subscribers filter on a prefix of the first frame. Stop clears a
 * volatile flag, which the loop sees within one half-second poll; any messages still queued are
 * then not sent.
 */
package core;

import android.util.Log;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import uk.org.galrivio.sync.SyncMessage;

/**
 * The sync publisher's sender thread: binds PUB on the publish port and sends each queued message
 * as two frames, its kind (the topic) and its payload.
 */
public final class SenderThread extends Thread {
    public final BlockingQueue<SyncMessage> queue = new LinkedBlockingQueue<>();
    private final ZContext context;
    private final int port;
    private volatile boolean running = true;

    public SenderThread(ZContext context, int port) {
        super("SyncSender");
        this.context = context;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket publisher = context.createSocket(SocketType.PUB);
            publisher.bind("tcp://*:" + port);
            while (running) {
                // Polling with a timeout, rather than take, lets the loop see the cleared running
                // flag without needing an interrupt.
                SyncMessage message = queue.poll(500, TimeUnit.MILLISECONDS);
                if (message != null) {
                    publisher.sendMore(message.kind);
                    publisher.send(message.payload);
                }
            }
        } catch (Exception e) {
            Log.e("XFA:SyncSender", "Sender stopped: " + e.getClass() + "/" + e.getMessage());
        }
    }

    public void Stop() {
        running = false;
    }
}
