/*
 * Plays a video URI inside a region, building either a VideoView or a texture-based view, fitting
 * it to computed bounds and expiring the media when it ends, fails or times out. preload resets
 * the state flags and, when several decoders are supported, builds the view early on the UI
 * thread; start either builds the view then (single decoder) or starts the view that is already
 * prepared. The prepared and error listeners, start and startVideo share the flags startRequested,
 * prepared, prepareFailed and videoStarted, so in multiple-decoder mode playback begins from
 * whichever of onPrepared and start runs second. stop and destroy tear the view down and cancel
 * the watchdog and timeout callbacks.
 */
package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import tasks.DeferredTask;

import java.lang.ref.WeakReference;

import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;

import util.ExceptionFormatter;
import app.diagnostics.Bounds;
import app.stats.LogEntry;
import util.CreativeValidator;
import logging.Logger;
import xmds.AppSettings;
import xmds.ErrorReporter;

public abstract class UriWidget extends MediaWidget {

    /**
     * createView sets only one of these two references, depending on AppSettings.useVideoView;
     * getView and destroyView read both.
     */
    public WeakReference<XiboTextureVideoView> textureViewRef;
    public WeakReference<VideoView> videoViewRef;
    public Uri videoUri;
    /**
     * Computed in onPrepared from the media's position fields and the video's aspect ratio, then
     * used by startVideo for the layout params or the in animation.
     */
    public Bounds bounds;
    /**
     * Set by preload so that a second preload does nothing; cleared again by stop.
     */
    public boolean preloaded = false;
    public boolean multiDecoder = false;
    public boolean viewCreated = false;
    /**
     * Tells onPrepared and onError that start has already run, so they start or expire the media
     * themselves instead of leaving it to start.
     */
    public boolean startRequested = false;
    public boolean videoStarted = false;
    /**
     * Stops onPrepared from running its work twice and lets start call startVideo directly in
     * multiple-decoder mode.
     */
    public boolean prepared = false;
    /**
     * Set only by onError; a later start sees it and expires the media instead of playing.
     */
    public boolean prepareFailed = false;
    /**
     * Clip length in milliseconds from MediaPlayer.getDuration; stays 0 until onPrepared has run.
     */
    public int videoDuration = 0;
    public Handler watchdogHandler;
    public Handler timeoutHandler;
    /**
     * Posted 5000 ms after each start call and cancelled in destroyView.
     */
    public final DeferredTask watchdog = new DeferredTask(this, 14);
    /**
     * Posted by startVideo only when the media has no fixed duration, and cancelled in
     * destroyView.
     */
    public final ExpiryRunnable timeoutTask = new ExpiryRunnable(this, 0);

    /**
     * Milliseconds to seek to, copied from start's startPoint before any view is started.
     */
    public long seekPosition = 0;

    public final CompletionListener completionListener = new CompletionListener(this, 1);

