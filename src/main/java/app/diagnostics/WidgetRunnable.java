package app.diagnostics;

import app.schedule.LayoutPrepareEvent;
import app.schedule.RegionMediaSwitchedEvent;

/**
 * Mode 0 posts a LayoutPrepareEvent. Every other mode posts a RegionMediaSwitchedEvent, both
 * through the same f call.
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
                org.greenrobot.eventbus.EventBus.getDefault().post(new LayoutPrepareEvent());
                break;
            default:
                org.greenrobot.eventbus.EventBus.getDefault().post(new RegionMediaSwitchedEvent());
                break;
        }
    };
}
