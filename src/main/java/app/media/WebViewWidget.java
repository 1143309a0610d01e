package app.media;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import tasks.DeferredTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import app.schedule.TriggerEvent;
import app.ads.FileOperationException;
import app.diagnostics.Bounds;
import app.diagnostics.FileCache;
import app.stats.LogEntry;
import app.web.CookieHelper;
import org.greenrobot.eventbus.EventBus;
import logging.Logger;
import xmds.AppSettings;
import xmds.ErrorReporter;
import xmds.FileDownloadTask;

/**
 * Shows a media page in a WebView. preload resets the lifecycle flags and posts a DeferredTask to
 * the UI thread. start marks the widget started and starts the view once it is initialised. stop
 * and destroy tear the view down. Throughout, zOrder holds the width, left the height, and right
 * and top the x and y position.
 */
public class WebViewWidget extends MediaWidget {
    /** Is the background transparent?  transparent by default*/
    public boolean transparentBackground = true;

    /** the webView */
    public WebView webView;

    /** started? */
    public boolean started = false;

    /** Initilise started? */
    public boolean initialiseStarted = false;

    /** Are we initialised? */
    public boolean initialiseFinished = false;

    /** Are we navigated? */
    public boolean navigated = false;

    /** Do we need to navigate before we are started? */
    public boolean preNavigate = false;

    /** Force Visible Set to true to not pause decoding off screen */
    public boolean forceVisibleOffScreen = false;

    /** Scene Selector Auto Play Trigger Error when web page load error occurred. */
    public String pageLoadErrorTrigger;

    /** Enable cache by default */
    public boolean cacheEnabled = true;

    /**
     * Checks the cached copy of the page, reads its duration and decides readiness, queueing a
     * download when the copy is missing or stale. The cache name joins the ids: layout 12, region
     * 3 and media 7 give "12_3_7.html". Both options are set before any check, so they change even
     * when loading fails.
     */
    public final void loadContent(int defaultUpdateInterval) {
        // We need to get the following info
        // 1. Cache Path
        // 2. Remote URI
        // Work out whether it is expired or not

        String cacheFile = region.layout.layoutId + "_" + region.regionId + "_" + mediaId + ".html";
        mediaOptions.setOption("cacheFilePath", FileCache.getBasePath(player) + File.separator + cacheFile);
        mediaOptions.setOption("uri", AppSettings.getCacheUri() + cacheFile);

        boolean download = false;

        try {
            // Check and download the file if it's not valid.
            File file = FileCache.getFile(player, cacheFile);

            // updateInterval is in minutes. Every caller in these files passes 5 as the default.
            int updateInterval = Integer.parseInt(mediaOptions.getOptionOrDefault("updateInterval", String.valueOf(defaultUpdateInterval)));

            Date currentDate = new Date();

            // An interval of 0 queues a fresh download on every load. A missing file also queues
            // one but then fails below, so the media is not ready until a later load finds the
            // file.
            if (!file.exists() || updateInterval == 0) {
                // Queue up a file download for this file
                try {
                    ErrorReporter.executeTask(new FileDownloadTask(player.getApplicationContext(), region.layout.layoutId, region.regionId, mediaId, cacheFile));
                } catch (FileOperationException e) {
                    ErrorReporter.sendLog(new LogEntry(
                            player.getApplicationContext(),
                            2,
                            "XFA:WebView",
                            e.getMessage()), true);
                }

                // Throw an error because the file didn't exist
                if (!file.exists()) {
                    throw new Exception("File does not exist");
                }
            }
            else if (file.lastModified() < region.layout.lastModified) {
                download = true;
            }
            else if (file.lastModified() + updateInterval * 60L * 1000L < currentDate.getTime()) {
                download = true;
            }

            // The current copy is read and shown even when a newer one has been queued.
            String source = Files.asCharSource(file, StandardCharsets.UTF_8).read();

            try {
                // The page can declare its own duration in an HTML comment such as <!--
                // DURATION=30 -->. Without a match the existing duration is kept.
                Matcher m = Pattern.compile("<!-- DURATION=(.*?) -->").matcher(source);

                if (m.find()) {
                    // A value that is not an integer lands in the catch below and is only logged.
                    duration = Integer.parseInt(m.group(1));
                }
            } catch (Exception e) {
                ErrorReporter.sendLog(new LogEntry(
                        player.getApplicationContext(),
                        1,
                        "XFA:WebView",
                        "Unable to extract duration. Ex = " + e.getMessage()), true);
            }
        } catch (Exception e) {
            // Any failure above, including a non-numeric updateInterval or an unreadable file,
            // leaves the media not ready.
            setReady(false);
            return;
        }

        // Now we have the duration of the HTML page
        if (download) {
            try {
                ErrorReporter.executeTask(new FileDownloadTask(player.getApplicationContext(), region.layout.layoutId, region.regionId, mediaId, cacheFile));
            } catch (FileOperationException e) {
                ErrorReporter.sendLog(new LogEntry(
                        player.getApplicationContext(),
                        2,
                        "XFA:WebView",
                        e.getMessage()), true);
            }
        }

        // Set ready
        setReady(true);
    }

