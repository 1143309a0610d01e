/*
 * Handles callbacks from the sync publisher service: errors are logged, and a PING stamps the
 * sender's last-access time in the sync table, then re-sends the known sync entries for the
 * current channel key through the manager; other kinds are ignored.
 */
package uk.org.galrivio.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;

import app.stats.DatabaseHelper;
import app.stats.LogEntry;

import xmds.ErrorReporter;

import util.ExceptionFormatter;

public final class SyncPingHandler extends SyncPublisherActivity.Stub {
	private final SyncManager manager;

	public SyncPingHandler(SyncManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onMessage(SyncMessage msg) {
		if (msg.isError) {
			// An error occurred in the service
			ErrorReporter.sendLog(new LogEntry(manager.context, 1, "XFA:SyncManager", msg.payload), true);
		} else if (msg.kind.equalsIgnoreCase("PING")) {
			// Update the last accessed time of the pinging entry
			String ipAddress = msg.payload;
			Context context = manager.context;
			try {
				SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("lastaccessed", Long.valueOf(System.currentTimeMillis()));
				// Matches every row for this address whatever its key; an unknown address updates
				// no rows.
				db.update("sync", values, "ipaddress = ?", new String[] { ipAddress });
			} catch (Exception e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncEntry", ExceptionFormatter.format(e, new StringBuilder().append("update: Cannot update ").append(ipAddress).append(": "))), true);
			}

			// Same comma-joined channel key the election uses, so the entries loaded match those
			// it stored; nothing is sent unless the publisher is bound.
			String key = Joiner.on(",").join(manager.channels);
			manager.sendSyncEntries(manager.loadSyncEntries(key));
		}
	}
}
