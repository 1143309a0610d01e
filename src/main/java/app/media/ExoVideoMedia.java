/*
 * Plays one video inside a layout region with an ExoPlayer that draws to a SurfaceView or a
 * TextureView, chosen by AppSettings.useSurfaceView. Preload resets the shared flags and, on
 * devices with multiple decoders, builds the player and view early on the UI thread; start records
 * the seek position and then builds the view, starts a video that is already prepared, or waits.
 * When the player reports ready, the listener fits the video into the region box, stores the
 * result in bounds and calls startVideo, which lays out or animates the view, seeks and begins
 * playback. The flags started, prepared, videoStarted and prepareFailed let preload, start and the
 * player callbacks arrive in either order, and stop and destroy clear them and release the player
 * through destroyView.
 */
package app.media;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.google.android.exoplayer2.util.Util;

import xmds.AppSettings;

import com.google.android.exoplayer2.SimpleExoPlayer;
import tasks.DeferredTask;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

import util.CreativeValidator;
import logging.Logger;

import app.diagnostics.Bounds;
import app.diagnostics.Layout;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Handles video media.
 */
public abstract class ExoVideoMedia extends MediaWidget {
    /**
     * Set only at the end of createView and cleared by stop and preload, so a second createView
     * before teardown returns without building another player.
     */
    public boolean viewCreated = false;

    /**
     * Set by start; the listener reads it to decide whether a video prepared during preload may
     * begin, and the error handler reads it to decide whether to schedule the duration task.
     */
    public boolean started = false;
    /**
     * Set by startVideo; start checks it so an early-created, already prepared video is not
     * started a second time.
     */
    public boolean videoStarted = false;
    /**
     * Set once the ready state has computed bounds; later ready events on the same player return
     * early.
     */
    public boolean prepared = false;
    /**
     * Set by the error listener; a later start then schedules the duration task after one second
     * instead of creating a view.
     */
    public boolean prepareFailed = false;

    /**
     * The player's reported length in milliseconds, taken when the player first becomes ready;
     * used for the fallback stop delay, the seek clamp and the end time.
     */
    public int duration2 = 0;

    // Timers
    public Handler hideHandler, stopHandler;
    /**
     * Posted five seconds after each successful start and removed in destroyView.
     */
    public final MediaTask hideRunnable = new MediaTask(this, 0);
    /**
     * Posted by startVideo only when the media has no duration set.
     */
    public final DeferredTask stopRunnable = new DeferredTask(this, 11);

    @Override
    public void markReady() {
        // With showFullScreen set to 1, the region layout's offsets and size replace the media
        // box; zOrder then carries the width and right the height, which is how the listener reads
        // them when fitting the video.
        ready = true;

        // If showFullScreen = 1 then override layout with full screen.
        if (mediaOptions.getOptionOrDefault("showFullScreen", "0").equals("1")) {
            Layout framework = region.layout;
            top = framework.offsetY;
            left = framework.offsetX;
            zOrder = framework.width;
            right = framework.height;
        }
    }

    // Preload fields
    public boolean preloadCalled = false;
    /**
     * True when preload has already built the player, so start skips createView and only waits for
     * or triggers playback.
     */
    public boolean viewCreatedEarly = false;

    // Video content fields
    public long seekPosition = 0;

    // Video URI
    public Uri videoUri;

    // Player for video and audio
    public SimpleExoPlayer videoPlayer;

    // ---- Exo Video players start here ----
    // SurfaceView. This one is created when AppSettings.useSurfaceView is true so getView() does not return a TextureView.
    public SurfaceView surfaceView;
    // TextureView. This one is created when AppSettings.useSurfaceView is false.
    public TextureView textureView;
    // ---- Exo Video players end here ----

    public Bounds bounds;

    @Override
    public final void stop() {
        Logger.tag("XFA:ExoVideoMedia").info("stop: %s", getLogDescription());

        // Reset video variables
        preloadCalled = false;
        // Every flag goes back to its initial value so the next preload starts from a clean state.
        started = false;
        viewCreatedEarly = false;
        viewCreated = false;
        videoStarted = false;
        prepared = false;
        prepareFailed = false;

        // The player is released and its view removed before the base class stops.
        destroyView();

        super.stop();
    }

