package app.diagnostics;

import app.schedule.LayoutExpiredEvent;

public final class SplashTask implements Runnable {
    @Override
    public void run() {
        // Wraps the splash item as an LayoutExpiredEvent with index 0 and name "splash", then passes it to f.
        LayoutSpec splash = LayoutSpec.createSplashItem();
        LayoutExpiredEvent table = new LayoutExpiredEvent(0, splash, "splash");
        org.greenrobot.eventbus.EventBus.getDefault().post(table);
    }
}
