/*
 * Publishes this display's sync service and collects peer services that share its channel key.
 * register announces the service and blocks until the platform confirms it or ten seconds pass.
 * While discovering is true, discoveryRunnable takes the services that NsdDiscoveryListener queued
 * and resolves them one by one, adding those with a matching key to foundServices. stopDiscovery
 * clears the flag, stops platform discovery and interrupts the resolve thread, and unregister
 * withdraws the service.
 */
package nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.google.common.collect.Range;

import org.joda.time.DateTime;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import logging.Logger;
import xmds.AppSettings;

/**
 * Registers this display's sync service over DNS-SD (type _xmr._tcp, TXT tick = boot time and
 * key = channel key) and resolves the services that discovery finds.
 */
public final class NsdHelper {
    private static final String TAG = "XFA:NsdHelper";
    public static final String SERVICE_TYPE = "_xmr._tcp";

    public final NsdManager nsdManager;
    public boolean registered;
    /** From the registration time on. */
    public Range<DateTime> timeRange;
    /** Our own address, known once discovery resolves our own service. */
    public String ownName;
    /**
     * Compared with each resolved service's key attribute; with this empty default, only services
     * whose key is missing or empty are kept.
     */
    public String discoveryKey = "";
    /** Resolved services of our channel key, ourselves included. */
    public final List<NsdServiceInfo> foundServices = new CopyOnWriteArrayList<>();
    public final BlockingQueue<NsdServiceInfo> pendingServices = new LinkedBlockingQueue<>();
    /**
     * Volatile because the discovery callbacks and stopDiscovery write it while the resolve loop
     * reads it on its own thread.
     */
    public volatile boolean discovering;
    public NsdManager.DiscoveryListener discoveryListener;
    public Thread discoveryThread;
    private NsdManager.RegistrationListener registrationListener;

    /** NsdManager resolves one service at a time, so the found services are resolved in turn. */
    public final Runnable discoveryRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (discovering) {
                    // The one-second timeout lets the loop notice that discovering has turned
                    // false even when no services arrive.
                    NsdServiceInfo service = pendingServices.poll(1, TimeUnit.SECONDS);
                    if (service == null) {
                        continue;
                    }
                    // A fresh latch for each service makes the loop wait for this resolution
                    // before it starts the next one.
                    CountDownLatch done = new CountDownLatch(1);
                    nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                        @Override
                        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                            Logger.tag(TAG).error("Cannot resolve %s: %s", info.getServiceName(), errorCode);
                            done.countDown();
                        }

                        @Override
                        public void onServiceResolved(NsdServiceInfo info) {
                            resolved(info);
                            done.countDown();
                        }
                    });
                    // After ten seconds without a callback the loop moves on anyway, and a late
                    // onServiceResolved still adds the service.
                    done.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Logger.tag(TAG).debug("Discovery ended");
            }
        }
    };

    public NsdHelper(Context context) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    private void resolved(NsdServiceInfo info) {
        byte[] key = info.getAttributes().get("key");
        // A missing key attribute is compared as an empty string.
        if (!discoveryKey.equals(key == null ? "" : new String(key, StandardCharsets.UTF_8))) {
            return;
        }
        // Our own service is recognized by its name and is still added below, and its resolved
        // host address becomes ownName.
        if (info.getServiceName().equals(AppSettings.syncServiceName)) {
            ownName = info.getHost().getHostAddress();
        }
        foundServices.add(info);
    }

    /** Registers our service and waits for the platform to confirm it. */
    public void register(int port, String key, long bootTime) throws InterruptedException {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(AppSettings.syncServiceName);
        info.setServiceType(SERVICE_TYPE);
        info.setPort(port);
        info.setAttribute("tick", String.valueOf(bootTime));
        info.setAttribute("key", key);

        CountDownLatch done = new CountDownLatch(1);
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo service) {
                registered = true;
                // The range starts at the moment of confirmation and has no end.
                timeRange = Range.atLeast(new DateTime());
                done.countDown();
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo service, int errorCode) {
                Logger.tag(TAG).error("Cannot register %s: %s", service.getServiceName(), errorCode);
                done.countDown();
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo service) {
                registered = false;
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo service, int errorCode) {
                Logger.tag(TAG).error("Cannot unregister %s: %s", service.getServiceName(), errorCode);
            }
        };
        nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        // The await result is ignored, so after a timeout or a failure the method returns normally
        // and only registered shows the outcome.
        done.await(10, TimeUnit.SECONDS);
    }

    public void unregister() {
        if (registrationListener != null) {
            try {
                nsdManager.unregisterService(registrationListener);
            } catch (IllegalArgumentException e) {
                Logger.tag(TAG).debug("unregister: %s", e.getMessage());
            }
            registrationListener = null;
        }
        registered = false;
    }

    public void stopDiscovery() {
        // The flag is cleared first, so no more found services are queued and the loop stops even
        // if the platform rejects the stop call.
        discovering = false;
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (IllegalArgumentException e) {
            Logger.tag(TAG).debug("stopDiscovery: %s", e.getMessage());
        }
        // Interrupting wakes the resolve thread from its poll or its latch wait and ends the loop.
        if (discoveryThread != null) {
            discoveryThread.interrupt();
        }
    }
}
