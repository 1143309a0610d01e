package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.joda.time.DateTime;

import app.webservice.SoapClient;
import app.webservice.SoapClientV6;
import app.webservice.SoapClientV6Base;
import xmds.AppSettings;
import xmds.InstallationState;

/**
 * The app's own static helpers (this package is where the build put them; it is not ExoPlayer's).
 */
public final class c_2 {
    /** When the network went down; null while it is up. */
    public static DateTime r;

    private c_2() {
    }

    /** The CMS client for the current address and key, of the CMS's XMDS version. */
    public static SoapClient T(Context context) {
        return U(context, AppSettings.xmdsUrl, AppSettings.serverKey);
    }

    /** A CMS client for the given XMDS address and server key. */
    public static SoapClient U(Context context, String xmdsUrl, String serverKey) {
        int version = InstallationState.getXmdsVersion(context, false);
        if (version >= 6) {
            return new SoapClientV6(xmdsUrl, serverKey);
        }
        if (version == 5) {
            return new SoapClientV6Base(xmdsUrl, serverKey);
        }
        return new SoapClient(version == 4 ? 0 : 1, xmdsUrl, serverKey);
    }

    /** True when the active network is connected. */
    public static boolean a0(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
