// Stand-in for the support library's FragmentActivity, which no registry here serves: ACRA's crash
// dialog class extends it, and ACRA loads that class while it reads the app's crash settings.
package android.support.v4.app;

import android.app.Activity;

/**
 * The body is empty, so none of the support library's fragment handling exists here.
 */
public class FragmentActivity extends Activity {
}
