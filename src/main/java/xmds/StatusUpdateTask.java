/*
 * Runnable that sends a JSON status payload through the SOAP client's notifyStatus. The payload is
 * built at construction from a memory report, a ready JSONObject, or a single key/value pair plus
 * the package and application names. When building fails, the error is logged and the payload
 * stays null, so run does nothing. run also skips sending while settings are disabled.
 */
package xmds;

import android.content.Context;

import app.util.AppHelpers;
import com.google.common.base.Strings;

import org.json.JSONObject;

import app.diagnostics.MemoryReport;
import app.stats.LogEntry;

public final class StatusUpdateTask implements Runnable {
    public Context context;
    public String payload;
    public ErrorReporter lock;

    public StatusUpdateTask(Context context, MemoryReport memoryReport) {
        this.context = context;
        try {
            this.payload = memoryReport.toJson().toString();
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:StatusUpdateDispatch", e.getMessage()), true);
        }
    }

    public StatusUpdateTask(Context context, JSONObject jsonObject) {
        this.context = context;
        this.payload = jsonObject.toString();
    }

    /**
     * The caller's key sits alongside the fixed packageName and applicationName keys, and a key
     * equal to either is overwritten by them.
     */
    public StatusUpdateTask(Context context, String key, String value) {
        this.context = context;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            jsonObject.put("packageName", InstallationState.getPackageName(context));
            jsonObject.put("applicationName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            this.payload = jsonObject.toString();
        } catch (Exception e) {
            ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:StatusUpdateDispatch", e.getMessage()), true);
        }
    }

    @Override
    public final void run() {
        // Exceptions raised while sending are logged rather than propagated, so the executor
        // thread keeps running.
        if (!Strings.isNullOrEmpty(this.payload)) {
            try {
                Thread.currentThread();
                // Blocks until the dispatcher lock is free.
                synchronized (this.lock) {
                }
                if (!AppSettings.disabled) {
                    AppHelpers.soapClient(this.context).notifyStatus(this.payload);
                }
            } catch (Exception e) {
                ErrorReporter.sendLog(new LogEntry(this.context, "XFA:StatusUpdateDispatch - Run", e.getMessage()), true);
            }
        }
    }
}
