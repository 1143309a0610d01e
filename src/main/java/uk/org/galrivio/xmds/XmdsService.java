/*
 * Runs one full synchronisation pass with the CMS each time the service receives an intent, on the
 * worker thread that IntentService provides. It first requires a server address, server key and
 * hardware key, then checks network reach and the CMS back-off before fetching and validating the
 * schedule, fetching the required-files list and queuing downloads within the download window. It
 * also reports faults, stats, logs and a status update. Results are published through static
 * fields on InstallationState and AppSettings, and through EventBus events. Every pass that gets
 * past the network checks ends by checking for a pending application update.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.StatFs;
import android.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;

import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.RequiredFile;
import xmds.FileDownloadTask;
import xmds.FileDownloader;
import xmds.InstallationState;
import xmds.StatusUpdateTask;
import xmds.LogUploadTask;
import xmds.RequiredFilesHelper;
import xmds.ScheduleFetcher;
import xmds.StatsSubmitTask;

import app.util.AppHelpers;
import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.signage.player.R;

import app.diagnostics.FileCache;
import app.diagnostics.MemoryReport;

import app.ads.FileOperationException;

import util.CreativeValidator;
import logging.Logger;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.stats.LogEntry;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.ksoap2.SoapFault;
import org.xml.sax.InputSource;

import app.schedule.FilesChangedEvent;
import app.schedule.ScheduleInvalidEvent;
import app.schedule.UpdateReadyEvent;

import com.google.gson.Gson;

import uk.org.galrivio.player.Xibo;

import update.ApkVersionChecker;

import app.webservice.SoapClient;
import app.webservice.SoapClientBase;

public class XmdsService extends IntentService
{
	/**
	 * IntentService requires a no-argument constructor; the string passed up is the name given to
	 * its worker thread.
	 */
	public XmdsService()
	{
		super("XmdsService");
	}

	@Override
	public final void onHandleIntent(Intent intent)
	{
		Context context = getApplicationContext();

		// Logs the HTTP connection pool's total and idle counts at the start, matching the log at
		// the end of the method so the two can be compared.
		ErrorReporter.sendLog(new LogEntry(context, 2, "XFA:XmdsService", "onHandleIntent: XMDS intent received at " + new DateTime() + ". There are " + InstallationState.httpClient.connectionPool().connectionCount() + " HTTP client connections in the pool and " + InstallationState.httpClient.connectionPool().idleConnectionCount() + " idle."), true);

		boolean configReady = false;

		// Check all required settings are present and correct
		AppSettings.load(PreferenceManager.getDefaultSharedPreferences(this), getApplicationContext(), false);

		// All three settings must be non-empty; a missing one stops the pass before any network
		// activity.
		if (!Strings.isNullOrEmpty(AppSettings.serverAddress) && !Strings.isNullOrEmpty(AppSettings.serverKey) && !Strings.isNullOrEmpty(AppSettings.hardwareKey))
		{
			configReady = true;
		}

		if (!configReady)
		{
			InstallationState.registerStatus = getString(R.string.cms_status_config_not_initialised);

			// Returns before the helper is created, so no abort is needed on this path.
			return;
		}

		// We do have all of the settings, so go ahead with the download logic
		context = getApplicationContext();
		// Created before the network checks so every failure path below can call abort on it.
		RequiredFilesHelper requiredFilesHelper = new RequiredFilesHelper(context);

		if (AppSettings.wifiRecoveryEnabled)
		{
			// Wifi recovery only runs after at least 10 consecutive failed connections, and only
			// when the active network is wifi.
			if (InstallationState.consecutiveFailures >= 10)
			{
				ErrorReporter.sendLog(new LogEntry(getApplicationContext(), 1, "XFA:XmdsService", "onHandleIntent: There are " + InstallationState.consecutiveFailures + " failed XMDS connections."), true);

				// Are we connected over wifi?
				boolean wifiConnected;
				try
				{
					NetworkInfo activeNetworkInfo = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
					// A null active network, or a null lookup caught below, counts as not on wifi,
					// so no toggle is tried.
					wifiConnected = activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
				}
				catch (NullPointerException ex)
				{
					wifiConnected = false;
				}

				if (wifiConnected)
				{
					context = getApplicationContext();
					try
					{
						WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

						if (wfm.isWifiEnabled())
						{
							// Switching wifi off and then on forces a reconnect; when wifi is
							// already off, only the enable call runs.
							wfm.setWifiEnabled(false);
						}

						wfm.setWifiEnabled(true);

						ErrorReporter.sendLog(new LogEntry(context, 1, "XmdsService", "Wifi toggled. " + InstallationState.consecutiveFailures + " failed connections."), true);
					}
					catch (Exception ex)
					{
						// Any failure to toggle is logged and the pass goes on without rethrowing.
						ErrorReporter.sendLog(new LogEntry(context, 1, "XmdsService", "Unable to cycle wifi. " + InstallationState.consecutiveFailures + " failed connections."), true);
					}
				}
			}
		}

		if (AppHelpers.isNetworkConnected(getApplicationContext()))
		{
			// The fetched integer decides the shared enabled flag: zero disables, any other value
			// enables.
			Xibo.enabled = SoapClientBase.fetchXmdsInt(getApplicationContext(), AppSettings.xmdsUrl + "?what", false) != 0;

			if (Xibo.isEnabled())
			{
				// Set last CMS activity
				InstallationState.lastActivity = new LocalDateTime();

				boolean proceed;

				// A null retryAfterTime is replaced by a time one year ago, so it always counts as
				// past and never blocks the pass.
				if ((SoapClientBase.retryAfterTime == null ? new LocalDateTime().minusYears(1) : SoapClientBase.retryAfterTime).isAfter(new LocalDateTime()))
				{
					ErrorReporter.sendLog(new LogEntry(getApplicationContext(), 2, "XFA:XmdsService", "run: XMDS has told us to back-off until " + (SoapClientBase.retryAfterTime == null ? new LocalDateTime().minusYears(1) : SoapClientBase.retryAfterTime).toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))), true);
					proceed = false;
				}
				else
				{
					context = getApplicationContext();
					// Registration can set a new back-off time, so the back-off is checked again
					// straight after it rather than reusing the earlier result.
					new ScheduleFetcher(context).checkRegistration();
					proceed = !(SoapClientBase.retryAfterTime == null ? new LocalDateTime().minusYears(1) : SoapClientBase.retryAfterTime).isAfter(new LocalDateTime());
				}
				// Unless XMDS has asked us to back off, run the schedule and required files checks (unless we are disabled)
				if (proceed)
				{
					boolean started = false;

					synchronized (InstallationState.class)
					{
						// The started flag is read while holding the InstallationState class lock
						// and copied to a local, so the rest of the pass uses one consistent
						// value.
						started = InstallationState.started;
					}

					if (started)
					{
						// Check for a new schedule if its checksum has changed
						if (Strings.isNullOrEmpty(InstallationState.scheduleChecksum) || !InstallationState.scheduleChecksum.equalsIgnoreCase(InstallationState.lastScheduleChecksum))
						{
							// Check that we have a valid licence RIGHT NOW before attempting to use any CMS functionality
							context = getApplicationContext();
							// This branch runs only when scheduleChecksum is empty or differs,
							// ignoring case, from lastScheduleChecksum, which holds the CRC32 of
							// the last schedule saved below.
							if (InstallationState.isLicensed(context))
							{
								InstallationState.scheduleStatus = "Pending...";

								try
								{
									String schedule = AppHelpers.soapClient(context).getSchedule();

									// Validate the XML
									boolean validXml = false;
									try
									{
										// The parse only checks that the schedule is well-formed
										// XML; the parsed document is thrown away, and external
										// entities are turned off where the parser allows it.
										DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

										// Don't resolve external entities
										try
										{
											factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
											factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
										}
										catch (Exception ex)
										{
											// Not supported by this parser
										}

										DocumentBuilder builder = factory.newDocumentBuilder();

										// Parse the input XML document
										InputSource is = new InputSource(new StringReader(schedule));
										builder.parse(is);

										validXml = true;
									}
									catch (Exception ex)
									{
										// Not valid
									}

									if (validXml)
									{
										File scheduleFile = FileCache.getFile(context, "schedule.xml");
										// The file is written and the checksum updated only after
										// a successful parse. If the write throws,
										// lastScheduleChecksum is left unchanged, so the next pass
										// fetches the schedule again.
										Files.write(schedule.getBytes(), scheduleFile);

										InstallationState.scheduleStatus = context.getString(R.string.cms_status_schedule_utd);
										InstallationState.lastScheduleChecksum = RequiredFile.crc32Of(schedule);
									}
									else
									{
										// Thrown so that invalid XML goes through the same catch
										// as network errors, which logs it and sets the error
										// status.
										throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
									}

								}
								catch (Exception ex)
								{
									ErrorReporter.sendLog(new LogEntry(context, "Schedule", ex.getMessage()), true);
									InstallationState.scheduleStatus = context.getString(R.string.cms_status_schedule_error);
								}
							}
							else
							{
								InstallationState.scheduleStatus = context.getString(R.string.cms_status_not_licenced);
							}
						}
						else
						{
							InstallationState.scheduleStatus = getApplicationContext().getString(R.string.status_skipped);
						}

						// Posted every time this branch runs, whether the schedule was refreshed,
						// skipped or failed.
						EventBus.getDefault().post(new ScheduleInvalidEvent());

						// Now request the required files list
						boolean isPending = false;
						synchronized (FileCache.lock)
						{
							isPending = (FileCache.pendingCount > 0);
						}

						// If we still have pending tasks, don't call required files again
						if (isPending && ((ErrorReporter.instance.fileExecutor.getActiveCount() + ErrorReporter.instance.fileExecutor.getQueue().size()) != 0))
						{
							// The list is requested again only when the pending count is zero, or
							// when the file executor has no active or queued work. This also
							// recovers when the count is above zero but nothing is running.
							InstallationState.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
						}
						else
						{
							context = getApplicationContext();

							// Test download window
							boolean downloadWindowTest = false;
							boolean allDay = false;

							LocalDateTime now = new LocalDateTime();
							LocalDateTime windowStart;
							LocalDateTime windowEnd;

							try
							{
								String[] startParts = AppSettings.downloadWindowStart.split(":");
								// The setting is expected as hours and minutes separated by a
								// colon, for today's date. A parse failure or a missing part falls
								// back to midnight.
								windowStart = new LocalDateTime().withTime(Integer.parseInt(startParts[0]), Integer.parseInt(startParts[1]), 0, 0);
							}
							catch (Exception ex)
							{
								windowStart = new LocalDateTime().withTime(0, 0, 0, 0);
							}

							try
							{
								String[] endParts = AppSettings.downloadWindowEnd.split(":");
								windowEnd = new LocalDateTime().withTime(Integer.parseInt(endParts[0]), Integer.parseInt(endParts[1]), 0, 0);
							}
							catch (Exception ex)
							{
								windowEnd = new LocalDateTime().withTime(0, 0, 0, 0);
							}

							// Check for an all day download window
							if (windowStart.compareTo(windowEnd) == 0)
							{
								// Equal start and end, including both falling back to midnight,
								// means downloads are allowed all day.
								allDay = true;
							}

							// Determine if "now" falls within the download window (which may span midnight)
							if (allDay || (windowStart.isBefore(windowEnd) ? windowStart.isBefore(now) && now.isBefore(windowEnd) : !windowEnd.isBefore(now) || !now.isBefore(windowStart)))
							{
								// Worked example: with a 09:00 to 17:00 window, 12:00 is inside
								// and 09:00 exactly is not, because both ends are strict. With
								// 22:00 to 06:00 the window crosses midnight: 23:00 and 03:00 are
								// inside, 12:00 is outside, and both ends count as inside.
								downloadWindowTest = true;
								AppSettings.downloadWindowStatus = context.getString(R.string.status_download_window);
							}
							else
							{
								AppSettings.downloadWindowStatus = "Now: " + now.toString(DateTimeFormat.forPattern("HH:mm")) + " not between " + windowStart.toString(DateTimeFormat.forPattern("HH:mm")) + " and " + windowEnd.toString(DateTimeFormat.forPattern("HH:mm"));
							}

							// If we are within the download window
							if (downloadWindowTest)
							{
								if (InstallationState.isLicensed(requiredFilesHelper.context))
								{
									// Ensure the required folders are available
									if (!FileCache.isStorageWritable())
									{
										// Without writable storage no list is fetched and no
										// downloads are queued.
										InstallationState.requiredFilesStatus = requiredFilesHelper.context.getString(R.string.status_storage_not_available);
									}
									else
									{
										// The label lets an empty required-files response leave
										// the block early. No status is set in that case, so
										// requiredFilesStatus stays at the pending message set just below.
										requiredFiles:
										try
										{
											// The purge list is rebuilt on each pass, so earlier
											// entries must not carry over into the tidy call
											// below.
											requiredFilesHelper.purgeList.clear();
											InstallationState.requiredFilesStatus = requiredFilesHelper.context.getString(R.string.status_required_files_pending);

											// Determine whether we need to request an update or if we can use the cache
											boolean useCache = Strings.isNullOrEmpty(InstallationState.statusMessage) || !InstallationState.statusMessage.equalsIgnoreCase(InstallationState.lastError);
											// The cached list is used when statusMessage is
											// non-empty and equals lastError, ignoring case.
											// lastError holds the CRC32 of the last saved
											// required-files document, set a few lines below.
											boolean skipped = false;

											// If we need to update, load the new list and update
											if (!useCache)
											{
												skipped = true;
												requiredFilesHelper.initialiseFromCache();
											}
											else
											{
												String rf = AppHelpers.soapClient(requiredFilesHelper.context).getRequiredFiles();

												// A blank RF document means there was an error, so stop here
												if (rf.isEmpty())
												{
													// TODO: Set status somehow
													break requiredFiles;
												}

												// We got a list, so persist it to disk
												File rfFile = FileCache.getFile(requiredFilesHelper.context, "rf.xml");
												Files.write(rf.getBytes(), rfFile);
												// The CRC32 is stored only after the document is
												// written to rf.xml, so it always matches the saved
												// copy that initialiseFromCache can load.
												InstallationState.lastError = RequiredFile.crc32Of(rf);

												//and load it into the required files helper
												requiredFilesHelper.populateFromString(rf);
											}

											ArrayList<String> enqueuedIds = new ArrayList<>();
											int filesEnqueued = 0;
											String libraryPath = AppSettings.externalStorage ? AppSettings.externalStoragePath : requiredFilesHelper.context.getFilesDir().getPath();
											// Free space is read once and then reduced by each
											// queued file's size, so several files that fit one at
											// a time cannot together overcommit the storage.
											long freeSpace = new StatFs(libraryPath).getAvailableBytes();

											for (RequiredFile rf : requiredFilesHelper.files)
											{
												rf.checkState();

												if (!rf.ready)
												{
													// Example: with 500 bytes free, a 300-byte file is
													// queued and leaves 200; a following 250-byte file
													// is skipped and logged, and its path is not added
													// to enqueuedIds.
													if (rf.size > freeSpace)
													{
														ErrorReporter.sendLog(new LogEntry(requiredFilesHelper.context, 1, "XFA:RequiredFiles", "Insufficient storage for " + rf.id), true);
														continue;
													}

													// Space is reserved before the task is created, so
													// it stays reserved even if queuing fails with
													// FileOperationException below.
													freeSpace -= rf.size;

													try
													{
														// There are three download routes: resources go
														// through a layout, region and media task; files
														// marked for HTTP download are fetched from their
														// source URL; any other file goes to the file
														// executor through FileDownloader.
														if (rf.type.equals("resource"))
														{
															// Resources are always "direct" download
															FileDownloadTask task = new FileDownloadTask(requiredFilesHelper.context, rf.layoutId, rf.regionId, rf.mediaId, rf.path);
															task.requiredFile = rf;
															ErrorReporter.executeTask(task);
														}
														else
														{
															if (rf.httpDownload)
															{
																FileDownloadTask task = new FileDownloadTask(requiredFilesHelper.context, rf.sourceUrl, rf.path);
																task.requiredFile = rf;
																ErrorReporter.executeTask(task);
															} else
															{
																// Download it directly, in its own thread
																ErrorReporter.executeFileTask(new FileDownloader(requiredFilesHelper.context, rf));
															}
														}

														// Counts only files handed to an executor, not files
														// that were already ready.
														filesEnqueued++;
													}
													catch (FileOperationException e)
													{
														ErrorReporter.sendLog(new LogEntry(requiredFilesHelper.context, 2, "XFA:RequiredFiles", e.getMessage()), true);

														// Skips adding the path to enqueuedIds, just as the
														// insufficient-storage case does.
														continue;
													}
												}

												// Files that are already up to date are added here
												// too. enqueuedIds therefore lists the local name of
												// every required file except those skipped above, and
												// it is passed to tidy below.
												enqueuedIds.add(rf.path);
											}

											// Log
											ErrorReporter.sendLog(new LogEntry(requiredFilesHelper.context, 2, "XFA:RequiredFiles", "Need to download " + filesEnqueued + " out of " + requiredFilesHelper.files.size() + " files"), true);

											// Reconcile the required files
											FileCache.setInventory(requiredFilesHelper.files);

											// skipped is true only when the cached list was used,
											// which shows the list was not fetched again.
											if (skipped)
											{
												InstallationState.requiredFilesStatus = requiredFilesHelper.context.getString(R.string.status_skipped);
											}
											else
											{
												InstallationState.requiredFilesStatus = requiredFilesHelper.context.getString(R.string.cms_status_schedule_utd);
											}

											// Runs after setInventory so that listeners see the
											// reconciled inventory.
											FileCache.notifyChanged(requiredFilesHelper.context);

											try
											{
												// A failed tidy is logged and does not turn the
												// required-files status into an error.
												FileCache.libraryTidy(requiredFilesHelper.context, enqueuedIds, requiredFilesHelper.purgeList, false);
											}
											catch (Exception ex)
											{
												ErrorReporter.sendLog(new LogEntry(requiredFilesHelper.context, "XFA:RequiredFiles", "Unable to tidy the library. " + ex.getMessage()), true);
											}

											enqueuedIds.clear();
										}
										catch (SoapFault fault)
										{
											// Must come before the general catch so SOAP faults
											// get their own status text.
											ErrorReporter.sendLog(new LogEntry(requiredFilesHelper.context, "XFA:RequiredFiles", fault.getMessage()), true);
											InstallationState.requiredFilesStatus = "SOAP " + requiredFilesHelper.context.getString(R.string.status_error);
										}
										catch (Exception ex)
										{
											ErrorReporter.sendLog(new LogEntry(requiredFilesHelper.context, 2, "XFA:RequiredFiles", ex.getMessage()), true);
											InstallationState.requiredFilesStatus = requiredFilesHelper.context.getString(R.string.status_error);
										}
									}
								}
								else
								{
									InstallationState.requiredFilesStatus = requiredFilesHelper.context.getString(R.string.cms_status_not_licenced);
								}
							}
							else
							{
								InstallationState.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
							}
						}

						// Post an event once there are no pending downloads
						synchronized (FileCache.lock)
						{
							// Checked again after the downloads have been queued, so
							// FilesChangedEvent is posted only when nothing is still pending.
							isPending = (FileCache.pendingCount > 0);
						}

						if (!isPending)
						{
							EventBus.getDefault().post(new FilesChangedEvent());
						}

						// Report faults
						context = getApplicationContext();
						try
						{
							// The faults are flushed, then sent as a JSON array only when the SOAP
							// client reports API version 6 or above. Any exception is only logged.
							if (!CreativeValidator.hasFaults()) {
								Logger.tag("ReportFaults").info("No faults currently recorded");
							}
							CreativeValidator.getInstance().flush(context);

							final SoapClient soap = AppHelpers.soapClient(context);
							if (soap.apiVersion() >= 6) {
								Gson serializer = CreativeValidator.getInstance().serializer;
								Collection faults = CreativeValidator.getInstance().faults.values();

								if (!soap.reportFaults(serializer.toJson(new ArrayList<>(faults)))) {
									Logger.tag("ReportFaults").error("XMDS returned false when reporting faults.");
								}
							}
						} catch (Exception ex)
						{
							Logger.tag("ReportFaults").error(ex.getMessage());
						}

						// TOOD: Should we check that Xibo is still enabled?
						context = getApplicationContext();
						// The stats and log upload tasks are built in any case but run on the XMDS
						// executor only while the enabled flag is still set.
						StatsSubmitTask statsTask = new StatsSubmitTask(context);
						if (Xibo.isEnabled())
						{
							ErrorReporter.instance.xmdsExecutor.execute(statsTask);
						}

						// TODO: Should we check that Xibo is still enabled?
						context = getApplicationContext();
						LogUploadTask logUploadTask = new LogUploadTask(context);
						if (Xibo.isEnabled())
						{
							ErrorReporter.instance.xmdsExecutor.execute(logUploadTask);
						}

						// Request inventory upload
						context = getApplicationContext();
						MemoryReport report = MemoryReport.getFullReport(getApplicationContext());
						// A status update with a full memory report is sent at the end of every
						// started pass.
						ErrorReporter.sendStatusUpdate(new StatusUpdateTask(context, report));
					}
					else
					{
						InstallationState.scheduleStatus = getApplicationContext().getString(R.string.status_cms_not_active);
						InstallationState.requiredFilesStatus = getApplicationContext().getString(R.string.status_cms_not_active);
						// When the player is not started, both statuses read as not active and the
						// helper is aborted, but the update check below still runs.
						requiredFilesHelper.abort();
					}
				}
				else
				{
					// XMDS is backed off.
					InstallationState.scheduleStatus = getApplicationContext().getString(R.string.status_cms_not_active);
					InstallationState.requiredFilesStatus = getApplicationContext().getString(R.string.status_cms_not_active);
					requiredFilesHelper.abort();
				}
			}
			else
			{
				// Being connected but unable to reach XMDS counts toward the consecutive failures
				// that trigger wifi recovery on later passes.
				InstallationState.incrementFailureCount();

				ErrorReporter.sendLog(new LogEntry(getApplicationContext(), 1, "onHandleIntent", "Network status is connected, cannot reach XMDS."), true);

				InstallationState.registerStatus = getString(R.string.cms_status_connection_not_available);

				// Abort Required Files Helper
				requiredFilesHelper.abort();

				// Returns before the update check, as does the disconnected branch below.
				return;
			}

		}
		else
		{
			ErrorReporter.sendLog(new LogEntry(getApplicationContext(), 1, "XFA:XmdsService", "onHandleIntent: Network status is disconnected, skipping XMDS check."), true);
			InstallationState.registerStatus = getString(R.string.cms_status_connection_not_available);

			// Abort Required Files Helper
			requiredFilesHelper.abort();

			// With no network, only the register status is set; schedule and required-files
			// statuses keep their previous values.
			return;
		}

		// Check for a pending application update
		context = getApplicationContext();
		try
		{
			if (!Strings.isNullOrEmpty(AppSettings.pendingUpdate))
			{
				// The pending update is stored as JSON whose file key names a file in the cache.
				JSONObject update = new JSONObject(AppSettings.pendingUpdate);

				if (!FileCache.getInstance(context).verifyFile(context, update.getString("file")))
				{
					// An unverified file throws so the catch below logs it; no update status is
					// set in that case.
					throw new Exception(context.getString(R.string.install_service_file_not_ready));
				}

				File updateFile = FileCache.getFile(context, update.getString("file"));

				// When the cached package is already the installed version, only the status is
				// updated and no event is posted.
				if (ApkVersionChecker.isCurrentVersion(context, updateFile.getAbsolutePath()))
				{
					AppSettings.updateStatus = context.getString(R.string.install_service_up_to_date);
				}
				else
				{
					AppSettings.updateStatus = context.getString(R.string.install_service_new_update_ready);

					if (AppSettings.isUpdateAllowed())
					{
						// The update event is posted only when the current settings allow updates;
						// otherwise the status still reports that an update is ready.
						EventBus.getDefault().post(new UpdateReadyEvent(updateFile.getAbsolutePath()));
					}
				}
			}
		}
		catch (Exception ex)
		{
			ErrorReporter.sendLog(new LogEntry(context, 2, "UpdateDispatcher - dispatch", ex.getMessage()), true);
		}

		// Logs the connection pool counts again for comparison with the start; paths that return
		// early skip this log.
		ErrorReporter.sendLog(new LogEntry(getApplicationContext(), 2, "onHandleIntent", "XMDS intent completed at " + new DateTime() + ". There are " + InstallationState.httpClient.connectionPool().connectionCount() + " HTTP client connections in the pool and " + InstallationState.httpClient.connectionPool().idleConnectionCount() + " idle."), true);
	}
}
