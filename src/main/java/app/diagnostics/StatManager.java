/*
 * Pairs each start record with the next end record of the same name and queues a stat write
 * covering the time from the start's creation to the end's. onStat runs on event bus background
 * threads, so both maps are only touched under this object's lock. The StatWriter runs on the
 * error reporter's database executor. Layout start times are also kept so getPlayCount can report
 * the last hour's plays.
 */
package app.diagnostics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDateTime;

import app.schedule.Layout;
import app.stats.StatWriter;
import xmds.ErrorReporter;

/**
 * Receives the layout and widget start and end records, writes a proof-of-play row for each pair
 * whose stats are enabled, and counts each schedule's layout plays in the last hour.
 */
public final class StatManager {
    public final Context context;
    /**
     * Start records waiting for their end, keyed by name; a second start with the same name
     * replaces the first.
     */
    private final HashMap<String, Layout> started = new HashMap<>();
    /**
     * Layout start times keyed by the record's height value, which getPlayCount looks up as a
     * schedule id; old entries are pruned only when counted.
     */
    private final HashMap<Integer, List<LocalDateTime>> plays = new HashMap<>();

    public StatManager(Context context) {
        this.context = context;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onStat(Layout record) {
        if (record.id.endsWith("_start")) {
            synchronized (this) {
                started.put(record.name, record);
                if (record.id.equals("layout_start")) {
                    plays.computeIfAbsent(record.height, k -> new ArrayList<>()).add(record.created);
                }
            }
            return;
        }
        Layout start;
        synchronized (this) {
            start = started.remove(record.name);
        }
        // An end with no matching start, or with stats disabled, writes nothing, but its start has
        // already been removed, so it cannot pair later.
        if (start == null || !record.enabled) {
            return;
        }
        StatWriter writer = record.id.equals("layout_end")
                ? new StatWriter(context, record.height, record.width)
                : new StatWriter(context, record.height, record.width, record.path);
        writer.fromTime = start.created;
        writer.toTime = record.created;
        writer.syncLock = ErrorReporter.instance;
        ErrorReporter.instance.dbExecutor.execute(writer);
    }

    /** Layout plays of this schedule in the last hour. */
    public synchronized int getPlayCount(int scheduleId) {
        List<LocalDateTime> times = plays.get(scheduleId);
        if (times == null) {
            return 0;
        }
        // Pruning happens while counting: with starts at 09:10 and 10:20 and the clock at 10:30,
        // the 09:10 entry is removed and 1 is returned.
        LocalDateTime hourAgo = new LocalDateTime().minusHours(1);
        for (Iterator<LocalDateTime> it = times.iterator(); it.hasNext(); ) {
            if (it.next().isBefore(hourAgo)) {
                it.remove();
            }
        }
        return times.size();
    }
}
