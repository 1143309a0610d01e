/*
 * Logs the string a WebView hands to this ValueCallback, together with the owning widget's log
 * description, and changes no state.
 */
package app.media;

import android.webkit.ValueCallback;

import logging.Logger;

public final class VisibilityCallback implements ValueCallback<String> {
    public final WebViewWidget media;

    public VisibilityCallback(WebViewWidget media) {
        this.media = media;
    }

    @Override
    public void onReceiveValue(String s) {
        Logger.tag("XFA:WebView").info("xiboIcSetVisible: %s, callback: %s", media.getLogDescription(), s);
    }
}
