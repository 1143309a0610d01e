package com.google.android.exoplayer2.ui;

import android.app.Activity;
import android.view.View;

/**
 * The app's own click listener for the wizard screens' skip buttons (4 on the connect screen, 5
 * on the licence screen): it closes the screen.
 */
public final class f_2 implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public f_2(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
