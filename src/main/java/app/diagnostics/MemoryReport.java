package app.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StatFs;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's memory and storage figures, for the log, the status screen and the CMS.
 */
public final class MemoryReport {
    /** Heap figures of this process, in bytes. */
    public long total;
    public long used;
    public long maxMemory;
    /** Device memory, in bytes. */
    public long totalMemory;
    public long deviceAvailable;
    /** Free bytes in the library's storage, and that as a share of its size. */
    public long deviceFree;
    public int freeSpacePercent;
    public String lanIpAddress;

    /**
     * Reads heap figures from Runtime and device memory from ActivityManager, then storage and LAN
     * address; all sizes are bytes.
     */
    public static MemoryReport getFullReport(Context context) {
        MemoryReport report = new MemoryReport();
        Runtime runtime = Runtime.getRuntime();
        report.total = runtime.totalMemory();
        // totalMemory is read again here, so used is measured against a total that can differ
        // slightly from the one stored above; for example, 64 MiB total and 24 MiB free gives 40
        // MiB used.
        report.used = runtime.totalMemory() - runtime.freeMemory();
        report.maxMemory = runtime.maxMemory();

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        report.totalMemory = info.totalMem;
        report.deviceAvailable = info.availMem;

        // The storage figures are for the volume holding the cache's base path.
        StatFs storage = new StatFs(FileCache.getBasePath(context));
        report.deviceFree = storage.getAvailableBytes();
        // Multiplying before dividing keeps the share from truncating to 0; 30 GB free of 64 GB
        // gives 3000 / 64 = 46. A zero-sized volume reports 100.
        report.freeSpacePercent = storage.getTotalBytes() == 0 ? 100 : (int) (100 * storage.getAvailableBytes() / storage.getTotalBytes());
        report.lanIpAddress = getLanIpAddress();
        return report;
    }

    /** The first IPv4 address of a non-loopback interface, or "" when there is none. */
    public static String getLanIpAddress() {
        try {
            // getNetworkInterfaces can return null; Collections.list then throws, the catch takes
            // it, and "" is returned.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // No interfaces can be read
        }
        return "";
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("totalMemory", totalMemory);
        json.put("deviceAvailable", deviceAvailable);
        json.put("heapTotal", total);
        json.put("heapUsed", used);
        json.put("heapMax", maxMemory);
        json.put("freeSpace", deviceFree);
        json.put("freeSpacePercent", freeSpacePercent);
        json.put("lanIpAddress", lanIpAddress);
        return json;
    }
}
