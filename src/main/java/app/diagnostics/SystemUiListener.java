/*
 * Passes system UI visibility changes on to the player.
 */
package app.diagnostics;

import android.view.View;

import logging.Logger;

import uk.org.galrivio.player.Player;

public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final Player player;

    public SystemUiListener(Player player) {
        this.player = player;
    }

    @Override
    public final void onSystemUiVisibilityChange(int i) {
        Player player = this.player;
        Logger.tag("XFA:Player").info("setOnSystemUiVisibilityChangeListener: %s", i);
        // 0 (no flags) calls setUiVisibility with true; exactly 1 or 2 calls it with false; any
        // other value, including combinations such as 3, is ignored.
        if (i == 0) {
            player.setUiVisibility(true, true);
        } else if (i == 1 || i == 2) {
            player.setUiVisibility(false, true);
        }
    }
}
