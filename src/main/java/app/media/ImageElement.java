/*
 * Shows one image inside a layout region, decoding it on a background thread and placing it on the
 * UI thread. preload or start looks up a shared RecyclingBitmapDrawable by cacheKey. On a miss,
 * PrepareTask decodes the file at a reduced sample size, caches it and posts ShowTask. ShowTask
 * builds the ImageView, adds it to the scene off screen and calls startImage if start already ran.
 * Each holder of the drawable raises its pendingCount, and destroyView lowers it again so the
 * bitmap can be recycled once unused.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.joda.time.LocalDateTime;

import app.diagnostics.Bounds;
import app.diagnostics.FileCache;
import app.diagnostics.BitmapCache;
import util.CreativeValidator;
import app.logging.LicenceRefreshEvent;
import logging.Logger;
import app.stats.LogEntry;
import app.webserver.RecyclingBitmapDrawable;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import xmds.ErrorReporter;

public final class ImageElement extends MediaWidget {
  /**
   * Background thread running prepareTask, replaced on each preload or start that finds no cached
   * drawable.
   */
  public Thread thread = null;
  /**
   * Placement computed by ShowTask from the bitmap's target size; startImage reads it, so it is
   * only valid after ShowTask has run.
   */
  public Bounds layout;
  /**
   * True while a prepare thread is outstanding, so start does not launch a second one.
   */
  public boolean preparing = false;
  public boolean background;
  public boolean startCalled = false;
  /**
   * Set once ShowTask has added the view; guards against a second ShowTask post adding a duplicate
   * view.
   */
  public boolean prepareFinished = false;
  public boolean started = false;
  /**
   * Built in markReady from uri, layout id and region id, so the same image in another region gets
   * its own cache entry.
   */
  public String cacheKey = null;
  public RecyclingBitmapDrawable cachedDrawable = null;

  /**
   * Weak, so the view itself is held by the scene; hasContent only checks that this reference
   * exists.
   */
  public WeakReference<SelfRecyclingImageView> viewRef;
  // A reference to the Prepare runnable
  public final PrepareTask prepareTask = new PrepareTask();
  // A reference to the Show Image runnable
  public final ShowTask showTask = new ShowTask();

  /**
   * Uses right, top, zOrder and left as x, y, width and height of the element box. Only the
   * "center" scale type changes them, shrinking one side to match the bitmap's aspect ratio and
   * aligning within the box. Example: a 400x200 bitmap (ratio 2.0) in a 300x300 box gives h = 300
   * / 2 = 150, and "middle" moves y down by (300 - 150) / 2 = 75.
   */
  public static Bounds computeLayout(ImageElement self, int boundsW, int boundsH) {
    int x = self.right;
    int y = self.top;
    int w = self.zOrder;
    int h = self.left;

    String sizeOption = self.mediaOptions.getOptionOrDefault("scaleType", "center");
    if (sizeOption.equals("center")) {
      float ratioBounds = (float) boundsW / boundsH;
      float ratioElement = (float) w / h;
      // A wider bitmap keeps the full width and shrinks the height; otherwise the height is kept
      // and the width shrinks.
      if (ratioBounds > ratioElement) {
        h = (int) (w / ratioBounds);
        String vAlignOption = self.mediaOptions.getOptionOrDefault("valign", "middle");
        if (vAlignOption.equals("middle")) {
          y += (self.left - h) / 2;
        } else if (vAlignOption.equals("bottom")) {
          y += self.left - h;
        }
      } else {
        w = (int) (ratioBounds * h);
        String hAlignOption = self.mediaOptions.getOptionOrDefault("align", "center");
        if (hAlignOption.equals("center")) {
          x += (self.zOrder - w) / 2;
        } else if (hAlignOption.equals("right")) {
          x += self.zOrder - w;
        }
      }
    }

    return new Bounds(y, x, w, h);
  }

  /**
   * Clears all three state flags so that a later preload and start begin from scratch.
   */
  @Override public final void stop() {
    Logger.tag("XFA:Image").info("stop: %s", getLogDescription());

    prepareFinished = false;
    startCalled = false;
    started = false;

    destroyView();

    super.stop();
  }

  public final void destroyView() {
    Logger.tag("XFA:Image").info("destroyView: %s", getLogDescription());

    // viewRef is nulled in finally, so hasContent reports false even when removing the view
    // throws.
    if (viewRef != null) {
      try {
        SelfRecyclingImageView imageView = viewRef.get();
        if (imageView != null) {
          imageView.setVisibility(View.GONE);
          removeViewFromScene();
          imageView.setImageDrawable(null);
        }

        viewRef.clear();
      } catch (Exception ex) {
        Logger.tag("XFA:Image").error("destroyView: %s, error: %s", getLogDescription(),
            ex.getMessage());
      } finally {
        viewRef = null;
      }
    }

    // Release this element's hold on the shared drawable
    RecyclingBitmapDrawable drawable = cachedDrawable;
    if (drawable != null) {
      try {
        // The decrement is made under the drawable's own lock, as are the increments in
        // PrepareTask and preload, so concurrent holders do not lose counts.
        synchronized (drawable) {
          drawable.pendingCount--;
        }
        cachedDrawable.recycleIfUnused();
      } catch (Exception ex) {
        Logger.tag("XFA:Image").error("destroyView: %s, error: %s", getLogDescription(),
            ex.getMessage());
      } finally {
        cachedDrawable = null;
      }
    }
  }

  /**
   * started is set before the readiness checks, so start will not call this again even if the
   * method returns early.
   */
  public final void startImage() {
    started = true;

    Logger.tag("XFA:Image").info("startImage: %s, dimensions: %s", getLogDescription(),
        layout.describe());

    if (!isReady()) {
      return;
    }

    // Check that the View is still there
    if (!hasContent()) {
      Logger.tag("XFA:Image").warn("startImage: %s, view has gone, this image will be missing.",
          getLogDescription());
      return;
    }

    // Should we Transition?
    boolean transition = false;
    // Background images never use the transIn animation.
    if (this.mediaOptions.hasAnimation("transIn") && !background) {
      transition = true;
    }

    boolean animated = false;
    // A failing animation is swallowed, and the static placement below is used instead.
    try {
      if (transition) {
        mediaOptions.animateIn(region.layout.viewport, getView(), layout).start();
        animated = true;
      }
    } catch (Exception e) {
      //
    }

    // If it wasn't animated, then put it in its place
    if (!animated) {
      // The layout params constructor takes width, height, x and y, which moves the view from its
      // off-screen position into place.
      getView().setLayoutParams(
          new AbsoluteLayout.LayoutParams(layout.width, layout.height, layout.left, layout.top));
    }
  }

  /**
   * Runs on the thread started by preload or start, and does file I/O and decoding off the UI
   * thread.
   */
  private final class PrepareTask implements Runnable {
    @Override public void run() {
      try {
        if (!isReady()) {
          return;
        }

        boolean prepared = false;
        // Raised to 3001 when the image cannot be decoded
        int errorCode = 3000;
        InputStream inputStream = null;
        try {
          if (cacheKey == null) {
            throw new java.lang.Exception("Cache Identifier is Null");
          }

          // Another element may have cached the bitmap since preload checked, in which case no
          // decoding is needed.
          cachedDrawable = BitmapCache.instance.cache.get(cacheKey);

          if (cachedDrawable == null) {
            BitmapFactory.Options bfOptions = new BitmapFactory.Options();
            final String uri = mediaOptions.getOption("uri");
            //noinspection TryFinallyCanBeTryWithResources
            inputStream = FileCache.openFile(player, uri);

            // This pass only fills outWidth and outHeight without allocating pixels; the stream is
            // consumed, so it is reopened below for the real decode.
            bfOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, bfOptions);
            inputStream.close();

            // Work out what size to load the image at, based on the element's size
            int targetSize = Math.max(zOrder, left);

            // Sample the image appropriately
            int sampleSize;
            if (bfOptions.outHeight <= targetSize && bfOptions.outWidth <= targetSize) {
              sampleSize = 1;
            } else {
              int bitmapSize = Math.max(bfOptions.outHeight, bfOptions.outWidth);
              double scale = (double) targetSize / (double) bitmapSize;
              // Picks the power of two nearest to bitmapSize / targetSize on a log scale. Example:
              // a 4000 px side with targetSize 1000 gives scale 0.25, log(0.25) / log(0.5) = 2, so
              // sampleSize = 4 and the bitmap decodes at 1000 px.
              sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(scale) / Math.log(0.5)));
            }
            bfOptions.inSampleSize = sampleSize;
            bfOptions.inJustDecodeBounds = false;
            inputStream = FileCache.openFile(player, uri);

            try {
              // A NullPointerException raised while wrapping the decode result is reported as
              // undecodable, with code 3001.
              cachedDrawable = new RecyclingBitmapDrawable(player.getResources(),
                BitmapFactory.decodeStream(inputStream, null, bfOptions));
            } catch (NullPointerException nex) {
              errorCode = 3001;
              throw new java.lang.Exception("Unsupported Image. Unable to decode.");
            }

            // After the second decode, outWidth and outHeight describe the sampled bitmap, and
            // ShowTask later reads them back for computeLayout.
            cachedDrawable.setTargetSize(bfOptions.outWidth, bfOptions.outHeight);
            BitmapCache.put(cacheKey, cachedDrawable);
          }

          RecyclingBitmapDrawable drawable = cachedDrawable;
          synchronized (drawable) {
            // Registers this element as a holder; destroyView makes the matching decrement.
            drawable.pendingCount++;
          }

          prepared = true;
        } catch (IOException e) {
          final String errorText = "Prepare Image - I/O Exception, please check your selected storage.";
          Logger.tag("XFA:Image").error("prepareImage: %s. %s", getLogDescription(), errorText);
          declareImageError(3000, errorText);
        } catch (java.lang.OutOfMemoryError error) {
          final String errorText = "Prepare Image - Out of Memory Error";
          Logger.tag("XFA:Image").error("prepareImage: %s. %s", getLogDescription(), errorText);
          declareImageError(3002, errorText);
        } catch (Exception e) {
          String message;
          // An exception with no message gets a fixed text; the null cacheKey case above carries a
          // message and so lands in the general branch.
          if (Strings.isNullOrEmpty(e.getMessage())) {
            message = "Prepare Image - Problem decoding image, likely an issue with the image DPI.";
          } else {
            message = "Prepare Image - General Error, message = "
                + e.getMessage();
          }

          Logger.tag("XFA:Image").error("prepareImage: %s. %s", getLogDescription(), message);
          declareImageError(errorCode, message);
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException ignored) {
            }
          }
        }

        // ShowTask is posted only when the image was prepared and the element is still ready. On
        // failure nothing is posted, and declareImageError has already torn the view down.
        preparing = false;
        if (isReady() && prepared) {
          player.runOnUiThread(showTask);
        }
      } catch (NullPointerException e) {
        Log.e("Runnable", "Unable to prepareImage");
      }
    }

    private void declareImageError(int errorCode, String errorText) {
      if (Strings.isNullOrEmpty(errorText)) {
        errorText = "Unsupported Image. Unknown Error.";
      }

      // The event is stamped 300 seconds ahead of now.
      final LocalDateTime reportTime = new LocalDateTime().plusSeconds(300);
      final int layoutId = region.layout.layoutId;

      try {
        Integer.parseInt(mediaId);
      } catch (NumberFormatException ex) {
      }
      LicenceRefreshEvent event =
          new LicenceRefreshEvent(errorCode, errorText, reportTime, 0);
      event.uri = mediaOptions.getOption("uri");

      CreativeValidator.add(event);
      // destroyView runs last, so the element releases its drawable hold and view after the error
      // is queued.
      sendErrorUrls();

      destroyView();
    }
  }

  /**
   * Must run on the UI thread because it creates and adds the view; it is posted by PrepareTask,
   * preload or start.
   */
  private final class ShowTask implements Runnable {
    @Override public void run() {
      try {
        Logger.tag("XFA:Image").info("setImage: %s", getLogDescription());

        if (!isReady()) {
          return;
        }

        // Guards against a second post of showTask, from both preload and start, adding a
        // duplicate view.
        if (prepareFinished) {
          Logger.tag("XFA:Image").debug("setImage: %s, prepare already finished.",
              getLogDescription());
          return;
        }

        // The bitmap must be present and not yet recycled
        RecyclingBitmapDrawable drawable = cachedDrawable;
        boolean bitmapReady = false;
        if (drawable != null) {
          synchronized (drawable) {
            Bitmap bitmap = drawable.getBitmap();
            bitmapReady = bitmap != null && !bitmap.isRecycled();
          }
        }

        // Thrown so that the catch below reports it through ErrorReporter instead of showing a
        // recycled bitmap.
        if (!bitmapReady) {
          throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
        }

        ImageView.ScaleType st = ImageView.ScaleType.FIT_XY;
        SelfRecyclingImageView imageView =
            new SelfRecyclingImageView(player.getApplicationContext());
        viewRef = new WeakReference<>(imageView);

        int targetWidth;
        synchronized (cachedDrawable) {
          targetWidth = cachedDrawable.targetWidth;
        }
        int targetHeight;
        synchronized (cachedDrawable) {
          targetHeight = cachedDrawable.targetHeight;
        }
        layout = computeLayout(ImageElement.this, targetWidth, targetHeight);

        String scaleType = mediaOptions.getOptionOrDefault("scaleType", "center");
        // "stretch" fills the box, "fit" crops to cover it, and anything else, including "center",
        // fits inside it. For "center", computeLayout has already matched the box to the bitmap
        // ratio.
        if (scaleType.equalsIgnoreCase("stretch")) {
          st = ImageView.ScaleType.FIT_XY;
        } else if (scaleType.equalsIgnoreCase("fit")) {
          st = ImageView.ScaleType.CENTER_CROP;
        } else {
          st = ImageView.ScaleType.FIT_CENTER;
        }

        imageView.setImageDrawable(cachedDrawable);
        imageView.setScaleType(st);

        // The view is added off screen first, and startImage later moves or animates it into its
        // place.
        positionOffScreen(layout);

        addViewToScene();

        // Set before startImage so that a later start call takes the direct path instead of
        // posting ShowTask again.
        prepareFinished = true;
        Logger.tag("XFA:Image").info("setImage: %s, should we call startImage? startCalled: %s.",
            getLogDescription(), startCalled);
        // If start ran before the image was ready, the start is finished here instead.
        if (startCalled) {
          startImage();
        }
      } catch (IllegalArgumentException e) {
        ErrorReporter.sendLog(
            new LogEntry(player.getApplicationContext(), 1, "setImage", "Exception setting image: "
                + e.getMessage()), true);
      } catch (NullPointerException npe) {
        Log.e("Runnable", "Unable to setImage");
      }
    }
  }

  @Override public final boolean isAvailable() {
    return FileCache.getInstance(player)
        .verifyFile(player, mediaOptions.getOption("uri"));
  }

  /**
   * May return null once the weakly held view has been collected, even while hasContent is true.
   */
  @Override public final View getView() {
    return (viewRef != null) ? viewRef.get() : null;
  }

  @Override public final boolean hasContent() {
    return viewRef != null;
  }

  @Override public final void markReady() {
    ready = true;
    // preload and PrepareTask look the drawable up by this key, so it must be set before either
    // runs.
    cacheKey = mediaOptions.getOption("uri") + "_" + region.layout.layoutId + "_" + region.regionId;
    setReady(true);
  }

  @Override public final void destroy() {
    Logger.tag("XFA:Image").info("preDestroy: %s", getLogDescription());

    destroyView();

    super.destroy();
  }

  /**
   * Preloads the image, either from the cache or on a prepare thread, so that it is ready before
   * start.
   */
  @Override public final void preload() {
    Logger.tag("XFA:Image").info("preLoad: %s", getLogDescription());

    // Still stopping: remember that a preload was asked for
    if (playing) {
      Logger.tag("XFA:Image").info("preLoad: %s, still stopping", getLogDescription());
      preloadRequested = true;
      return;
    }

    prepareFinished = false;
    startCalled = false;
    started = false;

    cachedDrawable = BitmapCache.instance.cache.get(cacheKey);

    if (cachedDrawable == null) {
      Logger.tag("XFA:Image").verbose("Not in Cache: %s, %s", cacheKey, getLogDescription());
      preparing = true;
      thread = new Thread(prepareTask, "PrepareImage" + mediaId);
      thread.setName("PrepareImage" + mediaId);
      thread.start();
    } else {
      Logger.tag("XFA:Image").info("Serve from Cache: %s, %s", cacheKey, getLogDescription());
      RecyclingBitmapDrawable drawable = cachedDrawable;
      // A cache hit counts as a hold straight away, mirroring the increment at the end of
      // PrepareTask.
      synchronized (drawable) {
        drawable.pendingCount++;
      }
      if (player != null) {
        player.runOnUiThread(showTask);
      }
    }

    ended = true;
  }

  /**
   * transitionStart is not used; super.start always receives 0.
   */
  @Override public final void start(int transitionStart) {
    startCalled = true;

    // Only the media id "background" marks this as a background image, which disables the transIn
    // animation in startImage.
    background = mediaId.equals("background");

    // With no drawable, a prepare thread is started only when preload has not already started
    // one; that thread posts showTask, which calls startImage because startCalled is now true.
    if (cachedDrawable == null) {
      Logger.tag("XFA:Image").info("start: %s. Not quite finished caching: %s",
          getLogDescription(), cacheKey);

      if (!preparing) {
        Logger.tag("XFA:Image").info("start: %s. Not preparing by the time we have reached start: %s",
            getLogDescription(), cacheKey);

        // Queue it up
        preparing = true;
        thread = new Thread(prepareTask, "PrepareImage" + mediaId);
        thread.setName("PrepareImage");
        thread.start();
      }
    } else {
      Logger.tag("XFA:Image").info("start: %s. Normal run - image set before start: %s",
          getLogDescription(), cacheKey);
      // When the view already exists, the image is started directly. Otherwise ShowTask is posted,
      // and because startCalled is set it calls startImage once the view has been added.
      if (prepareFinished) {
        Logger.tag("XFA:Image").info("start: %s. Prepare has finished.", getLogDescription());
        if (!started) {
          startImage();
        }
      } else {
        player.runOnUiThread(showTask);
      }
    }

    super.start(0);
  }
}
