package app.diagnostics;

import app.schedule.ItemRef;

public final class SplashTask implements Runnable {
    @Override
    public void run() {
        // Wraps the splash item as an ItemRef with index 0 and name "splash", then passes it to f.
        LayoutSpec splash = LayoutSpec.createSplashItem();
        ItemRef table = new ItemRef(0, splash, "splash");
        org.greenrobot.eventbus.EventBus.getDefault().post(table);
    }
}
