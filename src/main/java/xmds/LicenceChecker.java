/*
 * Asks a licence server over HTTP POST whether this installation is licensed, then checks the
 * comma-separated reply against the expected installation ID, the running app's version name and
 * an RSA signature. checkLocalLicence posts to the configured CMS address and keys the request on
 * a device label cached in a shared static and in shared preferences. checkRemoteLicence posts to
 * the licence server, keys the request on the hardware MAC address with the stored installation ID
 * as fallback, and hands the reply to validateLicenceResponse, which also applies a timestamp
 * window and records a licence mode through InstallationState. verifySignature rebuilds the signed
 * text from every field but the last and checks the last field as its signature.
 */
package xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;
import com.signage.player.R;

import app.ads.GenericAdException;
import app.stats.LogEntry;
import paths.FileNames;

import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class LicenceChecker {
    /**
     * Returns true only when the reply's first field equals the installation label, its second
     * equals the running version name, and the signature verifies. An ID or version mismatch is
     * logged and returns false without checking the signature. A reply with no comma has no
     * parts[1], so indexing it throws ArrayIndexOutOfBoundsException.
     */
    public static boolean checkLocalLicence(Context context) throws Exception {
        OkHttpClient client = InstallationState.createHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        URL url = new URL(FileNames.join(new StringBuilder(), AppSettings.serverAddress, "/android_licence.php"));

        // The label comes from the shared static first, then from the "MAC_ADDRESS" preference,
        // and only when both are empty from the hardware; the hardware value is then persisted so
        // later calls reuse it.
        if (Strings.isNullOrEmpty(InstallationState.systemLabel)) {
            InstallationState.systemLabel = context.getSharedPreferences("XIBO", 0).getString("MAC_ADDRESS", "");
        }

        if (Strings.isNullOrEmpty(InstallationState.systemLabel)) {
            InstallationState.systemLabel = DeviceIdentifiers.getHardwareMacAddress(context);

            // apply() writes asynchronously, but the static field already holds the value, so the
            // rest of this call does not wait on the write.
            SharedPreferences.Editor editor = context.getSharedPreferences("XIBO", 0).edit();
            editor.putString("MAC_ADDRESS", InstallationState.systemLabel);
            editor.apply();
        }

        String installationId = InstallationState.systemLabel;

        FormBody.Builder formBody = new FormBody.Builder()
                .add("id", installationId)
                .add("email", AppSettings.email)
                .add("displayname", AppSettings.displayName)
                .add("version", InstallationState.getVersionName(context))
                .add("version_code", "" + InstallationState.getVersionCode(context))
                .add("manufacturer", Build.MANUFACTURER)
                .add("model", Build.MODEL);

        Request licenceCheckRequest = new Request.Builder()
                .url(url)
                .post(formBody.build())
                .build();

        Response response = client
                .newCall(licenceCheckRequest)
                .execute();

        if (!response.isSuccessful()) {
            throw new Exception("Cannot get to local licence service");
        }

        // The body is read into a string once before closing, because an OkHttp response body can
        // only be consumed a single time.
        String body = response.body().string();
        response.body().close();

        if (body.equals("")) {
            throw new Exception("Empty Response");
        }

        // Worked example: the reply "abc,1.2,SIG" splits into ["abc","1.2","SIG"], so returnedId
        // is "abc", versionName is "1.2", signature is "SIG", and the text verified against the
        // signature is "abc,1.2".
        String[] parts = body.split(",");
        String signature = parts[parts.length - 1];
        String returnedId = parts[0];
        String versionName = parts[1];

        boolean isValid = false;

        if (!returnedId.equals(installationId)) {
            ErrorReporter.sendLog(new LogEntry(
                    context,
                    2,
                    "XFA:License",
                    "Local Licence rejected, ID mismatch"
                ), true);
        } else if (!versionName.equals(InstallationState.getVersionName(context))) {
            ErrorReporter.sendLog(new LogEntry(
                    context,
                    2,
                    "XFA:License",
                    "Local Licence rejected, version mismatch"
                ), true);
        } else {
            isValid = verifySignature(signature, parts);
        }

        return isValid;
    }

    /**
     * Returns true only when validateLicenceResponse accepts the reply. The ID that was sent is
     * saved as the installation ID on acceptance, and also when validation throws
     * GenericAdException for a correctly signed reply outside the time window. Other exceptions
     * from validation propagate to the caller, and nothing is saved in that case.
     */
    public static boolean checkRemoteLicence(Context context) throws Exception {
        OkHttpClient client = InstallationState.createHttpClientBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();

        URL url;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // https for Android 6.0 and above.
            url = new URL(AppSettings.licenceServer + "/licence_3.php");
        } else {
            // Plain http for older devices.
            url = new URL(AppSettings.licenceServer.replace("https://", "http://") + "/licence_3.php");
        }

        // The hardware MAC is preferred; when DeviceIdentifiers reports it invalid, the stored
        // installation ID is sent as both id and oldid.
        String installationId = DeviceIdentifiers.getHardwareMacAddress(context);
        String oldInstallationId = InstallationState.getInstallationId(context);

        if (DeviceIdentifiers.isInvalidMacAddress(installationId)) {
            installationId = oldInstallationId;
        }

        // Sending both ids lets the server relate a device whose stored ID differs from its
        // current MAC.
        FormBody.Builder formBody = new FormBody.Builder()
                .add("id", installationId)
                .add("oldid", oldInstallationId)
                .add("email", AppSettings.email)
                .add("displayname", AppSettings.displayName)
                .add("version", InstallationState.getVersionName(context))
                .add("version_code", "" + InstallationState.getVersionCode(context))
                .add("manufacturer", Build.MANUFACTURER)
                .add("model", Build.MODEL)
                .add("is_whitelabel", "" + context.getResources().getBoolean(R.bool.is_white_label))
                .add("cms_url", "" + AppSettings.serverAddress)
                .add("app_name", "" + context.getResources().getString(R.string.app_name));

        ErrorReporter.sendLog(new LogEntry(
                context,
                2,
                "XFA:License",
                "Check remote licence with ID " + installationId + " and old ID " + oldInstallationId
        ), true);

        Request licenceCheckRequest = new Request.Builder()
                .url(url)
                .post(formBody.build())
                .build();

        Response response = client
                .newCall(licenceCheckRequest)
                .execute();

        if (!response.isSuccessful()) {
            throw new Exception("Cannot get to licence service");
        }

        boolean isValid = false;

        // Validation sits inside this try so that the date/time case can be told apart; any other
        // exception is not caught here and leaves the method.
        try {
            String body = response.body().string();
            response.body().close();

            isValid = validateLicenceResponse(context, body, installationId);

            if (isValid) {
                ErrorReporter.sendLog(new LogEntry(
                        context,
                        2,
                        "XFA:License",
                        "Valid, setting ID to " + installationId
                ), true);

                InstallationState.saveInstallationId(context, installationId);
            }

        } catch (GenericAdException e) {
            // This exception is only called when the licencing system feels we have the wrong time and date set.
            // We take note of the new installation ID given to us here, and continue to use it in future requests.

            ErrorReporter.sendLog(new LogEntry(
                    context,
                    2,
                    "XFA:License",
                    "Licence validation failed on date/time, migrating from " + oldInstallationId + " to " + installationId
            ), true);

            // Saving here means later requests send this ID as oldid even though the licence was
            // not accepted this time.
            InstallationState.saveInstallationId(context, installationId);
            isValid = false;
        }

        ErrorReporter.sendLog(new LogEntry(
                context,
                2,
                "XFA:License",
                "Check remote licence finished with " + (isValid ? "valid" : "invalid")
        ), true);

        return isValid;
    }

    /**
     * Validate licence
     */
    public static boolean validateLicenceResponse(Context context, String licenceResponse, String expectedInstallationId) throws GenericAdException, Exception {
        // Checks run in a fixed order: an empty reply throws; "D" stores mode 2 and rejects;
        // otherwise mode 1 is stored; a first field of "K" with a valid signature stores mode 3
        // and rejects; then ID, version, timestamp window and signature must all pass.
        if (licenceResponse.equals("")) {
            throw new Exception("Empty Response");
        }

        if (licenceResponse.equals("D")) {
            InstallationState.saveLicenceMode(context, 2);
            return false;
        }

        // Mode 1 is stored before the ID, version, time and signature checks, so a reply rejected
        // further down still leaves mode 1 saved.
        InstallationState.saveLicenceMode(context, 1);

        String[] parts = licenceResponse.split(",");
        String signature = parts[parts.length - 1];
        String returnedInstallationId = parts[0];

        // A kill reply whose signature fails throws instead of changing the mode, so an unsigned
        // "K" cannot move the player into mode 3.
        if (returnedInstallationId.equals("K")) {
            if (!verifySignature(signature, parts)) {
                throw new Exception("Licence server requested kill mode, but signing failed");
            }

            InstallationState.saveLicenceMode(context, 3);

            return false;
        }

        String versionName = parts[1];
        // parts[2] holds seconds since the epoch; multiplying by 1000L in long arithmetic avoids
        // int overflow, e.g. 1000000000 becomes 1000000000000 ms. parseInt throws
        // NumberFormatException on a non-numeric field or a value above Integer.MAX_VALUE.
        Date timestampToCheck = new Date(Integer.parseInt(parts[2]) * 1000L);  // milliseconds

        if (!returnedInstallationId.equals(expectedInstallationId)) {
            ErrorReporter.sendLog(new LogEntry(
                    context,
                    2,
                    "XFA:License",
                    "Licence rejected, id mismatch"
                ), true);

            return false;
        } else if (!versionName.equals(InstallationState.getVersionName(context))) {
            ErrorReporter.sendLog(new LogEntry(
                    context,
                    2,
                    "XFA:License",
                    "Licence rejected, version mismatch"
                ), true);

            return false;
        }

        // The accepted window is 16 hours either side of the device clock, 32 hours in total. A
        // timestamp exactly on either bound passes because before() and after() are strict
        // comparisons.
        Date currentTimestamp = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentTimestamp);
        calendar.add(Calendar.HOUR, 16);

        Date maxTimestamp = calendar.getTime();

        calendar.setTime(currentTimestamp);
        calendar.add(Calendar.HOUR, -16);

        Date minTimestamp = calendar.getTime();

        if (timestampToCheck.before(minTimestamp) || timestampToCheck.after(maxTimestamp)) {
            ErrorReporter.sendLog(new LogEntry(
                            context,
                            "XFA:License",
                            "The licence response is out of date. Please check the time on your device."
                    ),
                    true);

            // Only a correctly signed reply that falls outside the window raises
            // GenericAdException, which the caller treats as a clock problem; an out-of-window
            // reply with a bad signature is simply rejected.
            if (verifySignature(signature, parts)) {
                throw new GenericAdException();
            }

            return false;
        }

        return verifySignature(signature, parts);
    }

    /**
     * Returns false when the signature does not match the rebuilt text. It throws when the key or
     * signature cannot be decoded, or when the RSA or SHA1withRSA providers are unavailable.
     */
    public static boolean verifySignature(String signature, String[] splitReply) throws Exception {
        String publicKeyString = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAumV3LIRjNeUby3B0WRxs\n" +
                "Y5GTGni0SS3TMjuIhyCv8MoZRJscrPJKGT5Hm2fL+mw7YQcLBcjmjilh00Q4W5Ym\n" +
                "z015v4K8EIgEEGemaIQyiPn/XD9J/PQGFFBt3LQQ8XHQ+ptjdZeCDxfbNiQ8C4bi\n" +
                "I+CFc1KyMwHBJZh68XOwdEhBT4FMBrm5hjhCgarJKL7CzZDDRRJ0nPy4MLMla267\n" +
                "xFVPZn6SY8gDuLxh2n8CYT35/cYj/NJegVmUaxg9nblvjzxB7qJmGZoxCQcM9AsA\n" +
                "gGgWJy2eqv9eE+XnduvzKZqbaRg7oRRdV2uAslt/vKIEVJEG5Ds3c2RhM5BrFJHz\n" +
                "PwAF/ezi7EIl3BNEUD8U/ZFv22u4/x5+aL5j/PUMavINKt+/i/DZV0tzVd2fx17B\n" +
                "rmMcyANKKorxur1Ouf0CiRgAGY7Jjf049li8TcQbjJkBjILZEtMh8eY0iwNm9uwi\n" +
                "0y6dbcHYLOU3OImlhLz2PnfmDDs5C03a0squubNUk/a2jVslGRtbWFA72/wroWh8\n" +
                "SP2pzbhlEEZWwO3ZavprNjs2mcVO3N1ogEtXaaT3/AOp24z2PN0qfF3qdpMYwdAc\n" +
                "OrJvXOdv/odVyafWy6fj51PpfwuvZwRX6Zrg8xv1b//oXAs5NtAVyijBsBjY8XsV\n" +
                "QqsPwyNCp3oS/CQmXKB2Yl0CAwEAAQ==";

        // The key text is a Base64 X.509 SubjectPublicKeyInfo encoding, which is the form
        // X509EncodedKeySpec expects; the embedded line breaks are part of the Base64 text.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decode(publicKeyString, Base64.DEFAULT));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);

        StringBuilder licenceString = new StringBuilder();

        // Everything but the trailing signature, joined with commas
        for (int i = 0; i < splitReply.length - 1; ++i) {
            licenceString.append(splitReply[i]);

            // The comma is skipped after index length-2, the last field before the signature, so
            // ["a","b","S"] yields "a,b" with no trailing comma, mirroring how the reply was
            // split.
            if (i != splitReply.length - 2) {
                licenceString.append(",");
            }
        }

        Signature signatureChecker = Signature.getInstance("SHA1withRSA");
        signatureChecker.initVerify(publicKey);
        // getBytes() uses the platform default charset, which is UTF-8 on Android, to turn the
        // rebuilt text into the bytes that are verified.
        signatureChecker.update(licenceString.toString().getBytes());

        return signatureChecker.verify(Base64.decode(signature, Base64.DEFAULT));
    }
}
