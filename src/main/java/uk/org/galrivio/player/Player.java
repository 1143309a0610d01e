/*
 * Full-screen signage activity that owns the DisplayManager and drives it through the lifecycle.
 * onCreate loads settings, stored faults and the hardware key, then builds the manager. onStart
 * schedules background work and starts the manager, or opens the connect wizard when no server
 * address is set, and onStop stops it and closes the shared database. Touches, keys and menu items
 * fire layout touch actions, show the system UI or open settings screens, going through
 * PasswordDialog when a password is set. A self-reposting uiHideTask runs from onResume to
 * onPause, repeatedly hiding the UI and refreshing Xibo's activity time.
 */
package uk.org.galrivio.player;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.base.Strings;
import com.signage.player.R;

import app.schedule.ScheduleInvalidEvent;

import tasks.DeferredTask;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.joda.time.DateTime;

import app.stats.DatabaseHelper;
import app.stats.LogEntry;

import org.greenrobot.eventbus.EventBus;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;

import actions.LayoutAction;

import util.CreativeValidator;
import logging.FaultsTypeToken;
import logging.Logger;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.InstallationState;

import app.diagnostics.AboutDialog;
import app.diagnostics.Bounds;
import app.diagnostics.FileCache;
import app.diagnostics.DisplayManager;
import app.diagnostics.InfoDialog;
import app.diagnostics.Layout;
import app.diagnostics.MemoryReport;
import app.diagnostics.StatusInfo;
import app.diagnostics.SystemUiListener;

import util.ExceptionFormatter;

public class Player extends Activity implements PasswordDialog.PasswordDialogListener {
	public DisplayManager displayManager;
	/**
	 * Set by uiHideTask; once true, action bar modes 0 and 2 hide the bar in setUiVisibility
	 * whatever visibility is requested.
	 */
	public boolean pendingAutoHide = false;
	public NetworkReceiver networkReceiver;
	public InfoDialog infoDialog;
	/**
	 * Counts low-level onTrimMemory calls and is reset to 0 after the eleventh call logs a full
	 * memory report.
	 */
	public int trimCount = 0;
	/**
	 * Records whether toggleInfoScreen last showed the dialog; a dialog that has since stopped
	 * counts as closed and gets replaced.
	 */
	public boolean infoDialogShown = false;
	public StatusInfo screenInfo;
	/**
	 * Partial wake lock created in onCreate, acquired in onResume and released in onPause if it is
	 * held.
	 */
	public PowerManager.WakeLock wakeLock;

	@Override
	public final void onCancelled() {
	}

