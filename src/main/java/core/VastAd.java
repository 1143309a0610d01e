package core;

import org.zeromq.ZContext;

/**
 * The subscriber service's publisher thread. Nothing in this build gives it messages, so it only
 * lives as long as the subscription. (The name is the code's own; it is not the ad model.)
 */
public final class VastAd extends Thread {
    private final ZContext context;
    private volatile boolean running = true;

    public VastAd(ZContext context) {
        super("SyncSubscriberPublisher");
        this.context = context;
    }

    @Override
    public void run() {
        try {
            while (running && !context.isClosed()) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // Stopped
        }
    }

    public void Stop() {
        running = false;
    }
}
