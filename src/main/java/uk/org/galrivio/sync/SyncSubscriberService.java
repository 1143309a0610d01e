package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import core.SubscriberThread;
import core.PublisherThread;

import java.util.ArrayList;

import org.joda.time.DateTime;

import org.zeromq.ZContext;

/**
 * Service that runs the SyncSubscriber
 * Receivers will talk to this class via the IBinder interface
 */
public class SyncSubscriberService extends Service
{
    public SubscriberThread subscriberThread;
    public PublisherThread publisherThread;
    public ZContext channel = null;
    public final SubscriberServiceBinder binder = new SubscriberServiceBinder(this);
    public Thread heartbeatThread;
    public HeartbeatRunnable heartbeatRunnable = new HeartbeatRunnable();
    public StopRunnable stopRunnable = new StopRunnable();

    public static class SubscriberServiceBinder extends SyncSubscriberInterface.Stub
    {
        private final SyncSubscriberService service;

        public SubscriberServiceBinder(SyncSubscriberService service) {
            this.service = service;
        }

        /**
         * Set the subscribers activity
         */
        @Override
        public void setSubscriberActivity(SyncSubscriberActivity activity) {
            // Set the subscribers activity
            service.subscriberThread.subscriberActivity = activity;
        }
    }

    /**
     * On Bind
     */
    public IBinder onBind(Intent i)
    {
        Bundle extras = i.getExtras();

        // Without extras no threads are started and binding yields no binder.
        if (extras == null)
            return null;

        // Get all of the channel addresses we've been given
        String address = extras.getString("SYNC_ADDRESS");
        ArrayList<String> channels = extras.getStringArrayList("SYNC_CHANNELS");

        // Create a RequestClient (shared between both threads (PublisherThread and SubscriberThread)
        this.channel = new ZContext();

        // Start a publisher thread
        publisherThread = new PublisherThread(this.channel);
        publisherThread.start();

        // Subscribe using the Address and Set of Channels passed to this service
        subscriberThread = new SubscriberThread(this.channel, address, channels);
        subscriberThread.start();

        heartbeatThread = new Thread(heartbeatRunnable);
        heartbeatThread.start();

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stop these threads in the background
        AsyncTask.execute(stopRunnable);

        return super.onUnbind(intent);
    }

    public class HeartbeatRunnable implements Runnable
    {
        @Override
        public void run() {
            // The heart beat thread
            try {
                while(!Thread.currentThread().isInterrupted()) {
                    // Check the subscriber thread to see the last entry time
                    SubscriberThread thread = subscriberThread;
                    if (thread != null) {

                        // Time of the last entry
                        DateTime lastEntry;
                        // The last entry time is read under the subscriber thread's lock, the same
                        // object the loop synchronises on.
                        synchronized (thread) {
                            lastEntry = thread.lastEntry;
                        }

                        // Complain about sync inactivity once the last entry is too old
                        if (lastEntry.plusSeconds(30).isBefore(new DateTime())) {
                            // Read from the field rather than the local copy, so this can be null
                            // once the stop task has cleared it.
                            SyncSubscriberActivity activity = subscriberThread.subscriberActivity;
                            if (activity != null) {
                                activity.onMessage(new SyncMessage("T", ""));
                            }
                        }
                    }

                    // Wait here
                    Thread.sleep(15000L);
                }
            } catch (Exception ex) {
                Log.e("XFA:SyncSubService", "mHeartbeat: " + ex.getClass() + "/" + ex.getMessage());
            }

        }
    }

    public class StopRunnable implements Runnable
    {
        @Override
        public void run() {
            // Kill them
            try {
                // Stop the publisher thread
                publisherThread.Stop();
                // The publisher gets 100 ms to stop before the shared channel is closed and set to
                // null.
                Thread.sleep(100);

                // Kill the request client
                if (channel != null) {
                    channel.close();
                    channel = null;
                }

                if (heartbeatThread != null && heartbeatThread.isAlive()) {
                    try {
                        heartbeatThread.interrupt();
                        heartbeatThread.join();
                        // Fields are cleared only after a successful join, so an interrupted join
                        // leaves the reference in place.
                        heartbeatThread = null;
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                if (subscriberThread != null && subscriberThread.isAlive()) {
                    try {
                        subscriberThread.interrupt();
                        subscriberThread.join();
                        subscriberThread = null;
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                if (publisherThread != null && publisherThread.isAlive()) {
                    try {
                        publisherThread.interrupt();
                        publisherThread.join();
                        publisherThread = null;
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

            } catch (Exception e) {
                Log.e("XFA:SyncSubService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
            }
        }
    }
}
