/*
 * Dialog button listener that closes the dialog it belongs to, whichever button was pressed.
 */
package app.diagnostics;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Close info
        dialog.dismiss();
    }
}