	@Override
	public final void onPasswordEntered(PasswordDialog dialog, String password) {
		// A wrong password does nothing, exactly like Cancel. On a match, the dialog's targetId,
		// which is the menu item id that opened it, picks which of the four guarded screens
		// starts.
		if (password.equals(AppSettings.settingsPassword)) {
			int id = dialog.targetId;
			if (id == R.id.settings) {
				final Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
			} else if (id == R.id.licence_check) {
				startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
			} else if (id == R.id.connectWizard) {
				startActivity(new Intent(getApplicationContext(), CmsConnectActivity.class));
			} else if (id == R.id.system_menu) {
				// Schedules a heartbeat with 900000 before leaving for system settings, as the
				// unguarded menu path does; onStart schedules it again with 300000.
				HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 900000);
				final Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 0);
			}
		}
	}

	/*
	Shows or hides the action bar and, unless called from a visibility change, the system UI.
	 */
	public final void setUiVisibility(boolean desired, boolean isFromChangeEvent) {
		Logger.tag("XFA:Player").debug("setUiVisibility: desired = %s, isFromChangeEvent = %s", desired, isFromChangeEvent);
		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			// The action bar follows the requested visibility
			if (AppSettings.actionBarMode == 1) {
				if (desired) {
					actionBar.show();
				} else {
					actionBar.hide();
				}
			} else if ((AppSettings.actionBarMode == 0 || AppSettings.actionBarMode == 2) && pendingAutoHide) {
				actionBar.hide();
			} else {
				if (desired) {
					actionBar.show();
				} else {
					actionBar.hide();
				}
			}
		}

		// Each rewrite of the decor view flags starts from defaultFlags, so hiding bits set by an
		// earlier call are dropped when desired is true.
		if (!isFromChangeEvent) {
			// Work out the system UI flags
			int nextFlags = defaultFlags;
			if (desired) {
				// Show everything
			} else if (AppSettings.immersiveMode) {
				// Check for the immersive Boolean and hide if true
				nextFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
			} else {
				// Without immersive mode we can only hide the navigation bar and dim the rest.
				nextFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}

			// Set the new UI flags to hide the system UI
			Logger.tag("XFA:Player").debug("setUiVisibility: calling setSystemUiVisibility with %s", nextFlags);
			// SYSTEM_UI_FLAG_IMMERSIVE keeps the navigation bar hidden across touches; without it,
			// the system clears HIDE_NAVIGATION on the first touch.
			getWindow().getDecorView().setSystemUiVisibility(nextFlags);
		}
	}

	/**
	 * SYSTEM_UI_FLAG_VISIBLE is 0, so showing the UI clears every system UI flag.
	 */
	public static final int defaultFlags =
			View.SYSTEM_UI_FLAG_VISIBLE;

	public final void openConnectWizard(int targetId) {
		// With no settings password the wizard opens at once; otherwise the dialog carries
		// targetId and onPasswordEntered opens the wizard after a match.
		if (AppSettings.settingsPassword.isEmpty()) {
			startActivity(new Intent(getApplicationContext(), CmsConnectActivity.class));
		} else {
			PasswordDialog dialog = new PasswordDialog();
			dialog.targetId = targetId;
			dialog.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is inspected; every other action goes straight to the superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Dispatch a touch event if enabled
			if (displayManager != null && displayManager.running && AppSettings.immersiveMode) {
				boolean triggered = false;

				// The size checks skip building the active action list when there are no webhook
				// actions, no overlays and no layout actions.
				if (displayManager.webhookActions.size() > 0 || displayManager.overlayLayouts.size() > 0 || (displayManager.layoutManager != null && displayManager.layoutManager.hasActions())) {
					for (final LayoutAction actionModel : displayManager.getActiveActions()) {
						// Only touch actions are handled here
						if (!actionModel.triggerType.equals("touch")) {
							continue;
						}

						// An action without a sized area covers the whole screen
						Bounds bounds = actionModel.bounds;
						// Null bounds never hit, 0x0 bounds hit anywhere, and other bounds must
						// contain the point; for example, 0x0 bounds match a tap at (500, 300).
						boolean areaHit = bounds != null && ((bounds.width == 0 && bounds.height == 0) || bounds.contains(event.getX(), event.getY()));

						if (areaHit) {
							// A widget-sourced action also needs the widget with that sourceId
							// under the touch point, checked first in the current layout and then
							// in each overlay.
							if (actionModel.source.equalsIgnoreCase("widget")) {
								boolean widgetHit = false;

								if (displayManager.layoutManager != null && displayManager.layoutManager.currentLayout.isWidgetAt("" + actionModel.sourceId, event.getX(), event.getY())) {
									widgetHit = true;
								} else {
									for (Layout overlay : displayManager.overlayLayouts) {
										if (overlay.isWidgetAt("" + actionModel.sourceId, event.getX(), event.getY())) {
											widgetHit = true;
											break;
										}
									}
								}

								if (!widgetHit) {
									continue;
								}
							}

							// Wait 20ms for the animation listeners to activate
							Handler h = new Handler();
							// Only the first matching action is posted, because the loop breaks
							// right after it.
							h.postDelayed(new DeferredTask(actionModel, 16), 20L);

							triggered = true;
							break;
						}
					}
				}

				if (triggered) {
					// A fired action returns here, so neither the action bar intent nor
					// setUiVisibility runs and the UI stays hidden.
					return super.dispatchTouchEvent(event);
				}
			}

			// Broadcast the configured action bar intent instead of showing the UI
			if (AppSettings.actionBarMode == 2 && !Strings.isNullOrEmpty(AppSettings.actionBarIntent)) {
				// In mode 2 with an intent configured, a touch broadcasts it instead of showing
				// the UI; if building or sending fails, the error is logged and the code falls
				// through to show the UI.
				try {
					Intent broadcastIntent = AppSettings.createActionBarIntent();
					sendBroadcast(broadcastIntent);
					return super.dispatchTouchEvent(event);
				} catch (Exception e) {
					ErrorReporter.sendLog(new LogEntry(getApplicationContext(), 1, "onSystemUiVisibilityChange", ExceptionFormatter.format(e, new StringBuilder("Unable to dispatch action bar intent. E = "))), true);
				}
			}

			// Show the UI
			setUiVisibility(true, false);
		}
		return super.dispatchTouchEvent(event);
	}

	public final void openSettings(int targetId) {
		// Uses the same password gate as openConnectWizard, but opens SettingsActivity.
		if (AppSettings.settingsPassword.isEmpty()) {
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else {
			PasswordDialog dialog = new PasswordDialog();
			dialog.targetId = targetId;
			dialog.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}

	public final void toggleInfoScreen() {
		// Dismisses only when all three conditions hold; otherwise a new dialog is shown, fed the
		// same screenInfo.
		if (infoDialogShown && infoDialog != null && !infoDialog.stopped) {
			infoDialog.dismiss();
			infoDialog = null;
			infoDialogShown = false;
		} else {
			this.infoDialog = new InfoDialog();
			this.infoDialog.infoScreen = this.screenInfo;
			this.infoDialog.show(getFragmentManager(), "InfoScreenDialog");
			infoDialogShown = true;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.main);

		this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// System UI visibility changes on the root view go to SystemUiListener, which is given
		// this activity.
		findViewById(R.id.main_layout).setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));

		// With readAgain false, defaults are written only the first time, before AppSettings.load
		// reads the preferences.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		AppSettings.load(sharedPreferences, getApplicationContext(), false);

		// Load the stored faults once
		Context applicationContext = getApplicationContext();
		// Faults are loaded only when no CreativeValidator exists yet, so a recreated activity
		// keeps the faults already in memory. A missing entry parses as "[]", and a parse failure
		// is only logged.
		if (CreativeValidator.instance == null) {
			CreativeValidator.instance = new CreativeValidator();
			try {
				String storedFaults = applicationContext.getSharedPreferences("FAULTS", Context.MODE_PRIVATE).getString("faults", "[]");
				CreativeValidator validator = CreativeValidator.instance;
				validator.faults = (HashMap) validator.gson.fromJson(storedFaults, new FaultsTypeToken().getType());
			} catch (Exception e) {
				Logger.tag("FaultManager").error("Unable to initialise faults. e: %s", e.getMessage());
			}
		}

		// A missing hardware key is replaced by the installation id and committed synchronously,
		// so later starts read the same key.
		if (Strings.isNullOrEmpty(AppSettings.hardwareKey)) {
			Context context = getApplicationContext();
			AppSettings.hardwareKey = InstallationState.getInstallationId(getApplicationContext());
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putString("hardwareKey", AppSettings.hardwareKey);
			editor.commit();
		}

		// Schedule licence checks
		Context context = getApplicationContext();
		LicenceServiceReceiver.scheduleLicenceCheck(context, 60);

		// Built once per activity instance; onStart starts it and onStop stops it.
		this.displayManager = new DisplayManager(this);
		this.screenInfo = new StatusInfo(getApplicationContext(), this.displayManager);

		// A failed date-time check is swallowed, so startup continues either way.
		if (AppSettings.checkDateTime) {
			try {
				InstallationState.assertSensibleDateTime(getApplicationContext());
			} catch (Exception e) {
				// Don't process it
			}
		}

		// Disable the soft menu interface
		try {
			// Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so
			// devices with a hardware menu key still show the action bar overflow menu; if this
			// fails, the default is kept.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
			// Don't process it
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public final void onDestroy() {
		Logger.tag("XFA:Player").debug("onDestroy");
		// Unregisters from the application context, where onStart registered; clearing the field
		// lets a later onStart register a new receiver.
		if (this.networkReceiver != null) {
			getApplicationContext().unregisterReceiver(this.networkReceiver);
			this.networkReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_C) {
			openConnectWizard(R.id.connectWizard);
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_I) {
			toggleInfoScreen();
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_S) {
			openSettings(R.id.settings);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.settings) {
			openSettings(itemId);
		} else if (itemId == R.id.connectWizard) {
			openConnectWizard(itemId);
		} else if (itemId == R.id.status) {
			toggleInfoScreen();
		} else if (itemId == R.id.about) {
			DialogFragment dialog = new AboutDialog();
			dialog.show(getFragmentManager(), "AboutScreenDialog");
		} else if (itemId == R.id.licence_check) {
			// The licence check and system menu items repeat the same password gate as
			// openSettings.
			if (AppSettings.settingsPassword.isEmpty()) {
				startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
			} else {
				PasswordDialog dialog = new PasswordDialog();
				dialog.targetId = itemId;
				dialog.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else if (itemId == R.id.hide_nav) {
			// Hides the bar and system UI at once instead of waiting for the next uiHideTask tick.
			setUiVisibility(false, false);
		} else if (itemId == R.id.system_menu) {
			if (AppSettings.settingsPassword.isEmpty()) {
				HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 900000);
				final Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 0);
			} else {
				PasswordDialog dialog = new PasswordDialog();
				dialog.targetId = itemId;
				dialog.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onPause() {
		Logger.tag("XFA:Player").debug("onPause");
		// Releases the lock only if it is held, because releasing an unheld reference-counted wake
		// lock throws.
		if (this.wakeLock.isHeld()) this.wakeLock.release();
		Xibo.setActive(false);
		// Removing the task ends the hide loop, which would otherwise keep marking Xibo active
		// while paused.
		handler.removeCallbacks(uiHideTask);
		super.onPause();
	}

	@Override
	public final void onResume() {
		Logger.tag("XFA:Player").debug("onResume");
		this.wakeLock.acquire();
		Xibo.setActive(true);
		// onStart has already computed hideDelay by the time onResume runs.
		handler.postDelayed(uiHideTask, hideDelay);
		super.onResume();
	}

	public int hideDelay = 1000;

	public final Handler handler = new Handler();
	/**
	 * Reposts itself every hideDelay ms while the activity is resumed, hiding the UI and
	 * refreshing Xibo's activity time so Xibo.isActive stays true.
	 */
	public final Runnable uiHideTask = new Runnable() {
		@Override
		public final void run() {
			pendingAutoHide = true;
			setUiVisibility(false, false);
			Xibo.setActive(true);
			handler.postDelayed(uiHideTask, hideDelay);
		}
	};

	@Override
	public final void onStart() {
		Logger.tag("XFA:Player").debug("onStart");
		// The delay is at least 5 seconds: a duration of 3 gives 5000 ms, and 12 gives 12000 ms.
		this.hideDelay = 1000 * (AppSettings.actionBarDisplayDuration < 5 ? 5 : AppSettings.actionBarDisplayDuration);
		HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 300000);
		XmdsServiceReceiver.scheduleXmdsService(getApplicationContext());
		// -1 leaves the orientation unchanged; 1, 8 and 9 request portrait, reverse landscape and
		// reverse portrait; any other value falls back to 0, landscape.
		switch (AppSettings.screenOrientation) {
			case -1:
				break;
			case 1:
				setRequestedOrientation(1);
				break;
			case 8:
				setRequestedOrientation(8);
				break;
			case 9:
				setRequestedOrientation(9);
				break;
			default:
				setRequestedOrientation(0);
				break;
		}
		// The null check stops repeated onStart calls from registering a second receiver until
		// onDestroy clears the field.
		if (this.networkReceiver == null) {
			this.networkReceiver = new NetworkReceiver();
			IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			getApplicationContext().registerReceiver(this.networkReceiver, filter);
		}

		// Without a server address, the connect wizard opens and the display manager is not
		// started.
		if (Strings.isNullOrEmpty(AppSettings.serverAddress)) {
			startActivity(new Intent(this, CmsConnectActivity.class));
		} else {
			Logger.tag("XFA:Player").info("onStart: Application started at %s", new DateTime());
			try {
				// The file cache is set up before the display manager starts; a failure in either
				// is logged and the activity keeps running.
				FileCache.getInstance(getApplicationContext());
				this.displayManager.start();
			} catch (Exception e) {
				Logger.tag("XFA:Player").error("onStart: Unable to start display manager, e: %s", e.getMessage());
			}
		}

		super.onStart();
	}

	@Override
	public final void onStop() {
		Logger.tag("XFA:Player").debug("onStop");
		// A failure to stop is reported but does not prevent the database cleanup below.
		try {
			this.displayManager.stop();
		} catch (final Exception e) {
			ErrorReporter.sendLog(new LogEntry(getApplicationContext(), "XFA:Player", "Error stopping Display Manager"), true);
		}

		try {
			DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
			// Closes the shared database while holding the helper's monitor, and clears the
			// reference even if it was already closed.
			synchronized (helper) {
				SQLiteDatabase database = helper.database;
				if (database != null && database.isOpen()) {
					helper.database.close();
				}
				helper.database = null;
			}
		} catch (Exception e) {
			// Ignore
		}

		super.onStop();
	}

	@Override
	public final void onTrimMemory(int level) {
		// 80 and 15 are TRIM_MEMORY_COMPLETE and TRIM_MEMORY_RUNNING_CRITICAL; levels of 80 and
		// above also post the schedule-invalid event, while 15 to 79 only record a fault.
		if (level >= 80) {
			Logger.tag("XFA:Player").error("onTrimMemory: level %s", level);
			CreativeValidator.addFault(
				"onLowMemory",
				1002,
				60,
				"Memory critical - reverting to splash screen"
			);

			// The set flag asks the display for the splash layout.
			EventBus.getDefault().post(new ScheduleInvalidEvent(0));
		} else if (level >= 15) {
			Logger.tag("XFA:Player").error("onTrimMemory: level %s", level);
			CreativeValidator.addFault(
				"onTrimMemory",
				1001,
				300,
				"Memory running critically low - android will terminate background processes"
			);
		} else {
			// Lower levels are counted: calls 1 to 10 log at debug level, and the 11th logs a full
			// memory report and resets the count.
			this.trimCount++;

			if (this.trimCount > 10) {
				MemoryReport report = MemoryReport.getFullReport(getApplicationContext());

				Logger.tag("XFA:Player")
					.info(
						"onTrimMemory: level %s, total: %s, used: %s, device available: %s, device free: %s",
						level,
						report.total,
						report.used,
						report.deviceAvailable,
						report.deviceFree
					);

				// Reset
				this.trimCount = 0;
			} else {
				Logger.tag("XFA:Player").debug("onTrimMemory: level %s", level);
			}
		}
	}
}