    // Needs to run on ui thread so if called from non-ui thread, must wrap with runOnUiThread
    public final void createView() {
        Logger.tag("XFA:ExoVideoMedia").info("createViewVideo: %s", getLogDescription());

        // Returns without building anything if the media is no longer initialised.
        if (!isReady()) {
            Logger.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, Media no longer initialised", getLogDescription());
            return;
        }

        // A view that exists already keeps its player; a second one would leak.
        if (viewCreated) {
            Logger.tag("XFA:ExoVideoMedia").warn("createViewVideo: %s, already finished", getLogDescription());
            return;
        }

        // Create handler
        createHandler();

        // Create video player
        SimpleExoPlayer.Builder videoPlayerBuilder = new SimpleExoPlayer.Builder(player.getApplicationContext());

        // The scale mode defaults to aspect fit; any scaleType other than aspect crops the video
        // to fill the box.
        if (mediaOptions.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
            // Scale video based on aspect ratio
            videoPlayerBuilder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } else {
            // Stretch video to fill area
            videoPlayerBuilder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }

        videoPlayer = videoPlayerBuilder.build();

        if (AppSettings.useSurfaceView) {
            // Attach a surface view to the video player
            surfaceView = new SurfaceView(player.getApplicationContext());
            // A surface view is moved off screen until the player is ready and startVideo gives it
            // its final layout; a texture view is not moved.
            videoPlayer.setVideoSurfaceView(surfaceView);

            //Hide Surface until prepared
            positionOffScreen(region.getBounds());
        } else {
            // Attach a texture view to the video player
            textureView = new TextureView(player.getApplicationContext());
            videoPlayer.setVideoTextureView(textureView);
        }

        // Preparing must not start playback by itself; startVideo sets this to true once bounds
        // are known.
        videoPlayer.setPlayWhenReady(false);
        // The listener is attached before prepare so the first ready or error event reaches it.
        videoPlayer.addListener(playerListener);

        MediaItem mediaItem = MediaItem.fromUri(videoUri);

        videoPlayer.setMediaItems(Collections.singletonList(mediaItem));

        videoPlayer.prepare();

        // The view is added to the scene before preparation has finished, so on the surface path
        // it stays off screen until startVideo lays it out.
        addViewToScene();

        // Set last, so an exception anywhere above leaves the flag false.
        viewCreated = true;
    }

