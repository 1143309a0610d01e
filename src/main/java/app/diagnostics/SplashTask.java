package app.diagnostics;

import app.schedule.LayoutExpiredEvent;
import org.greenrobot.eventbus.EventBus;

public final class SplashTask implements Runnable {
    @Override
    public void run() {
        // Wraps the splash item as an LayoutExpiredEvent with index 0 and name "splash", then passes it to f.
        LayoutSpec splash = LayoutSpec.createSplashItem();
        LayoutExpiredEvent table = new LayoutExpiredEvent(0, splash, "splash");
        EventBus.getDefault().post(table);
    }
}
