package update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Compares a downloaded APK with the installed version of this app.
 */
public final class ApkVersionChecker {
    private ApkVersionChecker() {
    }

    /** True when the APK carries the version code that is installed now. */
    public static boolean isCurrentVersion(Context context, String apkPath) {
        PackageManager manager = context.getPackageManager();
        PackageInfo archive = manager.getPackageArchiveInfo(apkPath, 0);
        try {
            return archive != null && archive.versionCode == manager.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
