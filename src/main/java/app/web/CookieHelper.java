package app.web;

import android.webkit.CookieManager;
import android.webkit.WebView;

/**
 * Lets a web widget keep the cookies of the sites it embeds.
 */
public final class CookieHelper {
    private CookieHelper() {
    }

    public static void acceptThirdPartyCookies(CookieManager cookieManager, WebView webView) {
        // Applies to this WebView only. First-party cookies follow CookieManager's own accept
        // setting.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }
}
