package core;

import org.joda.time.DateTime;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.util.ArrayList;

import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncSubscriberActivity;

/**
 * The sync subscriber: connects SUB to the publisher, takes the heartbeat, control and channel
 * topics, and hands each message to the app.
 */
public final class SubscriberThread extends Thread {
    /** Time of the last message; the service's watchdog reads it under this thread's lock. */
    public DateTime lastEntry = new DateTime();
    public volatile SyncSubscriberActivity subscriberActivity;
    private final ZContext context;
    private final String address;
    private final ArrayList<String> channels;

    public SubscriberThread(ZContext context, String address, ArrayList<String> channels) {
        super("SyncSubscriber");
        this.context = context;
        this.address = address;
        this.channels = channels;
    }

    @Override
    public void run() {
        try {
            ZMQ.Socket subscriber = context.createSocket(SocketType.SUB);
            // The one-second timeout makes recvStr return null, so the interrupt check runs at
            // least once a second.
            subscriber.setReceiveTimeOut(1000);
            subscriber.connect(address);
            // SUB filtering matches by prefix, so "H" also admits any kind that begins with H.
            subscriber.subscribe("H");
            subscriber.subscribe("CTL");
            for (String channel : channels) {
                subscriber.subscribe(channel);
            }
            while (!isInterrupted()) {
                String kind = subscriber.recvStr();
                if (kind == null) {
                    continue;
                }
                // A message with no second frame gets an empty payload.
                String payload = subscriber.hasReceiveMore() ? subscriber.recvStr() : "";
                // lastEntry is replaced under this lock so the watchdog reads a whole value.
                synchronized (this) {
                    lastEntry = new DateTime();
                }
                deliver(new SyncMessage(kind, payload));
            }
        } catch (Exception e) {
            // A failure reaches the app as one message of kind "E" with isError set, after which
            // the thread ends.
            SyncMessage error = new SyncMessage("E", "Subscriber stopped: " + e.getClass() + "/" + e.getMessage());
            error.isError = true;
            deliver(error);
        }
    }

    private void deliver(SyncMessage message) {
        // The volatile field is read once, so a concurrent clear cannot null it between the check
        // and the call.
        SyncSubscriberActivity activity = subscriberActivity;
        if (activity != null) {
            try {
                activity.onMessage(message);
            } catch (Exception e) {
                // The app is gone; the message is dropped
            }
        }
    }
}