    @Override
    public final void stop() {
        Logger.tag("XFA:WebView").info("stop: %s", getLogDescription());

        // Flags are cleared before the view is destroyed, so a late onPageFinished does not notify
        // visibility.
        started = false;
        initialiseStarted = false;
        initialiseFinished = false;
        navigated = false;

        destroyView();

        super.stop();
    }

    /**
     * Does nothing when there is no view. The field is cleared each time, so a second call is a
     * no-op.
     */
    public final void destroyView() {
        Logger.tag("XFA:WebView").info("destroyView: %s", getLogDescription());

        // Stop anything that might be happening still
        if (webView != null) {
            try {
                // If running before 28 then clear web view
                if (Build.VERSION.SDK_INT < 28) {
                    webView.loadUrl("about:blank");
                }

                // Stop the web view
                removeViewFromScene();

                // Pause the web view
                webView.onPause();

                // Remove any view from it
                webView.removeAllViews();

                // Destroy the drawing cache
                webView.destroyDrawingCache();

                // Destroy the view
                webView.destroy();
            } catch (Exception e) {
                Logger.tag("XFA:WebView").error("destroyView: %s, error: %s", getLogDescription(), e.getMessage());
            } finally {
                // Cleared even when teardown throws, so hasContent returns false and notifyVisible
                // does nothing afterwards.
                this.webView = null;
            }
        }
    }

    /**
     * Reads the widget page template from the assets; callers handle an IOException.
     */
    public final String readTemplate() throws IOException {
        // Read the HTML file out of the assets directory / xibo.html
        AssetManager am = player.getAssets();

        InputStream inputStream = am.open("xibo.html");
        Reader inputreader = new InputStreamReader(inputStream, "UTF-8");
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        // readLine drops line terminators, so the template comes back as one line.
        while ((line = buffreader.readLine()) != null) {
            text.append(line);
        }

        buffreader.close();
        inputreader.close();
        inputStream.close();

        return text.toString();
    }