    /**
     * Turns the what and extra codes into readable text, logs them, may record a creative fault,
     * sends the error urls and expires the media if start has already been requested.
     */
    public final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Set before anything that can throw, so a later start call still expires this media
            // straight away.
            prepareFailed = true;
            try {
                String errorString = "Unknown Error";
                String extraError = "Unknown Error";
                // Only the server-died code gets its own text; every other what value stays
                // "Unknown Error".
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        errorString = "Media Server Died";
                        break;
                }
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        extraError = "I/O Error";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        extraError = "Malformed Video";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        extraError = "Unsupported Codec or Container";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        extraError = "Timed out preparing";
                        break;
                    case 200:
                        extraError = "Not valid for progressive playback";
                        break;
                    default:
                        extraError = "Device Dependent Error Code " + String.valueOf(extra);
                }

                Logger.tag("XFA:VideoMedia").debug("mOnErrorListener: %s", getLogDescription());

                Logger.tag("XFA:VideoMedia").error("Cannot display video. Uri=%s. What=%s. Extra=%s", videoUri, errorString, extraError);

                // No fault is recorded for a server-died error or when
                // AppSettings.reportMediaErrors is off.
                if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.reportMediaErrors) {
                    CreativeValidator.addFault(mediaOptions.getOption("uri"), 2001, 300, "Unsupported Video. Error: " + errorString + ", Detail: " + extraError + ".");
                }

                // Send the error urls
                sendErrorUrls();

                // Should we start the countdown to expire the media?
                if (startRequested) {
                    // If start has not been requested yet, start sees prepareFailed and expires
                    // the media itself.
                    handler.postDelayed(durationTask, 1000);
                }

            } catch (Exception e) {
                // Any exception while handling the error is sent as a log entry, so the listener
                // still returns normally.
                ErrorReporter.sendLog(new LogEntry(player.getApplicationContext(), 2, "XFA:VideoMedia",
                        ExceptionFormatter.format(e, new StringBuilder("Exception in onError: "))), true);
            }

            // Returning true tells MediaPlayer the error was handled, so the completion listener
            // is not called for it as well.
            return true;
        }
    };

    /**
     * Reads the clip length, disables looping, applies mute, works out the display bounds and then
     * starts playback unless multiple decoders are in use and start has not yet been called.
     */
    public final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Logger.tag("XFA:VideoMedia").info("onPrepared: %s, region running: %s", getLogDescription(), isReady());

            // If the region isn't running, don't do anything.
            if (!isReady())
                return;

            if (prepared) {
                Logger.tag("XFA:VideoMedia").debug("onPrepared: %s, prepare has already run", getLogDescription());
                return;
            }

            try {
                View view = getView();

                if (view == null) {
                    throw new Exception("VideoView is null");
                }

                // Get the duration
                videoDuration = mediaPlayer.getDuration();

                // Set the mediaplayer to not loop
                mediaPlayer.setLooping(false);

                // Are we muted?
                if (mediaOptions.getOptionOrDefault("mute", "0").equals("1")) {
                    mediaPlayer.setVolume(0, 0);
                }

                // The box starts from the media's own fields: zOrder gives the width, left the
                // height, top the top and right the left edge.
                int videoWidth = zOrder;
                int videoHeight = left;
                int videoTop = top;
                int videoLeft = right;

                if (mediaOptions.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                    // Example: a 1000x500 clip gives 2.0 against an 800x600 box's 1.33, so the
                    // height shrinks to 800 / 2.0 = 400 and "middle" moves the top down by (600 -
                    // 400) / 2 = 100.
                    float aspectRatio = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();
                    float parentAspectRatio = (float) videoWidth / videoHeight;
                    if (aspectRatio > parentAspectRatio) {
                        videoHeight = (int) (zOrder / aspectRatio);

                        // Take alignment in to account
                        String align = mediaOptions.getOptionOrDefault("valign", "middle");
                        if (align.equals("middle")) {
                            videoTop += (left - videoHeight) / 2;
                        } else if (align.equals("bottom")) {
                            videoTop += (left - videoHeight);
                        }
                    } else {
                        // Example: a 500x1000 clip (0.5) in an 800x600 box gets width 0.5 * 600 =
                        // 300, and "center" moves it right by (800 - 300) / 2 = 250.
                        videoWidth = (int) (aspectRatio * left);

                        String align = mediaOptions.getOptionOrDefault("align", "center");
                        if (align.equals("center")) {
                            videoLeft += (zOrder - videoWidth) / 2;
                        } else if (align.equals("right")) {
                            videoLeft += (zOrder - videoWidth);
                        }
                    }
                }

                // Setup the bounds
                bounds = new Bounds(videoTop, videoLeft, videoWidth, videoHeight);

                // Set before starting so a start call that arrives later can start the already
                // prepared view.
                prepared = true;

                // Hand over to start of video if we aren't using multi decoders, or we have been asked to start
                if (!AppSettings.supportsMultipleDecoders() || startRequested) {
                    startVideo(view);
                }
            } catch (Exception e) {
                Logger.tag("XFA:VideoMedia").debug("onPrepared: %s, e: %s", getLogDescription(), e.getMessage());

                // A failure while preparing still expires the media one second later instead of
                // leaving it waiting.
                if (player != null && durationTask != null)
                    handler.postDelayed(durationTask, 1000);
            }
        }
    };

    // Create video runnable
    public final ExpiryRunnable createViewTask = new ExpiryRunnable(this, 1);

    /**
     * Clears every flag before tearing down the view, then lets the base class stop.
     */
    @Override
    public final void stop() {
        Logger.tag("XFA:VideoMedia").info("stop: %s", getLogDescription());

        // Clears every state flag so the next preload or start begins from scratch.
        preloaded = false;
        startRequested = false;
        multiDecoder = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;

        // Stops playback and cancels the watchdog and timeout callbacks before super.stop runs.
        destroyView();

        super.stop();
    }

    //
    //
    // Setup view
    //
    public final void createView() {
        // Builds the view for videoUri and attaches the completion, error and prepared listeners;
        // returns early if the media is not ready or a view already exists.
        Logger.tag("XFA:VideoMedia").info("createViewVideo: %s", getLogDescription());

        // If the region isn't running, don't do anything.
        if (!isReady()) {
            Logger.tag("XFA:VideoMedia").debug("createViewVideo: %s, Media no longer initialised", getLogDescription());
            return;
        }

        if (viewCreated) {
            Logger.tag("XFA:VideoMedia").debug("createViewVideo: %s, already finished", getLogDescription());
            return;
        }

        if (AppSettings.useVideoView) {

            VideoView videoView;
            // Any scaleType other than "aspect" takes the stretching VideoView subclass.
            if (mediaOptions.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                videoView = new VideoView(player.getApplicationContext());
            } else {
                // Use our custom view class that stretches the view to fill the surface
                videoView = new StretchVideoView(player.getApplicationContext());
            }

            videoViewRef = new WeakReference<>(videoView);

            createHandler();

            // Configure the video view.
            videoView.setOnCompletionListener(completionListener);
            videoView.setOnErrorListener(errorListener);
            videoView.setOnPreparedListener(preparedListener);

            // Set the Uri
            videoView.setVideoURI(videoUri);

            // Position off screen until we start
            positionOffScreen(region.getBounds());

        } else {
            XiboTextureVideoView textureView = new XiboTextureVideoView(player.getApplicationContext(), null);

            textureViewRef = new WeakReference<>(textureView);

            // Configure scale type
            if (!mediaOptions.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                textureView.setOverrideOnMeasure(true);
            }

            createHandler();

            // Configure the video view.
            textureView.setOnCompletionListener(completionListener);
            textureView.setOnErrorListener(errorListener);
            textureView.setOnPreparedListener(preparedListener);

            // Set the Uri
            textureView.setVideoURI(videoUri);
        }

        addViewToScene();

        // Set only after the view is in the scene, so an early return above leaves it false and a
        // later call can build the view.
        viewCreated = true;
    }

    //
    //
    // Destroy the view
    //
    public final void destroyView() {
        // Stops and removes whichever view is held, drops its reference, then cancels the watchdog
        // and timeout; errors are logged rather than thrown.
        Logger.tag("XFA:VideoMedia").info("destroyView: %s", getLogDescription());

        try {
            if (textureViewRef != null) {
                XiboTextureVideoView textureView = textureViewRef.get();

                if (textureView != null && textureView.isPlaying())
                    textureView.stopPlayback();

                // Called inside each branch, so it runs once for each reference that is set.
                removeViewFromScene();

                // Clear the references
                textureViewRef.clear();
                textureViewRef = null;
            }

            if (videoViewRef != null) {
                VideoView videoView = videoViewRef.get();

                if (videoView != null && videoView.isPlaying())
                    videoView.stopPlayback();

                removeViewFromScene();

                // Clear the references
                videoViewRef.clear();
                videoViewRef = null;
            }

            // Remove the watchdog
            if (watchdogHandler != null) {
                watchdogHandler.removeCallbacks(watchdog);
                watchdogHandler = null;
            }

            // Remove the timeout
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutTask);
                timeoutHandler = null;
            }

        } catch (Exception e) {
            Logger.tag("XFA:VideoMedia").error("destroyView: %s, error: %s", getLogDescription(), e.getMessage());
        }
    }

    //
    //
    // Start video
    //
    public final void startVideo(View view) {
        // Shows and plays the prepared view: schedules a timeout when there is no fixed duration,
        // animates in or places the view at bounds, seeks, starts, and then records its own timing
        // or hands timing to the base start.
        Logger.tag("XFA:VideoMedia").info("startVideo called: %s", getLogDescription());

        videoStarted = true;

        // Handle a timeout of the video
        if (duration == 0) {
            timeoutHandler = new Handler();
            timeoutHandler.postDelayed(timeoutTask, videoDuration + 10000 + expiryDelay);
        }

        // Start the video view
        boolean playInAnimation = mediaOptions.hasAnimation("transIn");
        if (playInAnimation) {
            // Attempt to start the animation
            try {
                mediaOptions.animateIn(region.layout.viewport, view, bounds).start();
            } catch (Exception e) {
                // If the in animation cannot start, the view is placed directly at bounds below
                // instead.
                playInAnimation = false;
            }
        }

        // If we aren't presenting the fade, then just adjust position and carry on
        if (!playInAnimation) {
            view.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    bounds.width,
                    bounds.height,
                    bounds.left,
                    bounds.top
            ));
        }

        Logger.tag("XFA:VideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", getLogDescription(), seekPosition, videoDuration);

        long videoSeekTo = seekPosition;
        // A seek past the end is dropped: seekPosition 40000 on a 30000 ms clip starts from 0.
        if (videoSeekTo > 0 && videoSeekTo > videoDuration) {
            Logger.tag("XFA:VideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", getLogDescription());
            videoSeekTo = 0;
        }

        // Seek and start playing
        if (!view.isInLayout()) {
            view.requestLayout();
        }

        // The cast follows the view type chosen in createView.
        if (view instanceof VideoView) {
            // Seek (if necessary)
            if (videoSeekTo > 0)
                ((VideoView) view).seekTo((int) videoSeekTo);

            if (!((VideoView) view).isPlaying())
                ((VideoView) view).start();

        } else {
            // Seek (if necessary)
            if (videoSeekTo > 0)
                ((XiboTextureVideoView) view).seekTo((int) videoSeekTo);

            if (!((XiboTextureVideoView) view).isPlaying())
                ((XiboTextureVideoView) view).start();
        }

        if (duration == 0) {
            // Get the end time of the video, so that we can expire the content and stop playing at this point.
            startTimeMillis = SystemClock.uptimeMillis();

            // Example: a 30000 ms clip started at seekPosition 5000 ends 25000 ms after
            // startTimeMillis.
            endTimeMillis = startTimeMillis + (videoDuration - seekPosition);

            sendStartStat();

            startChildAudio();

            ended = false;
            durationElapsed = false;
            expiring = false;
        } else {
            // With a fixed duration the base class handles timing from the seek position.
            super.start((int) seekPosition);
        }
    }

    //
    //
    // Public methods
    //
    @Override
    public final View getView() {
        // The texture reference is checked first; the result is null when neither reference is set
        // or its view has been collected.
        if (textureViewRef != null) {
            return textureViewRef.get();
        } else if (videoViewRef != null) {
            return videoViewRef.get();
        }

        return null;
    }

    @Override
    public final boolean hasContent() {
        // True while either reference object is held, even if its view has already been collected.
        return (textureViewRef != null || videoViewRef != null);
    }

    /**
     * Besides marking the media ready, full-screen mode copies the layout's size and offsets into
     * the fields onPrepared reads as height, left, width and top.
     */
    @Override
    public void markReady() {
        ready = true;

        // Fill the whole layout if requested
        if (mediaOptions.getOptionOrDefault("showFullScreen", "0").equals("1")) {
            left = region.layout.height;
            right = region.layout.offsetX;
            zOrder = region.layout.width;
            top = region.layout.offsetY;
        }
    }

    @Override
    public final void destroy() {
        // The view is torn down before the base class destroys the rest of the media.
        destroyView();

        super.destroy();
    }

    //
    // Preload
    //
    @Override
    public final void preload() {
        // Resets the playback flags and, with multiple decoders, builds the view ahead of start; a
        // preload that arrives while still playing is only recorded.
        Logger.tag("XFA:VideoMedia").info("preLoad: %s", getLogDescription());

        // preloadRequested records the request instead of resetting state while the previous run
        // is stopping.
        if (playing) {
            Logger.tag("XFA:VideoMedia").info("preLoad: still stopping %s", getLogDescription());
            preloadRequested = true;
            return;
        }

        if (preloaded) {
            Logger.tag("XFA:VideoMedia").info("preLoad: has already been called. %s", getLogDescription());
            return;
        }

        // Every flag is reset here so a previous run's prepared or failed state cannot leak into
        // this one.
        startRequested = false;
        multiDecoder = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;
        preloaded = true;

        // Create a new video player
        if (AppSettings.supportsMultipleDecoders()) {
            multiDecoder = true;

            Logger.tag("XFA:VideoMedia").info("preLoad: use multiple decoders, calling create video. %s", getLogDescription());
            // The view must be built on the UI thread; in single decoder mode it is built later by
            // start.
            player.runOnUiThread(createViewTask);
        } else {
            Logger.tag("XFA:VideoMedia").info("preLoad: do not use multiple decoders. %s", getLogDescription());
        }

        // We have preloaded
        ended = true;
    }

    //
    // Start
    //
    @Override
    public final void start(int startPoint) {
        // Records the request, then expires at once on a failed prepare, or builds or starts the
        // view depending on decoder mode and whether onPrepared has already run.
        Logger.tag("XFA:VideoMedia").info("start: Video %s start on position %s", getLogDescription(), startPoint);

        // Set before the checks so that an onPrepared or onError arriving later knows start has
        // already happened.
        startRequested = true;

        // Check to see if prepare failed or not
        if (prepareFailed) {
            Logger.tag("XFA:VideoMedia").debug("start: %s, prepare has already failed, so expire forthwith", getLogDescription());

            // The media is expired one second later and no seek, view or watchdog is set up.
            handler.postDelayed(durationTask, 1000);
            return;
        }

        // Set the position
        this.seekPosition = startPoint;

        // Single decoder: the view is only built now, and onPrepared starts it because multiple
        // decoders are not supported.
        if (!multiDecoder) {
            createView();

        } else if (prepared && !videoStarted) {
            startVideo(getView());

        } else {
            Logger.tag("XFA:VideoMedia").info("start: Waiting for onPrepare to finish: %s", getLogDescription());
        }

        // Watchdog Handler
        watchdogHandler = new Handler();
        // A new Handler is made on each call to post the watchdog; destroyView removes it through
        // the handler kept here.
        watchdogHandler.postDelayed(watchdog, 5000);
    }
}
