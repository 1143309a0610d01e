/*
 * Installs an APK whose path arrives in the "apkLocation" extra, with IntentService handling one
 * queued intent at a time on its worker thread. onHandleIntent fails on a missing path, an APK
 * already at the current version or a missing file, then verifies the APK and takes one of three
 * routes. On devices flagged by InstallationState it copies the file to update.apk on external
 * storage and broadcasts an update request. With device-admin rights on API 21 or later it streams
 * the file into a PackageInstaller session through installPackage. Otherwise it runs chmod and
 * then pm or adb install through sh or su.
 */
package uk.org.galrivio.update;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;

import com.google.common.io.Files;
import com.signage.player.R;

import update.ApkVersionChecker;

import app.shell.RootShell;

import logging.Logger;

import xmds.AppSettings;
import xmds.InstallationState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.device.DeviceAdmin;

public class InstallService extends IntentService {

    public InstallService() {
        // The string names the worker thread.
        super("UpdateService");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void installPackage(Context context, FileInputStream in, String packageName)
            throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        // set params
        int sessionId = packageInstaller.createSession(params);
        // The session is closed when this returns; a copy that fails abandons it.
        try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
            // Listing in here makes this block close the caller's stream, so the stream passed in
            // belongs to this method. A length of -1 means the size is unknown, so the whole
            // stream is written.
            try (in; OutputStream out = session.openWrite("COSU", 0, -1)) {
                byte[] buffer = new byte[65536];
                int c;
                // read returns -1 only at end of stream; c can be smaller than the buffer, as on
                // the last chunk, so only c bytes are written.
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                // Flushes the written bytes to storage before commit.
                session.fsync(out);
            } catch (IOException e) {
                // Abandoning discards the partly written session; rethrowing lets onHandleIntent
                // record the failure.
                session.abandon();
                throw e;
            }

            // Create a PendingIntent and use it to generate the IntentSender
            Intent broadcastIntent = new Intent("uk.org.galrivio.player.INSTALL_COMPLETE");
            // The session id is used as the request code, so each session gets its own
            // PendingIntent.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, sessionId, broadcastIntent, 0);
            // commit returns at once, and the outcome is delivered later to the INSTALL_COMPLETE
            // broadcast.
            session.commit(pendingIntent.getIntentSender());
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public final void onHandleIntent(Intent intent) {
        Logger.tag("XFA:UpdateService").info("onHandleIntent: Install service started.");

        // Starts from the previous updateMessage, so each run's lines are appended to the earlier
        // text.
        StringBuilder progress = new StringBuilder();
        progress.append(AppSettings.updateMessage);
        progress.append("\n");
        progress.append(getApplicationContext().getString(R.string.install_service_started));
        progress.append("\n");
        String apkLocation;

        try {
            // A null intent is recorded in the message as a failure instead of ending the service
            // with an exception.
            if (intent == null)
                throw new Exception("Update intent is empty");

            apkLocation = intent.getStringExtra("apkLocation");
            Logger.tag("XFA:UpdateService").info("onHandleIntent: APK Location is %s", apkLocation);

            if (apkLocation == null || apkLocation.isEmpty()) {
                // Abandon
                throw new Exception("The Player has not provided an APK file to install.");
            }


            // Is this APK already installed?
            if (ApkVersionChecker.isCurrentVersion(getApplicationContext(), apkLocation)) {
                // Every check here throws, so each rejection ends in the catch block and its
                // message is appended to the progress text.
                throw new Exception("APK already installed");
            }

            progress.append("Not already installed.");

            File apkFile = new File(apkLocation);

            if (!apkFile.exists()) {
                throw new Exception("Provided APK does not exist");
            }

            // Verify the APK
            ApkVersionChecker.verifyApk(getApplicationContext(), apkLocation);

            if (InstallationState.isTpvDevice()) {
                Logger.tag("XFA:UpdateService").info("onHandleIntent: Philips device");

                // Copy to update.apk on external storage
                File updateApkFile = new File(
                        Environment.getExternalStorageDirectory() + File.separator + "update.apk");

                // Copies the whole file and overwrites any existing update.apk; the broadcast then
                // points at this copy, not at the original path.
                Files.asByteSource(apkFile).copyTo(Files.asByteSink(updateApkFile));

                Logger.tag("XFA:UpdateService")
                        .info("onHandleIntent: APK copied to %s", updateApkFile.getAbsolutePath());

                // Send broadcast
                String packageName = InstallationState.getPackageName(getApplicationContext());
                Intent tpvInstallIntent = new Intent();
                tpvInstallIntent.setAction("php.intent.action.UPDATE_APK");
                tpvInstallIntent.putExtra("filePath", updateApkFile.getAbsolutePath());
                tpvInstallIntent.putExtra("packageName", packageName);
                tpvInstallIntent.putExtra("activityName", "uk.org.galrivio.player.Player");
                tpvInstallIntent.putExtra("isAllowDowngrade", true);
                tpvInstallIntent.putExtra("keep", false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Also deliver to receivers registered in the background
                    tpvInstallIntent.addFlags(16777216);
                }

                // sendBroadcast returns at once, so reaching the next line only means the request
                // was sent.
                sendBroadcast(tpvInstallIntent);

                Logger.tag("XFA:UpdateService")
                        .info("onHandleIntent: Broadcast sent, package name: %s", packageName);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceAdmin.isDeviceAdmin(getApplicationContext())) {
                // installPackage closes this stream.
                FileInputStream apkInputStream = new FileInputStream(apkFile);
                // Installs under this app's own package name.
                installPackage(getApplicationContext(), apkInputStream, getPackageName());
            } else {
                // Try running as a system app
                boolean isSystemApp = getResources().getBoolean(R.bool.is_system_uid);

                // A system UID or root access is required; without either, the method stops before
                // building any command.
                if (!isSystemApp && !RootShell.rootCheck.isRootAvailable()) {
                    // Nothing we can do
                    throw new Exception("Not a system application and SuperUser Mode not enabled, cannot continue.");
                }

                // Build the command list
                ArrayList<String> commands = new ArrayList<>();

                // Quoting keeps a path with spaces or quotes as one argument.
                String quotedPath = shellQuote(apkFile.getAbsolutePath());

                // Try to make sure the file is readable
                commands.add("chmod 644 " + quotedPath);

                if (AppSettings.useAdb) {
                    // -r reinstalls over the existing app and -d allows a lower version code. With
                    // useLdLibraryPath the prefix sets the library path for that one command;
                    // without it the command starts with a space.
                    commands.add((!AppSettings.useLdLibraryPath ? "" : "LD_LIBRARY_PATH=/vendor/lib:/system/lib") + " adb install -r -d " + quotedPath);
                } else {
                    commands.add((!AppSettings.useLdLibraryPath ? "" : "LD_LIBRARY_PATH=/vendor/lib:/system/lib") + " pm install -r -d " + quotedPath);
                }

                List<String> output;

                // A system app runs the commands with "sh", otherwise with "su"
                if (isSystemApp) {
                    output = RootShell.run("sh", commands.toArray(new String[commands.size()]));
                } else {
                    output = RootShell.run("su", commands.toArray(new String[commands.size()]));
                }

                // Null or empty output logs nothing.
                if (output != null && output.size() > 0) {
                    Logger.tag("XFA:UpdateService").info("Install command output: ");

                    for (String s : output) {
                        Logger.tag("XFA:UpdateService").info(s);
                    }
                }
            }

            // Reached when a route returns without throwing.
            progress.append("Installed ");
            progress.append(apkFile.getName());
        }
        catch (Exception e) {
            // Every failure, including the ones thrown on purpose above, lands here, and its
            // message is appended after whatever progress had been reached.
            Logger.tag("XFA:UpdateService")
                    .error("onHandleIntent: Exception during installation/upgrade: %s. Progress message: %s", e.getMessage(), progress.toString());
            progress.append(e.getMessage());
        }

        // Runs after the try/catch, so the message is replaced on both success and failure.
        AppSettings.updateMessage = progress.toString();
        Logger.tag("XFA:UpdateService").info("onHandleIntent: Full message: %s", progress.toString());
    }

    /**
     * Quotes a value so that the shell treats it as a single argument.
     */
    private static String shellQuote(String value) {
        // Each single quote closes the quote, adds an escaped quote and reopens it, so it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