    /**
     * Every step checks for null, so this can run more than once, from stop and from destroy,
     * without harm.
     */
    public final void destroyView() {
        Logger.tag("XFA:ExoVideoMedia").info("destroyView: %s", getLogDescription());

        try {
            // Remove hide and stop items
            if (hideHandler != null) {
                // Clears pending start checks and fallback stops so they cannot fire after
                // teardown.
                hideHandler.removeCallbacks(hideRunnable);
                hideHandler = null;
            }
            if (stopHandler != null) {
                stopHandler.removeCallbacks(stopRunnable);
                stopHandler = null;
            }

            if (videoPlayer != null) {
                // The listener is removed before stop and release, so the state changes those
                // calls cause are not handled by this media.
                videoPlayer.removeListener(playerListener);
                videoPlayer.stop();
                videoPlayer.release();

                // The view is removed while getView can still return it; the view fields are
                // cleared only afterwards.
                removeViewFromScene();
                videoPlayer = null;
            }

            if (surfaceView != null) {
                surfaceView = null;
            }

            if (textureView != null) {
                textureView = null;
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and the fields after the failing step keep
            // their values.
            Logger.tag("XFA:ExoVideoMedia").error("destroyView: %s, error: %s", getLogDescription(), e.getMessage());
        }
    }

    // Player listener
    public final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            try {
                Logger.tag("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s. state: %s", getLogDescription(), playbackState);

                // 4: playback ended, 3: ready to play
                if (playbackState == 4) {
                    // Looping needs a positive duration and loop set to 1; playback seeks back to
                    // the start of the current item, mute is applied again and play resumes if it
                    // has stopped. With a positive duration and looping off, the end state does
                    // nothing here.
                    if ((duration > 0) && (mediaOptions.getOptionOrDefault("loop", "0").equals("1"))) {
                        videoPlayer.seekTo(videoPlayer.getCurrentWindowIndex(), 0L);

                        if (!videoPlayer.isPlaying()) {
                            applyMute(ExoVideoMedia.this);
                            videoPlayer.setPlayWhenReady(true);
                        }
                    } else if (duration == 0) {
                        // With no duration set, the end of the video itself ends the media through
                        // the duration task on the UI thread.
                        player.runOnUiThread(durationTask);
                    }
                } else if (playbackState == 3) {
                    if (!isReady()) {
                        return;
                    }

                    // The ready state can be reported again on the same player, for example after
                    // the loop seek, so bounds and startVideo run only once per view.
                    if (prepared) {
                        Logger.tag("XFA:ExoVideoMedia").warn("onPlaybackStateChanged: %s, prepare has already run", getLogDescription());
                        return;
                    }

                    final View vView = getView();

                    if (vView == null) {
                        // Throwing sends control to the catch below, which schedules the duration
                        // task for this state.
                        throw new Exception("VideoView is null");
                    }

                    // Set duration
                    duration2 = (int) videoPlayer.getDuration();

                    applyMute(ExoVideoMedia.this);

                    // Working copies keep the stored box unchanged; zOrder and right act as the
                    // box width and height.
                    int tempZOrder = ExoVideoMedia.this.zOrder;
                    int tempTop = ExoVideoMedia.this.top;
                    int tempLeft = ExoVideoMedia.this.left;
                    int tempRight = ExoVideoMedia.this.right;

                    // do scale type adjustment of video.
                    if (mediaOptions.getOptionOrDefault("scaleType", "aspect").equals("aspect")) {
                        Format format = videoPlayer.getVideoFormat();
                        if (format != null) {
                            // Example in a 1920 by 1080 box: a 2.0 wide video is wider than 1.78,
                            // so its height becomes 960 and middle alignment adds 60 to top,
                            // bottom adds 120. A 4:3 video gets width 1440, and center alignment
                            // adds 240 to left. Any other valign or align value leaves the offset
                            // unchanged.
                            float aspectRatio = (float) format.width / (float) format.height;
                            if (aspectRatio > ((float) tempZOrder / (float) tempRight)) {
                                tempRight = (int) ((float) tempZOrder / aspectRatio);
                                String bottomOrMiddle = mediaOptions.getOptionOrDefault("valign", "middle");
                                if (bottomOrMiddle.equals("middle")) {
                                    tempTop = tempTop + ((ExoVideoMedia.this.right - tempRight) / 2);
                                } else if (bottomOrMiddle.equals("bottom")) {
                                    tempTop = tempTop + (ExoVideoMedia.this.right - tempRight);
                                }
                            } else {
                                tempZOrder = (int) (aspectRatio * (float) ExoVideoMedia.this.right);
                                String leftOrRight = mediaOptions.getOptionOrDefault("align", "center");
                                if (leftOrRight.equals("center")) {
                                    tempLeft = tempLeft + ((ExoVideoMedia.this.zOrder - tempZOrder) / 2);
                                } else if (leftOrRight.equals("right")) {
                                    tempLeft = tempLeft + (ExoVideoMedia.this.zOrder - tempZOrder);
                                }
                            }
                        } else {
                            // Without a video format the fit cannot be computed, so the catch
                            // below schedules the duration task.
                            throw new Exception("No video playing");
                        }
                    }

                    // Set video view layout

                    bounds = new Bounds(tempTop, tempLeft, tempZOrder, tempRight);

                    // Marked before startVideo so a ready event that arrives during startVideo's
                    // seek returns early.
                    prepared = true;

                    Logger.tag("XFA:ExoVideoMedia").info("onPlaybackStateChanged: %s, prepare finished with dimensions [%s]", getLogDescription(), bounds.describe());

                    // When views are created during preload, preparation can finish before start
                    // has run, so the video waits for start to call startVideo itself.
                    if (AppSettings.supportsMultipleDecoders()) {
                        // With the view created early, only start once start has been called
                        if (started) {
                            // The player may become ready during preload, before start; in that
                            // case start itself calls startVideo once it sees prepared set and
                            // videoStarted clear.
                            startVideo(vView);
                        }
                    } else {
                        // Without multiple decoders, preload never builds the view and only start
                        // calls createView, so start has already run.
                        startVideo(vView);
                    }
                }
            } catch (Exception e) {
                Logger.tag("XFA:ExoVideoMedia").warn("onPlaybackStateChanged: %s, state: %s, e: %s", getLogDescription(), playbackState, e.getMessage());

                // A failure while handling the ready state ends the media through the duration
                // task one second later.
                if (playbackState == 3) {
                    if ((player != null) && (durationTask != null)) {
                        handler.postDelayed(durationTask, 1000);
                    }
                }
            }
        }

