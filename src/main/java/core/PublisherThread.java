package core;

import org.zeromq.ZContext;

/**
 * The subscriber service's publisher thread. Nothing gives it messages, so it only
 * lives as long as the subscription.
 */
public final class PublisherThread extends Thread {
    private final ZContext context;
    private volatile boolean running = true;

    public PublisherThread(ZContext context) {
        super("SyncSubscriberPublisher");
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // The flag is checked every 500 ms, so Stop or a closed context ends the thread within
            // half a second.
            while (running && !context.isClosed()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // Stopped
        }
    }

    /**
     * The capital S keeps this apart from Thread.stop.
     */
    public void Stop() {
        running = false;
    }
}
