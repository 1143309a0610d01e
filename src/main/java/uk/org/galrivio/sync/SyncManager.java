package uk.org.galrivio.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.nsd.NsdServiceInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import nsd.NsdDiscoveryListener;
import nsd.NsdHelper;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import org.joda.time.format.PeriodFormat;
import org.joda.time.format.DateTimeFormatter;

import util.ExceptionFormatter;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.stats.DatabaseHelper;
import app.stats.LogEntry;
import app.stats.SyncEntry;

import org.joda.time.DateTimeUtils;

import app.diagnostics.MemoryReport;

import app.schedule.SyncSubscribeEvent;
import app.schedule.LayoutStartEvent;
import app.schedule.ServiceSyncEvent;
import events.SyncElectionCancelEvent;
import events.SyncPubSwitchEvent;
import events.SyncResetEvent;
import events.SyncWidgetStartEvent;
import app.schedule.WidgetStartEvent;
import app.schedule.XmrSyncEvent;
import app.util.AppHelpers;

import uk.org.galrivio.player.Xibo;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Coordinates sync between players: runs an election to pick one publishing master, binds the
 * publisher and subscriber services, and keeps a running clock offset from master heartbeats.
 * Master fields (masterHost, masterPort, masterRequestPort) are null/zero when this player is not
 * subscribed.
 */
public final class SyncManager {
	public Context context;

	// Channels and keys we belong to
	public ArrayList<String> channels = new ArrayList<>();
	/**
	 * Channel list joined with commas forms the key that scopes sync entries and discovery; an
	 * empty list gives an empty key.
	 */
	public String syncKey = "";

	/**
	 * Zero means not yet computed; bootTime() fills it lazily and then keeps it fixed.
	 */
	public long bootTimeMillis = 0;

	// Lock for elections
	public final Object lock = new Object();
	/**
	 * Read and written under lock together with electionEnd, so the guard sees a consistent pair.
	 */
	public Boolean electionActive = false;
	/**
	 * Null when no election runs; an election older than its end time no longer blocks a new one.
	 */
	public DateTime electionEnd;

	// Publishing
	public boolean publisherBound = false;
	public SyncPublisherServiceApi publisherService;
	public NsdHelper nsd;

	// Subscribing
	public boolean subscriberBound = false;
	public SyncSubscriberInterface subscriberService;
	/**
	 * Upper bound on offsetSamples; the heartbeat handler drops the oldest sample once this is
	 * reached.
	 */
	public int maxOffsetSamples = 100;
	/**
	 * Each sample is a local-uptime minus master-tick offset in milliseconds; averageOffset()
	 * reads the newest ones.
	 */
	public ArrayList<Long> offsetSamples = new ArrayList<>();

	// Current master
	public String masterHost;
	public int masterPort;
	public int masterRequestPort;
	/**
	 * Zero means no subscribe port chosen yet; it is then picked fresh from an ephemeral socket.
	 */
	public int localSubPort = 0;

	/** The election; reset() runs it on its own thread. */
	public final Runnable election;
	public Thread electionThread;

