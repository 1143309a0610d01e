package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import app.util.AppHelpers;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import app.stats.LogEntry;

import app.schedule.CollectNowEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Logs connectivity changes and, when connected, may post a {@link CollectNowEvent}.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The down time is kept from the first disconnect until the network is back.
        if (!AppHelpers.isNetworkConnected(context)) {
            if (AppHelpers.networkDownSince == null)
                AppHelpers.networkDownSince = new DateTime();
        } else
            AppHelpers.networkDownSince = null;

        boolean intentLostConnectivity = false;
        boolean acceptingFailover = false;
        // Both extras default to false when the intent has no extras or lacks the keys.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            intentLostConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            acceptingFailover = extras.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        }
        // The network is checked again here, so which log is sent follows its result at this point,
        // not the earlier call.
        if (AppHelpers.isNetworkConnected(context)) {
            ErrorReporter.sendLog(new LogEntry(context.getApplicationContext(), 2, "XFA:NetworkReceiver", "Network change: connected. EXTRA_NO_CONNECTIVITY is " + intentLostConnectivity + ", FAILOVER_CONNECTION is " + acceptingFailover), true);
            // A collection is due when the CMS has not been reached within the collect interval.
            if ((InstallationState.lastActivity == null ? new LocalDateTime().minusYears(1) : InstallationState.lastActivity).isBefore(new LocalDateTime().minusSeconds(AppSettings.collectInterval))) {
                EventBus.getDefault().post(new CollectNowEvent());
            }
        } else {
            // Disconnection is only logged; no collection is posted.
            ErrorReporter.sendLog(new LogEntry(context.getApplicationContext(), 2, "XFA:NetworkReceiver", "Network change: disconnected. EXTRA_NO_CONNECTIVITY is " + intentLostConnectivity + ", FAILOVER_CONNECTION is " + acceptingFailover), true);
        }
    }
    
}
