package app.diagnostics;

import app.schedule.LayoutPrepareEvent;
import app.schedule.RegionMediaSwitchedEvent;
import org.greenrobot.eventbus.EventBus;

/**
 * Mode 0 posts a LayoutPrepareEvent. Every other mode posts a RegionMediaSwitchedEvent, both
 * on the default EventBus.
 */
public final class WidgetRunnable implements Runnable {
    public final int mode;

    public WidgetRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                EventBus.getDefault().post(new LayoutPrepareEvent());
                break;
            default:
                EventBus.getDefault().post(new RegionMediaSwitchedEvent());
                break;
        }
    }
}