    /**
     * With zOrder 1920 and visible true, "page.html" becomes "page.html?width=1920&visible=1", and
     * "page.html?a=b" becomes "page.html?a=b&width=1920&visible=1".
     */
    public final String buildUrl(boolean visible) {
        String uri = mediaOptions.getOption("uri");

        // Add width
        if (uri.contains("?")) {
            uri += "&width=" + zOrder;
        }
        else {
            uri += "?width=" + zOrder;
        }

        // Add whether I am visible or not
        uri += "&visible=" + (visible ? "1" : "0");

        return uri;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void initialiseWebView() {
        Logger.tag("XFA:WebView").info("initialiseWebView: %s", getLogDescription());

        // Check to ensure we should still be running
        if (!isReady()) {
            Logger.tag("XFA:WebView").warn("initialiseWebView: %s, Media no longer initialised.", getLogDescription());
            return;
        }

        // Check to ensure we haven't already finished
        if (initialiseFinished) {
            Logger.tag("XFA:WebView").warn("initialiseWebView: %s, already finished.", getLogDescription());
            return;
        }

        // Create a new web view with which to replace this one.
        webView = new WebView(player);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        final String DEMANDFLASH = "DEMAND";

        // Null, empty or DEMAND give ON_DEMAND. ON and OFF map directly, and any other value also
        // falls back to ON_DEMAND.
        if (!Strings.isNullOrEmpty(AppSettings.pluginState) && !AppSettings.pluginState.equalsIgnoreCase(DEMANDFLASH)) {
            webSettings.setPluginState(AppSettings.pluginState.equalsIgnoreCase("ON") ? WebSettings.PluginState.ON : AppSettings.pluginState.equalsIgnoreCase("OFF") ? WebSettings.PluginState.OFF : WebSettings.PluginState.ON_DEMAND);
        }
        else {
            webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Double check the setting for cacheEnabled.
        if (cacheEnabled) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        webSettings.setDomStorageEnabled(true);
        // buildScriptTags points script tags at absolute paths in the app files directory, which
        // needs file access.
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setNeedInitialFocus(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadsImagesAutomatically(true);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookie control exists only from API 21, hence the version check.
            CookieHelper.acceptThirdPartyCookies(cookieManager, webView);
        }

        // Lets page media autoplay without a user touch.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Transparent pages use a software layer unless webViewLayerMode is 1. Opaque pages use
        // one only when the mode is 0.
        if (transparentBackground) {
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (AppSettings.webViewLayerMode != 1) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
        else if (AppSettings.webViewLayerMode == 0) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Logger.tag("XFA:WebView").info("console: %s. %s @ %s: %s", getLogDescription(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                // Returning true marks the message as handled once it is logged here.
                return true;
            }

            @Override
            public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.tag("XFA:WebView").warn("jsAlert: %s. %s from %s", getLogDescription(), message, url);
                // Cancelling and returning true keeps alert dialogs from appearing over playback.
                result.cancel();

                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Returning false lets the WebView load every navigation itself instead of passing it
            // to another app.
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Don't handle anything here
                return false;
            }

            @Override
            public final void onPageFinished(WebView view, String url) {
                Logger.tag("XFA:WebView").info("onPageFinished: %s, url: %s", getLogDescription(), url);

                // Pages that finish loading before start are not told they are visible here;
                // startWebView does that later.
                if (started) {
                    notifyVisible();
                }
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // With a trigger configured, the view is hidden and the trigger is posted with a
                // count of 0 so a scene can advance. Without one, the view is torn down.
                Logger.tag("XFA:WebView").error("onReceivedError: %s, Code = %s, Description = %s", failingUrl, errorCode, description);
                if (!Strings.isNullOrEmpty(pageLoadErrorTrigger)) {
                    Logger.tag("XFA:WebView").info("onReceivedError: processing page load trigger %s", pageLoadErrorTrigger);

                    // Hide web view on page load error
                    view.setVisibility(View.GONE);

                    // Notify player that web view is complete as an error occurred (used for scene auto advance).
                    EventBus.getDefault().post(new TriggerEvent(pageLoadErrorTrigger, 0));
                }
                else {
                    Logger.tag("Scene").info("onReceivedError: removing view on web view error.");
                    destroyView();
                }
            }

            @Override
            public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                try {
                    String http_username = mediaOptions.getOption("username");
                    String http_password  = mediaOptions.getOption("password");

                    // Both credentials must be non-empty. A missing option throws
                    // NullPointerException, which is swallowed, and the handler then neither
                    // proceeds nor cancels.
                    if (!http_username.isEmpty() && !http_password.isEmpty()) {
                        handler.proceed(http_username, http_password);
                    }
                } catch (NullPointerException e) {
                    // Username or password not set
                }
            }
        });

        // Position it
        positionOffScreen(this.region.getBounds());

        // Add the view
        addViewToScene();

        // Navigate if necessary.
        if (preNavigate || started) {
            // Set before loading so startWebView does not load the page again.
            navigated = true;

            // The page is told it is visible when already started, or when forceVisibleOffScreen
            // keeps it from pausing off screen.
            webView.loadUrl(buildUrl(started || forceVisibleOffScreen));
        }

        // If this has been called after start has already been called, then we should do start immediately.
        if (started) {
            // start skips startWebView until initialiseFinished, so a start that came first is
            // completed here.
            startWebView();
        }

        // Set last, because start uses it to decide whether to call startWebView directly.
        initialiseFinished = true;
    }