	public SyncManager(Context context) {
		// Sync Election Guard
		election = new Runnable() {
			@Override
			public void run() {
				// Only run, if we don't already have an election active
				boolean electionInProgress;
				// The election counts as active only while electionEnd is in the future, so a
				// stale flag left by a crash expires on its own.
				synchronized (lock) {
					electionInProgress = electionActive
							&& electionEnd != null
							&& DateTimeUtils.getInstantMillis(new DateTime()) < electionEnd.getMillis();
				}

				if (electionInProgress) {
					ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: Election already in progress."), true);
					return;
				}

				synchronized (lock) {
					electionActive = true;
					DateTime now = new DateTime();
					// Marks the election as ending 300 seconds from now; a second election cannot
					// start until then or until cancelElection().
					electionEnd = now.plusSeconds(300);
				}

				// Start an election
				String log = "SyncElectAndConfigureEvent: Election in progress. Our Publish Service is " + (publisherBound ? "bound" : "disconnected.");
				ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", log), true);

				// Build the key used to determine the channel
				String key = Joiner.on(",").join(channels);

				// Set the service name for the sync service
				EventBus.getDefault().post(new ServiceSyncEvent(AppSettings.syncServiceName, key));

				// Re-register at the start of the election, unless we are registered and the registration check says otherwise
				boolean registered = false;
				boolean reRegister = true;
				// Registration is kept only when already registered with a known time range;
				// otherwise reRegister stays true and the service is registered again.
				if (nsd.registered && nsd.timeRange != null) {
					DateTime nowTime = new DateTime();
					reRegister = nsd.timeRange.contains(nowTime.minusMinutes(15));
				}

				if (reRegister) {
					if (nsd.registered)
						nsd.unregister();

					try {
						// Advertises the request port, channel key and boot time; boot time lets
						// peers compare which player started first.
						nsd.register(AppSettings.syncRequestPort, key, bootTime());
						registered = true;
					} catch (InterruptedException e) {
						ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncElectAndConfigureEvent: Interrupted waiting for NSD re-register."), true);
						// An interrupted register leaves electionActive set, so no new election
						// runs until electionEnd passes.
						return;
					}
				}

				// Are we a subscriber?
				if (masterHost != null) {
					ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: Election not required as we are an active Sync Subscriber to " + masterHost), true);

					// Sending false lets the subscribe handler check heartbeat age and restart if
					// the last sync is old.
					EventBus.getDefault().post(new SyncSubscribeEvent(false));
					cancelElection();
					return;
				}

				// If we don't already know about a master, try the last one we connected to
				if (InstallationState.syncMaster == null) {
					// Falls back to the persisted master; the default is an empty string so a
					// fresh install skips the prior-master attempt.
					InstallationState.syncMaster = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getString("SYNC_MASTER", "");
				}
				String lastMaster = InstallationState.syncMaster;
				if (!Strings.isNullOrEmpty(lastMaster)) {
					ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: Attempting to connect to prior master " + lastMaster), true);
					try {
						JSONObject lastMasterHeartbeat = requestWorldView(AppSettings.syncRequestPort, lastMaster);

						// Configure anyway
						configureFromSync(key, lastMasterHeartbeat, false);
					} catch (Exception e) {
						// A prior master that fails to answer is forgotten so later elections do
						// not retry it first.
						InstallationState.saveSyncMaster(context, "");
						ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", ExceptionFormatter.format(e, new StringBuilder().append("SyncElectAndConfigureEvent: Failed to connect to prior master ").append(lastMaster).append(". e = "))), true);
					}
				}

				// configureFromSync may have set masterHost from the prior master, in which case
				// discovery is skipped.
				if (!Strings.isNullOrEmpty(masterHost)) {
					// Tell the publisher about the master we've found
					submitToPublisher(SyncManager.this);

					// Send our SyncEntries
					sendSyncEntries(loadSyncEntries(key));

					// Cancel the election
					cancelElection();
					return;
				} else {
					// Clear out the current master value
					InstallationState.saveSyncMaster(context, "");
				}

				// Look for any machines we can talk to
				nsd.discoveryListener = new NsdDiscoveryListener(nsd);
				// Discovery state is reset before each scan so names and services from an earlier
				// scan do not count.
				nsd.ownName = null;
				nsd.discoveryKey = "";
				nsd.foundServices.clear();
				nsd.pendingServices.clear();
				nsd.discoveryKey = key;
				nsd.discovering = true;
				nsd.nsdManager.discoverServices("_xmr._tcp", 1, nsd.discoveryListener);
				(nsd.discoveryThread = new Thread(nsd.discoveryRunnable)).start();

				try {
					// Discovery runs for a fixed 30 seconds; stopDiscovery in finally ends it even
					// when interrupted.
					Thread.sleep(30 * 1000);
				} catch (InterruptedException e) {
					ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "Interrupted waiting for NSD discovery."), true);
				} finally {
					nsd.stopDiscovery();
				}

				// Check we actually discovered ourselves
				boolean discoveredSelf = nsd.ownName != null;

				// Only re-registers when this election did not already register, avoiding a double
				// registration in one pass.
				if (!discoveredSelf && !registered) {
					ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: We did not discover ourselves so we need to re-register"), true);
					nsd.unregister();

					try {
						nsd.register(AppSettings.syncRequestPort, key, bootTime());
					} catch (InterruptedException e) {
						ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncElectAndConfigureEvent: Interrupted registering service."), true);
						return;
					}
				}

				// Compare the services we've found and configure appropriately
				for (NsdServiceInfo serviceInfo : nsd.foundServices) {

					// We look at the TICK attribute if it exists (API21+)
					long serviceTick = Long.MAX_VALUE;
					// NSD attributes exist only from API 21; a non-numeric tick throws
					// NumberFormatException and ends the election without cancelling it.
					if (android.os.Build.VERSION.SDK_INT >= 21 && serviceInfo.getAttributes().containsKey("tick")) {
						serviceTick = Long.parseLong(new String(serviceInfo.getAttributes().get("tick"), Charset.forName("UTF-8")));
					}

					// Save to our sync DB
					new SyncEntry(
							serviceTick,
							System.currentTimeMillis(),
							serviceInfo.getHost().getHostAddress(),
							serviceInfo.getServiceName(),
							key
					).commit(context);
				}

				// Go through each sync service we know about
				for (SyncEntry entry : loadSyncEntries(key)) {
					// If it happens to be us, then we are master and that's fine
					if (entry.ipAddress.equals(nsd.ownName == null ? "" : nsd.ownName)) {
						// If we are running on API 21, then if we get here and we are the first one then we are clear to be master
						if (android.os.Build.VERSION.SDK_INT >= 21) {
							ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: Reached myself before anyone else, assume I am the master."), true);
							break;
						} else {
							// Below API 21 there is no tick attribute, so our own position in the
							// order proves nothing and we keep testing others.
							continue;
						}
					}

					// Have we previously tested the prior master?
					// We already know that the prior master didn't respond.
					if (!Strings.isNullOrEmpty(lastMaster) && lastMaster.equals(entry.ipAddress)) {
						ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: Discounting prior master as we've already tested it."), true);
						continue;
					}

					// If not, then we should try a sync request
					try {
						// Try the sync request to the entry
						JSONObject remoteHeartbeat = requestWorldView(AppSettings.syncRequestPort, entry.ipAddress);

						// Configure service and sync entries
						configureFromSync(key, remoteHeartbeat, false);

						// If we became an active subscriber, then break
						if (!Strings.isNullOrEmpty(masterHost)) {
							// Tell the publisher about the master we've found
							submitToPublisher(SyncManager.this);

							// if we receive a successful sync request reply, then we should cede to it
							break;
						} else {
							ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: Discarding " + remoteHeartbeat.toString()), true);
						}
					} catch (Exception e) {
						ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", ExceptionFormatter.format(e, new StringBuilder().append("SyncElectAndConfigureEvent: Failure testing service: ").append(entry).append(". E = "))), true);
					}
				}

				// Send an updated version of the SyncEntries
				sendSyncEntries(loadSyncEntries(key));

				// masterHost null here means no older reachable peer was found and this player
				// stays a publisher.
				String ending = "SyncElectAndConfigureEvent: Election ended as " +
						((masterHost == null) ? "a publisher" : "a subscriber to " + masterHost);
				ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", ending), true);

				cancelElection();
			}
		};
		this.context = context;
		this.nsd = new NsdHelper(context);
	}

	/**
	 * Static so the election Runnable can call it with the outer instance. The subscribe event is
	 * posted even when the publisher is not bound.
	 */
	public static void submitToPublisher(SyncManager syncManager) {
		// Tell the Sync Publisher which master to switch to
		if (syncManager.publisherBound) {
			ErrorReporter.sendLog(new LogEntry(syncManager.context, 2, "XFA:SyncManager", "SyncElectAndConfigureEvent: Publisher should submit to " + syncManager.masterHost + "."), true);
			try {
				JSONObject switchMessage = new JSONObject();
				switchMessage.put("type", "SwitchPublishers");
				switchMessage.put("host", syncManager.masterHost);
				switchMessage.put("reqPort", syncManager.masterRequestPort);
				switchMessage.put("port", syncManager.masterPort);

				syncManager.publisherService.dispatch("CTL", switchMessage.toString());
			} catch (JSONException e) {
				ErrorReporter.sendLog(new LogEntry(syncManager.context, "XFA:SyncManager", "SyncElectAndConfigureEvent: Message format incorrect: " + e.getMessage()), true);
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(syncManager.context, "XFA:SyncManager", "SyncElectAndConfigureEvent: Cannot send message: " + e.getMessage()), true);
			}
		}

		// Record the time of the last sync message
		Xibo.lastSyncTime = new DateTime();

		// Start Subscribing
		EventBus.getDefault().post(new SyncSubscribeEvent(true));
	}

	/**
	 * Saves the remote world view, then adopts a master only when the reply has our key and a
	 * different, non-empty service name. retainOffsets true keeps existing clock samples, used
	 * when re-checking the current master.
	 */
	public final void configureFromSync(String key, JSONObject syncData, boolean retainOffsets) throws JSONException {
		// Update Sync Entries
		JSONArray syncEntries = syncData.getJSONArray("world");
		for (int i = 0; i < syncEntries.length(); i++)
			new SyncEntry(syncEntries.getJSONObject(i)).commit(context);

		// We check for some of the attributes we would expect back in the request
		String syncKey = syncData.getString("syncKey");
		String serviceName = syncData.getString("serviceName");

		// Replies from another channel key, without a service name, or from ourselves are ignored
		// for master selection; their world entries are still saved.
		if (
				!key.equals(syncKey) ||
						Strings.isNullOrEmpty(serviceName) ||
						AppSettings.syncServiceName.equals(serviceName)) {
			return;
		}

		// Does this message suggest a better publisher?
		String betterPubHost = syncData.getString("subHost");
		int betterPubSubPort = syncData.getInt("subPort");
		// A suggested host of zero port, empty, or ourselves is not followed.
		if (betterPubSubPort != 0 && !Strings.isNullOrEmpty(betterPubHost) && !betterPubHost.equals(nsd.ownName == null ? "" : nsd.ownName)) {

			try {
				// Try to connect that that new subscriber
				JSONObject betterSyncData = requestWorldView(betterPubSubPort, betterPubHost);

				// Update Sync Entries
				syncEntries = betterSyncData.getJSONArray("world");
				for (int i = 0; i < syncEntries.length(); i++)
					new SyncEntry(syncEntries.getJSONObject(i)).commit(context);

				// We check for some of the attributes we would expect back in the request
				syncKey = betterSyncData.getString("syncKey");
				serviceName = betterSyncData.getString("serviceName");

				if (key.equals(syncKey) && !Strings.isNullOrEmpty(serviceName) && !AppSettings.syncServiceName.equals(serviceName)) {
					// We should request the world view from the new master
					masterHost = betterPubHost;
					masterRequestPort = betterPubSubPort;
					masterPort = betterSyncData.getInt("port");

					offsetSamples.clear();

					try {
						// Offset = local uptime minus remote tick, plus 5 ms allowance; e.g.
						// uptime 10000 and tick 4000 give 6005.
						Xibo.syncClockOffset = SystemClock.uptimeMillis() - betterSyncData.getLong("tick") + 5;
						offsetSamples.add(Xibo.syncClockOffset);
					} catch (NumberFormatException e) {
						Xibo.syncClockOffset = 0;
						ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "configureService: Error configuring tick, will wait for heartbeat."), true);
					}
				}
			} catch (Exception e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", ExceptionFormatter.format(e, new StringBuilder("configureService: Suggested Publisher failed to resolve: "))), true);
			}
		}

		// Only update the master values if we don't know about a master & if we were older
		if (Strings.isNullOrEmpty(masterHost) && syncData.getLong("time") < bootTime()) {
			masterHost = syncData.getString("requestHost");
			masterRequestPort = syncData.getInt("requestPort");
			masterPort = syncData.getInt("port");

			if (!retainOffsets) {
				offsetSamples.clear();

				try {
					Xibo.syncClockOffset = SystemClock.uptimeMillis() - syncData.getLong("tick") + 5;
					offsetSamples.add(Xibo.syncClockOffset);
				} catch (NumberFormatException e) {
					Xibo.syncClockOffset = 0;
					ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "SyncElectAndConfigureEvent: Error configuring tick, will wait for heartbeat."), true);
				}
			}
		}
	}

	/**
	 * Wall-clock time at boot: e.g. now 1,000,000 ms with 400,000 ms since boot gives 600,000.
	 * Cached so every registration reports the same value.
	 */
	public final long bootTime() {
		if (bootTimeMillis == 0) {
			bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		}
		return bootTimeMillis;
	}

	/**
	 * Sends a SUB request and returns the parsed reply tagged with requestHost and requestPort,
	 * which configureFromSync reads back. Throws on empty reply, parse failure or transport
	 * failure.
	 */
	public final JSONObject requestWorldView(int requestPort, String host) throws Exception {
		JSONObject requestBody = new JSONObject();
		requestBody.put("type", "SUB");
		// Falls back to the LAN address when NSD has not yet found our own name.
		requestBody.put("sourceIp", Strings.isNullOrEmpty(nsd.ownName == null ? "" : nsd.ownName) ? MemoryReport.getLanIpAddress() : (nsd.ownName == null ? "" : nsd.ownName));

		// Send it to the master
		ZContext syncRequest = new ZContext();
		try {
			ZMQ.Socket socketRequest = syncRequest.createSocket(SocketType.REQ);
			socketRequest.setReceiveTimeOut(2000);
			socketRequest.setSendTimeOut(2000);
			socketRequest.connect("tcp://" + host + ":" + requestPort);
			socketRequest.send(requestBody.toString().getBytes(ZMQ.CHARSET), 0);

			// Parse the response
			String response = socketRequest.recvStr();

			if (Strings.isNullOrEmpty(response))
				throw new Exception("Service didn't respond");

			// Remember where the reply came from
			JSONObject responseObject = new JSONObject(response);
			responseObject.put("requestHost", host);
			responseObject.put("requestPort", requestPort);
			return responseObject;
		} finally {
			// The request context is closed on every path, including errors.
			syncRequest.close();
		}
	}

	public final void cancelElection() {
		synchronized (lock) {
			electionActive = false;
			electionEnd = null;
		}
	}

	public final void stopElection() {
		cancelElection();
	}

	/**
	 * Returns entries for one key, oldest time first. Database errors are logged and yield an
	 * empty or partial list, never an exception.
	 */
	public final ArrayList<SyncEntry> loadSyncEntries(String key) {
		// Load all the entries we know about for this key
		ArrayList<SyncEntry> syncEntries = new ArrayList<>();

		try {
			SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
			// Ensures the table exists before the first query.
			SyncEntry.createTable(context);

			try (Cursor cursor = db.query(
					"sync",
					new String[] {
							"ipaddress",
							"service",
							"key",
							"time",
							"lastaccessed"
					},
					"key = ?",
					new String[] { key },
					null, null,
					"time ASC")) {

				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {

					SyncEntry syncEntry = new SyncEntry(
							cursor.getString(cursor.getColumnIndex("ipaddress"))
					);

					syncEntry.key = cursor.getString(cursor.getColumnIndex("key"));
					syncEntry.service = cursor.getString(cursor.getColumnIndex("service"));
					syncEntry.time = cursor.getLong(cursor.getColumnIndex("time"));
					syncEntry.lastAccessed = cursor.getLong(cursor.getColumnIndex("lastaccessed"));

					syncEntries.add(syncEntry);

					cursor.moveToNext();
				}
			}
		} catch (Exception ex) {
			ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncEntry", ExceptionFormatter.format(ex, new StringBuilder("loadSyncEntries: exception: "))), true);
		}

		return syncEntries;
	}

	/**
	 * Mean of the newest samples offsets; e.g. 100 stored and samples 25 averages the last 25.
	 * Empty gives 0.
	 */
	public final long averageOffset(int samples) {
		double total;

		// The heartbeat handler changes the samples under the same lock.
		synchronized (this) {
			if (offsetSamples.isEmpty())
				return 0;

			List<Long> subList = offsetSamples.subList(Math.max(offsetSamples.size() - samples, 0), offsetSamples.size());

			total = 0;
			for (Long item : subList) {
				total += item;
			}

			total = total / subList.size();
		}

		return (long) total;
	}

	public final synchronized void reset() {
		DateTimeFormatter status = AppSettings.dateFormat;
		// Start the election again
		electionThread = new Thread(election, "SyncElection");
		electionThread.start();
	}

	public ServiceConnection subscriberConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get an instance of the interface, which we can use to call on the service
			subscriberBound = true;
			subscriberService = SyncSubscriberInterface.Stub.asInterface(service);

			try {
				// Provide activity interface
				subscriberService.setSubscriberActivity(subscriberCallback);
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncSubscriber: onServiceConnected: Remote exception providing Activity Interface"), true);
				subscriberBound = false;
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncSubscriber: onServiceDisconnected: ServiceConnection has disconnected. We will wait for HeartBeat to re-elect."), true);
			subscriberBound = false;
			// Unbinds so a later subscribe event can bind afresh instead of leaving a dead
			// binding.
			context.unbindService(this);
		}
	};

	public SyncSubscriberActivity.Stub subscriberCallback = new SyncSubscriberActivity.Stub() {
		@Override
		public void onMessage(SyncMessage msg) {
			if (msg.isError) {
				// An error occurred in the service
				ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncSubscriber:" + msg.payload), true);
			} else if (msg.kind.equalsIgnoreCase("H")) {
				// Record the time of this heartbeat
				Xibo.lastSyncTime = new DateTime();
				try {
					// Add a small allowance to the received tick
					long receivedTick = Long.parseLong(msg.payload) + 5;
					long receivedTime = SystemClock.uptimeMillis();

					// The new offset that the active subscriber has told us about
					long newOffset = receivedTime - receivedTick;

					// The current offset that we have
					long runningAverage = averageOffset(25);
					long currentOffset = Xibo.syncClockOffset;

					// The difference between the two offsets
					long diff = newOffset - currentOffset;

					// Maintain a rolling collection of samples that we use to calculate the current offset
					synchronized (SyncManager.this) {
						if (offsetSamples.size() >= maxOffsetSamples)
							offsetSamples.remove(0);

						offsetSamples.add(newOffset);
					}

					// Generate some log info
					String message = "Source Clock: " + receivedTick
							+ ", My Clock: " + receivedTime
							+ ", New Offset: " + newOffset
							+ ", Current Offset: " + currentOffset
							+ ", Diff: " + diff
							+ ", Average: " + runningAverage
							+ ", Count: " + offsetSamples.size() + ".";

					// Check to see if there is some kind of unusual corruption going on.
					// in this case we reset our current offset to the new offset
					// we only do this if we have been sent many heartbeats, so that we can be sure that the average is reliable
					if (offsetSamples.size() >= 25 && Math.abs(currentOffset - runningAverage) >= 1500) {
						ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "mSyncSubscriber: clockCalc: : Unrealistic current offset calculated, resetting: " + message), true);

						Xibo.syncClockOffset = newOffset;
					} else if (newOffset < currentOffset) {
						// Check to see if we need to update our current offset
						Xibo.syncClockOffset = newOffset;
					}
				} catch (NumberFormatException e) {
					ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncSubscriber: receiveMessage: Unexpected data in heartbeat."), true);
				}
			} else if (msg.kind.equalsIgnoreCase("T")) {
				boolean hasNetwork = AppHelpers.isNetworkConnected(context);
				Period period = new Period(Xibo.getLastSyncTime(), new DateTime());

				// Send a SUB to the currently configured master to see if they respond
				if (hasNetwork) {
					try {
						JSONObject syncData = requestWorldView(masterRequestPort, masterHost);

						String key = Joiner.on(",").join(channels);
						// Master values before configureFromSync; a change afterwards means the
						// master suggested another one.
						String betterPubHost = masterHost;
						int betterPubSubPort = masterPort;

						// retainOffsets true keeps clock samples while checking the same master.
						configureFromSync(key, syncData, true);

						// This publisher has replied
						if (betterPubHost.equals(masterHost) && betterPubSubPort == masterPort) {
							String message = "mSyncSubscriber: Last Sync Message is old but master responded. Last heartbeat [" + PeriodFormat.getDefault().print(period) + "]";
							ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", message), true);
						} else {
							ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncSubscriber: Current Sync Master suggested a new master, switch."), true);

							// Ask to switch to the suggested master
							EventBus.getDefault().post(new SyncPubSwitchEvent(masterHost, masterRequestPort, masterPort));
						}
					} catch (Exception e) {
						ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncSubscriber: Current Sync Master gone."), true);

						// This publisher is no longer reachable
						stopSubscribing();
						// A master that no longer answers ends subscribing so a new election can
						// run.
						reset();
					}
				} else {
					Period networkDownPeriod = (AppHelpers.networkDownSince == null) ? null : new Period(AppHelpers.networkDownSince, new DateTime());
					String message = "mSyncSubscriber: Last Sync Message is old [" + PeriodFormat.getDefault().print(period) + "], but network is down "
							+ ((networkDownPeriod != null) ? PeriodFormat.getDefault().print(networkDownPeriod) : "");
					ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", message), true);
				}
			} else {
				SyncManager syncManager = SyncManager.this;
				Context context = syncManager.context;
				String logMessage = "Unknown Message Received: ";

				// Open the Sync Payload and change it into our Intent objects and dispatch over the Bus
				try {
					JSONObject syncObject = new JSONObject(msg.payload);

					// Unknown types are logged; missing fields throw and are logged as unreadable.
					switch (syncObject.getString("type")) {
						case "SwitchPublishers":
							EventBus.getDefault().post(new SyncPubSwitchEvent(
									syncObject.getString("host"),
									syncObject.getInt("reqPort"),
									syncObject.getInt("port")));
							break;

						case "StartLayout":
							EventBus.getDefault().post(new XmrSyncEvent(msg.kind,
									syncObject.getInt("scheduleId"),
									syncObject.getInt("layoutId"),
									syncObject.getLong("tick")));
							break;

						case "StartWidget":
							EventBus.getDefault().post(new SyncWidgetStartEvent(
									syncObject.getInt("scheduleId"),
									syncObject.getInt("layoutId"),
									syncObject.getString("regionId"),
									syncObject.getInt("sequence"),
									syncObject.getLong("tick")));
							break;
						default:
							logMessage += syncObject.getString("type");
							ErrorReporter.sendLog(new LogEntry(context, 2, "SyncMessage", logMessage), true);
					}
				} catch (Exception e) {
					String exceptionMsg = "Unable to open message: " + e.getClass().getCanonicalName() + "/" + e.getMessage();
					ErrorReporter.sendLog(new LogEntry(context, 1, "SyncMessage", exceptionMsg), true);
				}
			}
		}
	};

	public ServiceConnection publisherConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get an instance of the interface, which we can use to call on the service
			publisherService = SyncPublisherServiceApi.Stub.asInterface(service);
			ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "mSyncPublisher: onServiceConnected: ServiceConnection has connected"), true);

			publisherBound = true;
			try {
				// Provide activity interface
				publisherService.registerActivity(publisherCallback);

				// Tell the Publisher we previously subscribed to a publish point
				if (!Strings.isNullOrEmpty(masterHost)) {
					// Restores the publisher's knowledge of our subscription after a rebind.
					sendSubscribeToPublisher(masterRequestPort, masterHost);
				}
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncPublisher: Remote exception registering mSyncPublisher Interface"), true);
				publisherBound = false;
			} catch (NullPointerException e) {
				ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncPublisher: NPE registering mSyncPublisher Interface"), true);
				publisherBound = false;
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		public void onServiceDisconnected(ComponentName className) {
			ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "mSyncPublisher: onServiceConnected: ServiceConnection has disconnected"), true);
			publisherService = null;
			publisherBound = false;
			context.unbindService(this);
			nsd.unregister();
			reset();
		}
	};

	public SyncPingHandler publisherCallback = new SyncPingHandler(this);

	public final void sendSubscribeToPublisher(int requestPort, String subHost) {
		if (publisherBound) {
			try {
				JSONObject switchMessage = new JSONObject();
				switchMessage.put("type", "SUB");
				switchMessage.put("host", subHost);
				switchMessage.put("port", requestPort);

				publisherService.dispatch("", switchMessage.toString());
			} catch (JSONException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()), true);
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubLayoutStart: Cannot send message: " + e.getMessage()), true);
			}
		}
	}

	/**
	 * Clears master values only when a master is set; the publisher is always told, with port 0
	 * and empty host meaning not subscribed.
	 */
	public final void stopSubscribing() {
		// Unbind our subscriber if its bound
		if (masterHost != null) {
			try {
				if (subscriberBound) {
					context.unbindService(subscriberConnection);
					subscriberBound = false;
				}
				masterHost = null;
				masterPort = 0;
				masterRequestPort = 0;
			} catch (Exception e) {
				ErrorReporter.sendLog(new LogEntry(context, 1, "SyncManager - stopSub", "Exception stopping Sub: " + e.getClass() + "/" + e.getMessage()), true);
			}
		}

		// Tell the publisher we are no longer subscribing
		sendSubscribeToPublisher(0, "");
	}

	public final void sendSyncEntries(ArrayList<SyncEntry> entries) {
		// Only do this if we are bound
		if (publisherBound) {
			try {
				String json = SyncEntry.toJsonObject(entries).toString();
				ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "updateSyncEntries: World View: " + json), true);
				publisherService.dispatch("", json);
			} catch (JSONException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "updateSyncEntries: Message format incorrect: " + e.getMessage()), true);
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "updateSyncEntries: Cannot send message: " + e.getMessage()), true);
			}
		}
	}

	/* Event Bus Handlers */
	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(SyncResetEvent event) {
		// Stop all syncing facilities
		reset();
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(SyncElectionCancelEvent holder) {
		String message = "SyncElectionCancel: " + holder.value;
		ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", message), true);
		stopElection();
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(final SyncSubscribeEvent event) {
		Period period = new Period(Xibo.getLastSyncTime(), new DateTime());
		ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncSubscribeEvent: Last Sync Message is from " + PeriodFormat.getDefault().print(period) + " ago."), true);

		// False means the call came from an election; a last heartbeat more than 15 time units old
		// restarts the stack instead of rebinding.
		if (!event.value) {
			DateTime lastSyncTime = Xibo.getLastSyncTime();
			lastSyncTime = lastSyncTime.plusMinutes(15);
			if (lastSyncTime.getMillis() < System.currentTimeMillis()) {
				String message = "SyncSubscribeEvent: Last Sync Message is very old, restart the stack [" + PeriodFormat.getDefault().print(period) + "]";
				ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", message), true);

				stopSubscribing();
				reset();
				return;
			}
		}

		// First subscribe binds the service, stores the master, and tells the publisher. When
		// already bound it refreshes the world view, and a failed reply ends subscribing.
		if (!subscriberBound) {
			Intent intent = new Intent(context, SyncSubscriberService.class);
			intent.putExtra("SYNC_ADDRESS", "tcp://" + masterHost + ":" + masterPort);
			intent.putExtra("SYNC_CHANNELS", channels);
			context.bindService(intent, subscriberConnection, Context.BIND_AUTO_CREATE);

			// Save this master for later.
			InstallationState.saveSyncMaster(context, masterHost);

			// Tell the Publisher we are now subscribing
			sendSubscribeToPublisher(masterRequestPort, masterHost);
		} else {
			try {
				JSONObject syncData = requestWorldView(masterRequestPort, masterHost);

				// Update Sync Entries
				JSONArray worldArray = syncData.getJSONArray("world");
				for (int i = 0; i < worldArray.length(); i++)
					new SyncEntry(worldArray.getJSONObject(i)).commit(context);
			} catch (JSONException e) {
				ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", "SyncSubscribeEvent: My master gave me a bad world view. e: " + e.getMessage()), true);
			} catch (Exception e) {
				ErrorReporter.sendLog(new LogEntry(context, 1, "XFA:SyncManager", ExceptionFormatter.format(e, new StringBuilder("SyncSubscribeEvent: My master didn't reply. e: "))), true);

				// This publisher is no longer reachable
				stopSubscribing();
				reset();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(SyncPubSwitchEvent event) {
		ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncPubSwitchPublishers: we have been asked to switch publishers."), true);

		cancelElection();
		// The old subscription ends first, so that the new master stays set.
		stopSubscribing();
		// A switch to our own name leaves no master, so this player publishes.
		if (!event.host.equals(nsd.ownName == null ? "" : nsd.ownName)) {
			masterHost = event.host;
			masterRequestPort = event.requestPort;
			masterPort = event.port;
		} else {
			ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:SyncManager", "SyncPubSwitchPublishers: won't switch to myself, start publishing"), true);
		}

		reset();
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(ServiceSyncEvent event) {
		// While the publisher is bound the service name is sent to it; on success no rebind
		// happens.
		if (publisherBound) {
			try {
				publisherService.dispatch("", event.toJson());
				return;
			} catch (JSONException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()), true);
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubLayoutStart: Cannot send message: " + e.getMessage()), true);
			}
		}

		// Kick off a Publisher binding
		Intent intent = new Intent(context, SyncPublisherService.class);
		intent.putExtra("SYNC_SERVICE_NAME", AppSettings.syncServiceName);
		intent.putExtra("SYNC_REQ_PORT", AppSettings.syncRequestPort);

		if (InstallationState.syncSubPort == 0) {
			InstallationState.syncSubPort = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).getInt("SYNC_SUB_PORT", 0);
		}
		localSubPort = InstallationState.syncSubPort;

		// If we have configured a subscribe port before, try that one.
		if (localSubPort != 0) {
			// See if we can use the port that we used last time.
			ServerSocket portTest = null;
			boolean inUse = false;
			try {
				portTest = new ServerSocket(localSubPort);
				portTest.setReuseAddress(true);
			} catch (IOException e) {
				// Port taken.
				inUse = true;
			} finally {
				if (portTest != null) {
					try {
						portTest.close();
					} catch (IOException e) {
						// the port should have freed by now
					}
				}
			}

			// Port is still taken, so choose another
			if (inUse)
				localSubPort = 0;
		}

		if (localSubPort == 0) {
			// Bind a new socket to check the port is available.
			ServerSocket portTest = null;
			try {
				// Port 0 asks the system for a free port; the socket closes at once and the port
				// may be taken again before the service binds it.
				portTest = new ServerSocket(0);
				portTest.setReuseAddress(true);

				localSubPort = portTest.getLocalPort();
			} catch (IOException e) {
				// Port taken.
				localSubPort = 0;
			} finally {
				if (portTest != null) {
					try {
						portTest.close();
					} catch (IOException e) {
						// the port should have freed by now
					}
				}
			}

			// We update our subscribe port record.
			InstallationState.syncSubPort = localSubPort;
			SharedPreferences.Editor editor = context.getSharedPreferences("XIBO", Context.MODE_PRIVATE).edit();
			editor.putInt("SYNC_SUB_PORT", InstallationState.syncSubPort);
			editor.apply();
		}

		// Pass the port to publish on
		intent.putExtra("SYNC_PUB_PORT", localSubPort);

		// We currently match this with the boot time of the registered service.
		intent.putExtra("SYNC_REGISTERED_TIME", bootTime());
		intent.putExtra("SYNC_KEY", event.syncKey);

		context.bindService(intent, publisherConnection, Context.BIND_AUTO_CREATE);
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(LayoutStartEvent event) {
		// This event captures an attempt to broadcast a layout over the sync network
		if (publisherBound && !subscriberBound) {
			try {
				publisherService.dispatch(event.type, event.toJson());
			} catch (JSONException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubLayoutStart: Message format incorrect: " + e.getMessage()), true);
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubLayoutStart: Cannot send message: " + e.getMessage()), true);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(WidgetStartEvent event) {
		// This event captures an attempt to broadcast a widget over the sync network
		if (publisherBound && !subscriberBound) {
			try {
				publisherService.dispatch(event.type, event.toJson());
			} catch (JSONException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubWidgetStart: Message format incorrect: " + e.getMessage()), true);
			} catch (RemoteException e) {
				ErrorReporter.sendLog(new LogEntry(context, "XFA:SyncManager", "SyncPubWidgetStart: Cannot send message: " + e.getMessage()), true);
			}
		}
	}
}
