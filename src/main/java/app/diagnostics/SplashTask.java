package app.diagnostics;

import app.schedule.LayoutExpiredEvent;
import org.greenrobot.eventbus.EventBus;

public final class SplashTask implements Runnable {
    @Override
    public void run() {
        // Posts the splash item as a LayoutExpiredEvent with index 0 and name "splash".
        LayoutSpec splash = LayoutSpec.createSplashItem();
        LayoutExpiredEvent expired = new LayoutExpiredEvent(0, splash, "splash");
        EventBus.getDefault().post(expired);
    }
}
