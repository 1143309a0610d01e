package uk.org.galrivio.wizard;

import android.app.Activity;
import android.view.View;

/**
 * The click listener for the wizard screens' skip buttons (on the connect screen and the licence
 * screen): it closes the screen.
 */
public final class SkipClickListener implements View.OnClickListener {
    public final Activity activity;

    public SkipClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Nothing is saved or started; the screen only closes.
        activity.finish();
    }
}
