/*
 * Turns a pipe-delimited command into an EAP-TLS Wi-Fi network, then adds and enables it through
 * WifiManager. execute splits the command string and passes the fields to connectToNetwork. When
 * only an extension is given, connectToNetwork first finds the certificate file. It then loads the
 * PKCS#12 store through FileCache, takes the first usable alias, and fills a WifiEnterpriseConfig
 * with its key and certificate. If asked, the last certificate of that alias's chain goes to
 * saveRootCa, which writes it as PEM and moves it into the user CA directory through a root shell.
 * Errors surface as exceptions, which execute turns into an error code on the CommandResult.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;

import com.google.common.base.Strings;
import com.google.common.graph.Traverser;
import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;

import java.io.BufferedInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import app.diagnostics.FileCache;
import logging.Logger;
import app.shell.RootShell;
import uk.org.galrivio.command.Command;
import xmds.AppSettings;

public final class WifiConfigureCommand extends CommandBase {
    private static final String TAG = "WifiConfigureCommand";

    public final boolean connectToNetwork(String ssid, String certType, String identity, String password, String anonymousId, boolean saveRootCaOnChain, final String rootCaName) throws Exception {
        Logger.tag(TAG).info("connectToNetwork: %s", ssid);

        // certType holds either an extension or a file name; for p12 or pfx it is replaced below
        // by a file name, and any other value goes straight to FileCache.openFile as the file to
        // open.
        if (certType.equalsIgnoreCase("p12") || certType.equalsIgnoreCase("pfx")) {
            Logger.tag(TAG).info("getCertPathWithHighestId: resolving %s with highest ID", certType);
            // Starting at 0 means only names parsing to a positive integer can win; e.g. 3.p12,
            // 12.p12 and abc.p12 give 12.p12, while 0.p12 alone gives the "No certificates found"
            // exception.
            int highestId = 0;

            Traverser<File> fileTraverser = Files.fileTraverser();
            // breadthFirst also descends into subdirectories, so files below the root are
            // considered too.
            Iterable<File> files = fileTraverser.breadthFirst(new File(AppSettings.externalStorage
                ? AppSettings.externalStoragePath
                : context.getFilesDir().getPath()));

            String certPath = null;

            // Certificate files are named by a numeric ID; pick the highest one
            for (File file : files) {
                if (file.isFile()) {
                    String extension = Files.getFileExtension(file.getPath());
                    if (extension.equalsIgnoreCase(certType)) {
                        String filename = Files.getNameWithoutExtension(file.getName());
                        try {
                            // Non-numeric names throw here and are skipped by the empty catch;
                            // because the test is strictly greater, the first file seen with a
                            // given ID wins a tie.
                            int id = Integer.parseInt(filename);
                            if (id > highestId) {
                                highestId = id;
                                // Only the bare file name is kept, without its directory, and that
                                // name is what FileCache.openFile later receives.
                                certPath = file.getName();
                            }
                        } catch (Exception ignored) { }
                    }
                }
            }

            if (Strings.isNullOrEmpty(certPath)) {
                throw new Exception("getCertPathWithHighestId: No certificates found with extension " + certType);
            }

            Logger.tag(TAG).info("getCertPathWithHighestId: found %s", certPath);
            certType = certPath;
        }

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.allowedKeyManagement.clear();
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);

        wifiConfig.allowedGroupCiphers.clear();
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedPairwiseCiphers.clear();
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedProtocols.clear();
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        WifiEnterpriseConfig eapConfig = new WifiEnterpriseConfig();

        // TLS authenticates with the client certificate alone, so no inner phase-2 method is set.
        eapConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
        eapConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);

        try {
            Logger.tag(TAG).info("getCertificate: path = %s", certType);
            final KeyStore store = KeyStore.getInstance("pkcs12");

            // The same password both unlocks the store here and recovers each private key below.
            store.load(new BufferedInputStream(FileCache.openFile(this.context, certType)), password.toCharArray());

            boolean successful = false;
            Enumeration<String> e = store.aliases();
            // The loop stops at the first alias that gets through the inner try; an alias that
            // fails is logged and the next one is tried.
            while (e.hasMoreElements() && !successful) {
                String alias = e.nextElement();
                // An empty identity accepts every alias; otherwise only a case-insensitive match
                // is used, and that alias becomes the EAP identity.
                if (!Strings.isNullOrEmpty(identity) && !identity.equalsIgnoreCase(alias)) {
                    Logger.tag(TAG).info("getCertificate: Skipping alias %s which does not match provided identity", alias);
                    continue;
                }
                try {
                    Logger.tag(TAG).info("getCertificate: Processing alias %s", alias);
                    // A certificate that is not X.509 fails this cast, and the catch below treats
                    // that alias as invalid.
                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);
                    if (cert == null) {
                        throw new Exception("Unable to extract X509 Certificate");
                    }
                    Logger.tag(TAG).info("getCertificate: X509 Certificate extracted");
                    PrivateKey key = (PrivateKey) store.getKey(alias, password.toCharArray());
                    if (key == null) {
                        throw new Exception("Unable to extract private key");
                    }
                    Logger.tag(TAG).info("getCertificate: Private Key extracted");

                    eapConfig.setClientKeyEntry(key, cert);
                    eapConfig.setIdentity(alias);
                    // The anonymous (outer) identity is only set on API 23 and later, and only
                    // when one was supplied.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Strings.isNullOrEmpty(anonymousId)) {
                            eapConfig.setAnonymousIdentity(anonymousId);
                        }
                    }

                    Certificate[] certificates = store.getCertificateChain(alias);
                    // The last chain element is taken as the CA; for a chain [leaf, intermediate,
                    // root] that is the root, and a one-certificate chain sets no CA.
                    if (certificates != null && certificates.length > 1) {

                        Logger.tag(TAG).info("getCertificate: chain detected, setting CA.");

                        eapConfig.setCaCertificate((X509Certificate) certificates[certificates.length - 1]);
                    }

                    // A failure while saving the CA is logged but does not reject the alias;
                    // saveRootCa also catches its own errors.
                    if (saveRootCaOnChain) {
                        try {
                            if (!Strings.isNullOrEmpty(rootCaName)) {
                                Logger.tag(TAG).info("getCertificate: attempting to save root ca from certificate chain with name %s", rootCaName);
                                if (certificates != null && certificates.length > 1) {
                                    saveRootCa(rootCaName, (X509Certificate) certificates[certificates.length - 1]);
                                } else {
                                    Logger.tag(TAG).error("getCertificate: no chain for this alias %s", alias);
                                }
                            }
                        } catch (Exception ex) {
                            Logger.tag(TAG).error("getCertificate: alias not valid: %s, e = %s", alias, ex.getMessage());
                        }
                    }
                    successful = true;
                } catch (Exception ex) {
                    Logger.tag(TAG).error("getCertificate: alias not valid: %s, e = %s", alias, ex.getMessage());
                    successful = false;
                }
            }

            // This exception and any other thrown in the block are replaced at the catch by a
            // generic one, so the detailed cause appears only in the log.
            if (!successful) {
                throw new Exception("No valid aliases");
            }

        } catch (Exception ex) {
            Logger.tag(TAG).error("getCertificate: Unable to load certificate: %s, e = %s", certType, ex.getMessage());
            throw new Exception("getCertificate: Unable to load certificate");
        }

        wifiConfig.enterpriseConfig = eapConfig;

        // WifiManager reports a failed add as -1; that value still goes to enableNetwork, whose
        // boolean becomes the method's result.
        int netId = wifiManager.addNetwork(wifiConfig);
        Logger.tag(TAG).info("connectToNetwork: network created with ID %s", netId);
        return wifiManager.enableNetwork(netId, true);
    }

    /**
     * Writes the certificate as PEM and moves it into the user CA store using a root shell.
     */
    public static void saveRootCa(String rootCaName, X509Certificate certificate) {
        try {
            // The Base64 line breaks and the PEM header and footer breaks all use this separator,
            // falling back to "\n".
            String lineSeparator = System.getProperty("line.separator");
            if (lineSeparator == null) {
                lineSeparator = "\n";
            }

            String begin = "-----BEGIN CERTIFICATE-----";
            String end = "-----END CERTIFICATE-----";
            // withSeparator inserts a break every 64 characters, the PEM line length.
            String encoded = BaseEncoding.base64().withSeparator(lineSeparator, 64).encode(certificate.getEncoded());

            String data = begin + lineSeparator + encoded + lineSeparator + end;

            // Rejecting "/", "." and ".." keeps the name a single path component in both the
            // temporary path and the target path.
            if (rootCaName.contains("/") || rootCaName.equals(".") || rootCaName.equals("..")) {
                throw new Exception("Invalid root CA name: " + rootCaName);
            }

            // The PEM is written first to external storage because the CA directory is only
            // reachable through the root shell.
            File tempFile = new File(Environment.getExternalStorageDirectory() + File.separator + rootCaName);
            Files.write(data.getBytes(), tempFile);

            ArrayList<String> commands = new ArrayList<>();
            commands.add("mkdir -p /data/misc/user/0/cacerts-added");
            String targetPath = shellQuote("/data/misc/user/0/cacerts-added/" + rootCaName);
            // mv comes before chown and chmod so that the ownership and mode are applied to the
            // file in its final place.
            commands.add("mv " + shellQuote(tempFile.getAbsolutePath()) + " " + targetPath);
            commands.add("chown system.system /data/misc/user/0/cacerts-added");
            commands.add("chmod 755 /data/misc/user/0/cacerts-added");
            commands.add("chown system.system " + targetPath);
            commands.add("chmod 644 " + targetPath);

            // Any failure here or above is only logged; the caller gets no signal that the CA was
            // not installed.
            RootShell.run("su", commands.toArray(new String[commands.size()]));
        } catch (Exception ex) {
            Logger.tag(TAG).error("saveRootCa: Unable to save, e = %s", ex.getMessage());
        }
    }

    private static String shellQuote(String value) {
        // Each embedded quote closes the single-quoted string, adds an escaped quote, and reopens
        // it; e.g. a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    @Override
    public final CommandResult execute(Command command) {
        CommandResult result = new CommandResult();
        try {
            // Field 0 is ignored, then ssid, certType, identity, password, and optionally
            // anonymousId, the "1" flag and rootCaName. Fewer than five fields throws an index
            // exception, which is caught below. split drops trailing empty fields, so
            // "x|s|p12|id|pw||" yields five parts.
            String[] parts = command.commandString.split("\\|");

            String ssid = parts[1];
            String certType = parts[2];
            String identity = parts[3];
            String password = parts[4];
            String anonymousId = "";
            boolean saveRootCaOnChain = false;
            String rootCaName = "";
            if (parts.length > 5) {
                anonymousId = parts[5];
            }
            if (parts.length > 6) {
                // Only the exact string "1" turns saving on; any other value leaves it off.
                saveRootCaOnChain = parts[6].equals("1");
            }
            if (parts.length > 7) {
                rootCaName = parts[7];
            }

            boolean success = connectToNetwork(ssid, certType, identity, password, anonymousId, saveRootCaOnChain, rootCaName);

            if (success) {
                Logger.tag(TAG).info("execute: successfully connected to network");
            }

            // connected is the boolean returned by enableNetwork, passed through by
            // connectToNetwork.
            result.connected = success;
        } catch (Exception ex) {
            // Exception does not override hashCode, so this code differs per exception instance
            // rather than per kind of error.
            result.errorCode = ex.hashCode();
            Logger.tag(TAG).error("execute: %s", ex.getMessage());
        }

        return result;
    }
}
