/*
 * Bridges NsdManager's discovery callbacks to NsdHelper. Each found service is queued in the
 * helper's pendingServices for its resolve loop, and a stop or a failed start clears the helper's
 * discovering flag, which also ends that loop.
 */
package nsd;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import logging.Logger;

/**
 * Hears the sync services on the network and queues each one for the helper to resolve.
 */
public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {
    private static final String TAG = "XFA:NsdDiscovery";
    private final NsdHelper helper;

    public NsdDiscoveryListener(NsdHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
        Logger.tag(TAG).debug("Discovery of %s started", serviceType);
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
        // A service reported after discovering has turned false is dropped rather than queued.
        if (helper.discovering) {
            helper.pendingServices.add(service);
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
        // A lost service is only logged and stays in the helper's foundServices.
        Logger.tag(TAG).debug("Service lost: %s", service.getServiceName());
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
        helper.discovering = false;
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Logger.tag(TAG).error("Discovery of %s failed: %s", serviceType, errorCode);
        // Clearing the flag lets the resolve loop exit at its next one-second poll.
        helper.discovering = false;
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Logger.tag(TAG).error("Stopping discovery of %s failed: %s", serviceType, errorCode);
    }
}
