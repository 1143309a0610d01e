package update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.util.Arrays;

/**
 * Compares a downloaded APK with the installed version of this app.
 */
public final class ApkVersionChecker {
    private ApkVersionChecker() {
    }

    /** True when the APK carries the version code that is installed now. */
    public static boolean isCurrentVersion(Context context, String apkPath) {
        PackageManager manager = context.getPackageManager();
        // Null when the file cannot be read as a package.
        PackageInfo archive = manager.getPackageArchiveInfo(apkPath, 0);
        try {
            return archive != null && archive.versionCode == manager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Throws unless the APK is this app, signed as the installed app is. */
    @SuppressWarnings("deprecation")
    public static void verifyApk(Context context, String apkPath) throws Exception {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        // The package name is checked first, so a foreign APK fails with its own message.
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            throw new Exception("The update is not a package of this app");
        }
        Signature[] installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        // Arrays.equals compares every signature in order; a different set or order fails.
        if (!Arrays.equals(installed, archive.signatures)) {
            throw new Exception("The update is not signed as this app is");
        }
    }
}