    /**
     * Returns an inline script that defines init(), which calls xiboRender on #innerContent;
     * nothing here calls init. numItems is always 0, and durationIsPerItem is true only for the
     * option value "1".
     */
    public final String buildRenderScript(final String type) {
        String script = "<script type='text/javascript'>";

        // fitText and scaleText are always opposites. Option values go into the script unquoted,
        // so originalWidth, originalHeight and scrollSpeed must be numeric text; only type and
        // direction are quoted.
        boolean fitText = mediaOptions.getOptionOrDefault("fitText", "0").equals("1");

        // scaleFactor has no default, so a missing option makes parseDouble throw.
        double scaleFactor = Double.parseDouble(mediaOptions.getOption("scaleFactor"));

        // Add the javascript needed to resize this text
        script += "   function init() { " +
                "       $('#innerContent').xiboRender({ " +
                "           type: '" + type + "'," +
                "           direction: '" + mediaOptions.getOptionOrDefault("direction", "none") + "'," +
                "           duration: " + duration + "," +
                "           durationIsPerItem: " + ((mediaOptions.getOptionOrDefault("durationIsPerItem", "0").equals("1")) ? "true" : "false") + "," +
                "           numItems: " + 0 + "," +
                "           width: " + zOrder + "," +
                "           height: " + left + "," +
                "           originalWidth: " + mediaOptions.getOption("originalWidth") + "," +
                "           originalHeight: " + mediaOptions.getOption("originalHeight") + "," +
                "           scrollSpeed: " + mediaOptions.getOptionOrDefault("scrollSpeed", "1") + "," +
                "           fitText: " + ((!fitText) ? "false" : "true") + "," +
                "           scaleText: " + ((fitText) ? "false" : "true") + "," +
                "           scaleFactor: " + scaleFactor +
                "       });";

        script += "   } ";
        script += "</script>";

        return script;
    }

    /**
     * Scripts are listed by absolute path under the app files directory, in load order.
     */
    public final String buildScriptTags() {
        String scriptOpen = "<script type=\"text/javascript\" ";

        String scriptClose = "></script>";

        // Relative path
        File appFiles = player.getFilesDir();

        // jQuery comes first because the plugins after it extend it.
        String jqueryScript = scriptOpen + "src=\"" + appFiles +"/legacy_jquery.min.js\"" + scriptClose;
        String cycleScript = scriptOpen + "src=\"" + appFiles +"/legacy_jquery-cycle.min.js\"" + scriptClose;
        String marqueeScript = scriptOpen + "src=\"" + appFiles +"/legacy_jquery.marquee.js\"" + scriptClose;
        String fittextScript = scriptOpen + "src=\"" + appFiles +"/legacy_jquery.fittext.js\"" + scriptClose;
        String xiboTextRenderScript = scriptOpen + "src=\"" + appFiles +"/legacy_xibo-text-render.js\"" + scriptClose;

        return jqueryScript + cycleScript + marqueeScript + fittextScript + xiboTextRenderScript;
    }