        // Determine if and why video cannot be played.
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Set first so that a start arriving later expires the media at once even if the steps
            // below throw.
            prepareFailed = true;

            try {
                Logger.tag("XFA:ExoVideoMedia").warn("mOnErrorListener: %s", getLogDescription());

                boolean error_sendToTracker;

                String subErrorMessage;

                // The cases follow ExoPlaybackException's type values: source, renderer,
                // unexpected and remote. Only source and renderer errors are reported as faults.
                switch (error.type) {
                    case 0:
                        subErrorMessage = error.getSourceException().getMessage();
                        error_sendToTracker = true;
                        break;

                    case 1:
                        subErrorMessage = error.getRendererException().getMessage();
                        error_sendToTracker = true;
                        break;

                    case 2:
                        subErrorMessage = error.getUnexpectedException().getMessage();
                        error_sendToTracker = false;
                        break;

                    case 3:
                        subErrorMessage = "Remote";
                        error_sendToTracker = false;
                        break;

                    default:
                        subErrorMessage = "Unknown";
                        error_sendToTracker = false;
                        break;
                }

                Logger.tag("XFA:ExoVideoMedia").error("Cannot display video. Uri=%s. Error=%s. Underlying Error=%s.", videoUri, error.getMessage(), subErrorMessage);

                // A fault is recorded only when media error reporting is enabled and the error
                // came from the source or renderer.
                if (error_sendToTracker && (AppSettings.reportMediaErrors)) {
                    CreativeValidator.addFault(mediaOptions.getOption("uri"), 2001, 300, "Unsupported Video. Error: " + error.getMessage() + ", Detail: " + subErrorMessage + ".");
                }

                // Fire error event
                sendErrorUrls();

                // Finish after video has played/attempted to duration
                if (started) {
                    // Before start has run nothing is scheduled here; start sees prepareFailed and
                    // schedules the duration task itself.
                    handler.postDelayed(durationTask, 1000);
                }
            } catch (Exception e) {
                Logger.tag("XFA:ExoVideoMedia").warn("Exception in onError: %s", e.getMessage());
            }
        }
    };

    /**
     * Posted to the UI thread by preload when multiple decoders are supported.
     */
    public final MediaTask createViewRunnable = new MediaTask(this, 1);

    /**
     * Requires bounds from the ready handler and a live player; callers are the ready handler and
     * start.
     */
    public final void startVideo(View vView) {
        Logger.tag("XFA:ExoVideoMedia").info("startVideo called: %s", getLogDescription());

        videoStarted = true;

        if (duration == 0) {
            // Fallback stop timer when the media has no duration set
            stopHandler = new Handler();
            // Fallback stop when the media has no duration: for a 30000 ms video it fires after
            // 50000 ms plus expiryDelay.
            stopHandler.postDelayed(stopRunnable, 20000 + duration2 + expiryDelay);
        }

        // If the in-animation cannot be built or started, the view falls back to plain layout
        // parameters from bounds.
        boolean hasAnimation = mediaOptions.hasAnimation("transIn");
        if (hasAnimation) {
            try {
                mediaOptions.animateIn(region.layout.viewport, vView, bounds).start();
            } catch (Exception e) {
                hasAnimation = false;
            }
        }

        if (!hasAnimation) {
            vView.setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }

        Logger.tag("XFA:ExoVideoMedia").info("startVideoView: %s, seekTo: %s, video duration: %s", getLogDescription(), seekPosition, duration2);

        long seekTo = seekPosition;

        // A seek past the end restarts from zero: seekPosition 45000 with duration2 30000 gives
        // seekTo 0.
        if ((seekPosition > 0) && (seekPosition > duration2)) {
            Logger.tag("XFA:ExoVideoMedia").info("startVideoView: %s, reset seekTo greater than video duration", getLogDescription());
            seekTo = 0;
        }

        // A layout pass is requested only when one is not already running, so the new parameters
        // take effect.
        if (!vView.isInLayout()) {
            vView.requestLayout();
        }

        // If seek position > 0 then call seekTo first
        if (seekTo > 0) {
            videoPlayer.seekTo(videoPlayer.getCurrentWindowIndex(), seekTo);
        }

        videoPlayer.setPlayWhenReady(true);

        // With no duration set, timing follows the video: duration2 30000 and seekPosition 10000
        // give an end time 20000 ms from now, and start stats are sent here instead of by the base
        // class, which handles the timed case below.
        if (duration == 0) {
            long startTimeMillis = SystemClock.uptimeMillis();
            long endTimeMillis = startTimeMillis + duration2 - seekPosition;

            this.startTimeMillis = startTimeMillis;
            this.endTimeMillis = endTimeMillis;

            // Send start stats
            sendStartStat();
            startChildAudio();

            // Set flags
            ended = false;
            durationElapsed = false;
            expiring = false;
        } else {
            // Run duration task
            super.start((int) seekPosition);
        }
    }

    @Override
    public final View getView() {
        // Null before createView and again after destroyView.
        return AppSettings.useSurfaceView ? surfaceView : textureView;
    }

    @Override
    public final boolean hasContent() {
        // True only while a player view exists.
        return getView() != null;
    }

    @Override
    public final void destroy() {
        Logger.tag("XFA:ExoVideoMedia").info("preDestroy: %s", getLogDescription());

        // The player is released before the base class destroys the media.
        destroyView();

        super.destroy();
    }

    // Initialise preload features
    @Override
    public final void preload() {
        Logger.tag("XFA:ExoVideoMedia").info("preLoad: %s", getLogDescription());

        // While the previous run is still playing, preload is only recorded as requested and none
        // of the preload steps run.
        if (playing) {
            Logger.tag("XFA:ExoVideoMedia").info("preLoad: still stopping %s", getLogDescription());

            // Note. waiting to preload until stop has been processed
            preloadRequested = true;
        } else {
            // Check if preload has been called before
            if (preloadCalled) {
                Logger.tag("XFA:ExoVideoMedia").info("preLoad: has already been called. %s", getLogDescription());
            } else {

                // Flags from any earlier run are cleared; repeat preloads are ignored until stop
                // clears preloadCalled.
                started = false;
                viewCreatedEarly = false;
                viewCreated = false;
                videoStarted = false;
                prepared = false;
                prepareFailed = false;

                // Call preload flag
                preloadCalled = true;

                // Check if multiple video media decoders supported
                if (AppSettings.supportsMultipleDecoders()) {
                    // Pre create the video view - call run on UI thread
                    viewCreatedEarly = true;
                    Logger.tag("XFA:ExoVideoMedia").info("preLoad: use multiple decoders, calling create video. %s", getLogDescription());

                    player.runOnUiThread(createViewRunnable);
                } else {
                    // Only create one video view at a time
                    Logger.tag("XFA:ExoVideoMedia").info("preLoad: do not use multiple decoders. %s", getLogDescription());
                }

                // Set in both decoder branches once preload has run.
                ended = true;
            }
        }
    }

    @Override
    public final void start(int position) {
        Logger.tag("XFA:ExoVideoMedia").info("start: Video %s start on position %s", getLogDescription(), position);

        // Set flags
        started = true;

        // A player that already failed during preload is not rebuilt; the media expires through
        // the duration task after one second.
        if (prepareFailed) {
            Logger.tag("XFA:ExoVideoMedia").warn("start: %s, prepare has already failed, so expire forthwith", getLogDescription());
            handler.postDelayed(durationTask, 1000);
        } else {
            // Set seek position
            seekPosition = position;

            if (!viewCreatedEarly) {
                createView();
            } else if (prepared && !videoStarted) {
                // Preparation finished during preload before start was called, so playback begins
                // here; if it has not finished, the ready handler starts it later because started
                // is now set.
                startVideo(getView());
            } else {
                Logger.tag("XFA:ExoVideoMedia").info("start: Waiting for onPrepare to finish: %s", getLogDescription());
            }

            // The start check runs five seconds after each start and expires a video that has not
            // started playing by then.
            hideHandler = new Handler();
            hideHandler.postDelayed(hideRunnable, 5000);
        }
    }

    /**
     * This does nothing unless mute is "1"; then the player's volume is set to zero.
     */
    public static void applyMute(final ExoVideoMedia tempMedia) {
        // Called before each start of playback and after a loop seek; nothing in this class raises
        // the volume again.
        if (tempMedia.mediaOptions.getOptionOrDefault("mute", "0").equals("1")) {
            // Set the player volume to zero
            tempMedia.videoPlayer.setVolume(0f);
        }
    }
}
