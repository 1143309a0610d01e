/*
 * Bound service that runs the publisher side of sign sync. onBind reads ports, name, key and
 * registration time from the intent extras, creates one ZContext shared by a receiver and a sender
 * thread, starts both plus a heartbeat thread, and returns the binder. Clients call dispatch on
 * that binder with an empty type to send JSON control data, or with a type to queue a message on
 * the sender thread. onUnbind hands shutdown to StopRunnable on a background thread.
 */
package uk.org.galrivio.sync;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import core.SenderThread;
import core.ReceiverThread;

import com.google.common.base.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.zeromq.ZContext;

import app.stats.SyncEntry;

/**
 * Service that runs the SyncPublisher
 * Receivers will talk to this class via the IBinder interface and ISyncPublisherService.aidl
 */
public class SyncPublisherService extends Service
{
    public ReceiverThread receiverThread;
    public SenderThread senderThread;
    public ZContext requestClient = null;
    /**
     * Set by registerActivity and read by pingActivity; null until a client registers.
     */
    public SyncPublisherActivity activity;
    /**
     * Empty until a "SUB" control message arrives; the heartbeat only sends while this is null or
     * empty.
     */
    public String host;
    public int port;
    public String syncKey;
    public String serviceName;
    /**
     * Replaced as a whole on each "ENTRIES" message: cleared, then refilled from the JSON array.
     */
    public ArrayList<SyncEntry> entries = new ArrayList<>();
    public final PublisherServiceBinder binder = new PublisherServiceBinder(this);
    public Thread heartbeatThread;
    public HeartbeatRunnable heartbeatRunnable = new HeartbeatRunnable();
    public StopRunnable stopRunnable = new StopRunnable();

    /**
     * Service Binder
     */
    public static class PublisherServiceBinder extends SyncPublisherServiceApi.Stub
    {
        private final SyncPublisherService service;

        public PublisherServiceBinder(SyncPublisherService service) {
            this.service = service;
        }

        /**
         * Register Activity
         */
        @Override
        public void registerActivity(SyncPublisherActivity activity) {
            service.activity = activity;
        }