    /**
     * Called from start once initialised, or from initialiseWebView after it builds the view. In
     * both cases webView is expected to be set.
     */
    public final void startWebView() {
        Logger.tag("XFA:WebView").info("startWebView: %s", getLogDescription());

        // Navigate if we haven't already.
        boolean showNow = true;
        // Not yet navigated: the page loads with visible=1, and notifyVisible is left to
        // onPageFinished because the page script is not there yet.
        if (!navigated) {
            String url = buildUrl(true);
            Logger.tag("XFA:WebView").info("startWebView: %s, loading %s", getLogDescription(), url);

            navigated = true;
            webView.loadUrl(url);
            showNow = false;
        }

        boolean transitioning = false;

        // Transition In
        if (mediaOptions.hasAnimation("transIn")) {
            try {
                // Bounds gets the same four fields as the layout params below, in its own argument
                // order.
                Bounds bounds = new Bounds(top, right, zOrder, left);
                AnimatorSet animatorSet = mediaOptions.animateIn(region.layout.viewport, this.webView, bounds);
                animatorSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public final void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        // With a transition, visibility is signalled when the animation ends.
                        notifyVisible();
                    }

                    @Override
                    public final void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public final void onAnimationRepeat(Animator animation) {

                    }
                });
                animatorSet.start();
                transitioning = true;
            } catch (Exception e) {
            }
        }

        // With no transIn option, or when creating the transition threw, the view is placed at its
        // final bounds at once.
        if (!transitioning) {
            // AbsoluteLayout params are width, height, x, y. zOrder and left size the view, and
            // right and top place it.
            webView.setLayoutParams(new AbsoluteLayout.LayoutParams(zOrder, left, right, top));
            if (showNow) {
                notifyVisible();
            }
        }
    }

    /**
     * Saves the static file given as a string to the storage directory.
     *
     * @param filename - the filename to save the file as
     * @param source - the source to save
     */
    public final void saveTempFile(String filename, String source) {
        // Now save the code string to a temporary file
        try {
            java.io.File file = FileCache.getFile(player, filename);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] data = source.getBytes();
            Files.write(data, file);
        }
        catch (Exception e) {
            // Failures are only logged; the caller is not told.
            ErrorReporter.sendLog(new LogEntry(
                    player.getApplicationContext(),
                    "XFA:WebView",
                    "Unable to save the temporary file to disk for " + mediaId), true);
        }
    }

    /**
     * Asks the page to mark itself visible, and does nothing once the view is gone. The script
     * runs asynchronously and its result goes to a VisibilityCallback for this widget.
     */
    public final void notifyVisible() {
        // The check in the script skips pages that do not define xiboIC.
        if (webView != null)
            webView.evaluateJavascript("if (typeof xiboIC !== 'undefined') {xiboIC.setVisible();}", new VisibilityCallback(this));
    }

    @Override
    public final View getView() {
        return this.webView;
    }

    @Override
    public final boolean hasContent() {
        return this.webView != null;
    }

    @Override
    public void destroy() {
        Logger.tag("XFA:WebView").info("preDestroy: %s", getLogDescription());

        destroyView();
        super.destroy();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void preload() {
        Logger.tag("XFA:WebView").info("preLoad: %s", getLogDescription());

        // If we are still stopping, remember that a preload was requested
        if (this.playing) {
            // While still playing, only the request is remembered and no state is reset.
            Logger.tag("XFA:WebView").info("preLoad: %s, still stopping", getLogDescription());

            this.preloadRequested = true;
            return;
        }

        // Reset so a reused widget navigates and starts from scratch.
        this.started = false;
        this.initialiseFinished = false;
        this.navigated = false;

        // Marks initialisation as begun so start does not call initialiseWebView itself.
        this.initialiseStarted = true;

        // Check to see if preNavigation is required.
        this.preNavigate = (mediaOptions.getIntOption(0, "isPreNavigate") == 1);
        this.forceVisibleOffScreen = (mediaOptions.getIntOption(0, "isForceVisibleOffScreen") == 1);

        // Cache any trigger information we might have for later.
        this.pageLoadErrorTrigger = mediaOptions.getOptionOrDefault("pageLoadErrorTrigger", null);

        Logger.tag("XFA:WebView").info("preLoad: %s, preNavigate: %s", getLogDescription(), this.preNavigate);

        player.runOnUiThread(new DeferredTask(this, 15));

        // Set even though the view is built later. Subclass preloads check ended and skip a second
        // preload.
        this.ended = true;
    }

    @Override
    public void start(int autoStartOffset) {
        Logger.tag("XFA:WebView").info("start: %s, preNavigate: %s, initialiseStarted: %s, initialiseFinished: %s, navigated: %s", getLogDescription(),
                preNavigate, initialiseStarted, initialiseFinished, navigated);

        // When the view is already built it is started here. Otherwise initialiseWebView below
        // sees started as true and starts it itself, so startWebView runs once either way.
        if (initialiseFinished) {
            startWebView();
        }

        // Must be set before initialiseWebView, which reads started to decide whether to navigate
        // as visible and start at once.
        this.started = true;

        // Start the initialisation process for a web view.
        if (!initialiseStarted) {
            // preload sets initialiseStarted, so a preloaded widget is not initialised a
            // second time here.
            initialiseWebView();
        }

        // autoStartOffset is not passed on; the base start always gets 0.
        super.start(0);
    }
}
