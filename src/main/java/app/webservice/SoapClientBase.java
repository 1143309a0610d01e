/*
 * Holds shared state and helper calls for the SOAP clients. Each client keeps the CMS address and
 * server key, while static helpers describe the device as JSON, fetch the server clock and fetch
 * the XMDS version number. fetchXmdsInt drives syncClock: when a TLS error occurs, it fetches the
 * server's time, passes it to the clock correction, and then tries the version fetch once more.
 */
package app.webservice;

import android.content.Context;
import android.os.Build;

import app.stats.LogEntry;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;

/**
 * Base abstract class for SOAP clients.
 */
public abstract class SoapClientBase
{
    /**
     * After rate limited, the time to delay new request calls until.
     */
    public static LocalDateTime retryAfterTime;

    public static LocalDateTime clockCheckTime;

    public static LocalDateTime xmdsCheckTime;

    /**
     * The Cms address.
     */
    public String address;

    /**
     * The Cms server-key access.
     */
    public String serverKey;

    public SoapClientBase(String address, String serverKey)
    {
        super();
        this.address = address;
        this.serverKey = serverKey;
    }

    /**
     * Builds JSON with the manufacturer, model, OS release and SDK level; any failure yields an
     * empty string instead of an exception.
     */
    public static String deviceInfo()
    {
        try
        {
            JSONObject o = new JSONObject();
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("model", Build.MODEL);
            o.put("version", Build.VERSION.RELEASE);
            o.put("sdk", Build.VERSION.SDK_INT);
            return o.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Get the clock. Correct if we are out of sync.
     */
    public static void syncClock(final Context context) throws Exception
    {
        // Fetches the clock from AppSettings.serverAddress plus /clock with a 10 second connect
        // timeout; a non-2xx reply is closed and turned into an exception.
        URL url = new URL(AppSettings.serverAddress + "/clock");

        OkHttpClient okClient = InstallationState.createHttpClientBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .build();

        okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
        okhttp3.Response response = okClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new Exception("Unable to connect to CMS. " + response);
        }
        if (response.body() == null) throw new Exception("Null clock body");

        String dateString = response.body().string();
        response.body().close();
        // The body text is handed over with the pattern it must match, which ends with a numeric
        // offset such as +0000 after the seconds.
        InstallationState.correctClockIfSkewed(
            context,
            dateString,
            DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        );
    }

    /**
     * Get the xmds version.
     */
    public static int fetchXmdsInt(final Context context, String address, boolean attemptedSync)
    {
        try
        {
             URL url = new URL(address);

            OkHttpClient okClient = InstallationState.createHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

            okhttp3.Request request = new okhttp3.Request.Builder().url(url).build();
            okhttp3.Response response = okClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new Exception("Unable to connect to XMDS. " +response);
            }

            // The whole body must be a decimal integer; anything else goes to the
            // NumberFormatException branch below.
            int version = Integer.parseInt(response.body().string());
            response.body().close();
            InstallationState.saveXmdsVersion(context, version);
            return version;
        }
        catch (NumberFormatException e)
        {
            // A reply that is not a number is stored and returned as version 3.
            InstallationState.saveXmdsVersion(context, 3);
            return 3;
        }
        catch (SSLException e)
        {
            ErrorReporter.sendLog(new LogEntry(context, 1, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
            // attemptedSync limits the recursive call below to one run: the retry passes true, so
            // a second SSL failure returns 0.
            if (!attemptedSync && AppSettings.clockSyncAllowed)
            {
                try
                {
                    SoapClientBase.syncClock(context);
                    return fetchXmdsInt(context, address, true);
                }
                catch (Exception e2)
                {
                    ErrorReporter.sendLog(new LogEntry(context, 2, "XmdsBase", "Unable to set date, E = " + e2.getClass() + "/" + e2.getMessage()), true);
                }
            }
            // Reached when no retry was allowed or the clock sync failed.
            return 0;
        }
        catch (Exception e)
        {
            // This also catches the exception thrown above for an unsuccessful reply, so a failed
            // HTTP status returns 0 as well.
            ErrorReporter.sendLog(new LogEntry(context, 2, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()), true);
            return 0;
        }
    }
}