        /**
         * Dispatch a message
         */
        @Override
        public void dispatch(String type, String value) {
            // A null or empty type marks a control message whose value is a JSON object with a
            // "type" field; for example {"type":"SUB","host":"h","port":5556} sets host to "h" and
            // port to 5556.
            if (Strings.isNullOrEmpty(type)) {
                try {
                    JSONObject rootObject = new JSONObject(value);

                    String messageType = rootObject.getString("type");

                    if (messageType.equals("SUB")) {
                        service.host = rootObject.getString("host");
                        service.port = rootObject.getInt("port");
                    } else if (messageType.equals("SERVICE")) {
                        service.serviceName = rootObject.getString("serviceName");
                        service.syncKey = rootObject.getString("syncKey");
                    } else if (messageType.equals("ENTRIES")) {
                        // Clear the entries
                        service.entries.clear();

                        // Populate a set of entries from the JSON object we have been given
                        JSONArray entries = rootObject.getJSONArray("entries");

                        // If an element is not a JSON object, the JSONException ends the loop and
                        // the entries added so far stay in the list.
                        for (int i = 0; i < entries.length(); i++) {
                            JSONObject entry = entries.getJSONObject(i);
                            service.entries.add(new SyncEntry(entry));
                        }
                    } else {
                        // Error
                        Log.e("XFA:SyncPublishService", "ISyncPublisherService: unknown message: " + value);
                    }

                } catch (JSONException e) {
                    Log.e("XFA:SyncPublishService", "ISyncPublisherService: exception, message corrupt. E = " + e.getMessage());
                }

                // Ensure we have a heartbeat running
                if (service.heartbeatThread == null || !service.heartbeatThread.isAlive()) {
                    // Runs after every control message, even a corrupt one, and restarts the
                    // heartbeat if it never started or has since ended.
                    service.heartbeatThread = new Thread(service.heartbeatRunnable);
                    service.heartbeatThread.start();
                }

            } else {
                // Queue the message on the sender thread
                if (service.senderThread != null) {
                    // Only queued when a sender thread exists; otherwise the message is dropped
                    // without a log line.
                    SyncMessage message = new SyncMessage();
                    message.kind = type;
                    message.payload = value;

                    try {
                        service.senderThread.queue.put(message);
                    } catch (InterruptedException e) {
                        Log.e("XFA:SyncPublishService", "ISyncPublisherService: interrupted, message not sent.");
                    } catch (Exception ex) {
                        Log.e("XFA:SyncPublishService", "ISyncPublisherService: exception, message not sent. E = " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Publish a ping message to an activity via the IBinder interface
     * @param msg the message payload
     */
    public void pingActivity(String msg) throws android.os.RemoteException
    {
        // Does nothing until an activity has registered; a failed remote call reaches the caller
        // as RemoteException.
        if (this.activity != null) {
            this.activity.onMessage(new SyncMessage("PING", msg));
        }
    }

    /**
     * On Bind
     */
    public IBinder onBind(Intent i)
    {
        Bundle extras = i.getExtras();

        // Without extras no threads start and null is returned, so the client receives no binder.
        if (extras == null)
            return null;

        this.serviceName = extras.getString("SYNC_SERVICE_NAME");
        // Missing keys read as Bundle defaults, 0 for these ints and the long.
        int pubPort = extras.getInt("SYNC_PUB_PORT");
        int recPort = extras.getInt("SYNC_REQ_PORT");
        long registeredTime = extras.getLong("SYNC_REGISTERED_TIME");
        this.syncKey = extras.getString("SYNC_KEY");

        // Create a request client shared between all threads
        this.requestClient = new ZContext();

        // Start the receiver and sender threads
        receiverThread = new ReceiverThread(this, requestClient, recPort, pubPort, registeredTime);
        receiverThread.start();

        senderThread = new SenderThread(requestClient, pubPort);
        senderThread.start();

        heartbeatThread = new Thread(heartbeatRunnable);
        heartbeatThread.start();

        // The binder field is final, so each bind returns this same instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stop these threads in the background
        AsyncTask.execute(stopRunnable);

        return super.onUnbind(intent);
    }

    /**
     * Heartbeat Runnable
     */
    public class HeartbeatRunnable implements Runnable
    {
        @Override
        public void run() {
            try {
                // The loop ends on interrupt; an interrupt during sleep throws
                // InterruptedException, which the catch below logs as an error before the thread
                // exits.
                while(!Thread.currentThread().isInterrupted()) {
                    // Send a heartbeat while no subscriber host has been set
                    if (Strings.isNullOrEmpty(host)) {
                        // The payload is uptime milliseconds as text, for example "123456";
                        // sending stops once a host is set.
                        senderThread.queue.put(new SyncMessage("H", String.valueOf(SystemClock.uptimeMillis())));
                    }

                    // Wait again
                    Thread.sleep(15000L);
                }
            } catch (Exception ex) {
                Log.e("XFA:SyncPublishService", "mHeartbeat: Exception sending heartbeat: " + ex.getClass() + "/" + ex.getMessage());
            }
        }
    }

    /**
     * Stop Runnable
     */
    public class StopRunnable implements Runnable
    {
        @Override
        public void run() {
            // Kill them
            try {
                // Stop the sender thread
                senderThread.Stop();
                // Gives the sender half a second after Stop before the shared context is closed.
                Thread.sleep(500);

                if (requestClient != null)
                    requestClient.close();

                // Remaining threads are interrupted and joined in turn, heartbeat, receiver, then
                // sender; each join blocks until that thread ends.
                if (heartbeatThread.isAlive()) {
                    try {
                        heartbeatThread.interrupt();
                        heartbeatThread.join();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                if (receiverThread.isAlive()) {
                    try {
                        receiverThread.interrupt();
                        receiverThread.join();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

                if (senderThread.isAlive()) {
                    try {
                        senderThread.interrupt();
                        senderThread.join();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }

            } catch (Exception e) {
                // Any exception here skips the remaining shutdown steps and is only logged.
                Log.e("XFA:SyncPublishService", "Failed to stop cleanly: " + e.getClass() + "/" + e.getMessage());
            }
        }
    }

}
