/*
 * Holds a widget's string options and turns them into typed values and view animations. Missing
 * and empty values count alike, falling back to the caller's default. createAnimation() reads
 * three option keys, the animation kind, its duration and its direction letters, and builds an
 * AnimatorSet that fades the view or flies it between its target position and a point just beyond
 * the given bounds.
 */
package app.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.util.Hashtable;

import app.diagnostics.Bounds;

import logging.Logger;

public final class MediaOptions {
    /**
     * Hashtable rejects null keys and values, so setOption() with a null value throws
     * NullPointerException.
     */
    public Hashtable<String, String> options = new Hashtable<>();

    /**
     * Only fadeout, fadein and fly, in any case, count; an empty or other value gives false.
     */
    public final boolean hasAnimation(String animationSelector) {
        String animation = getOptionOrDefault(animationSelector, "");
        return animation.equalsIgnoreCase("fadeout") || animation.equalsIgnoreCase("fadein") || animation.equalsIgnoreCase("fly");
    }

    public final boolean getBoolOption(String key) {
        boolean retValue = false;
        String setting = this.options.get(key);
        if (Strings.isNullOrEmpty(setting)) {
            return false;
        }
        // Only "true" in any case or "1" give true; "yes" or "0" give false.
        if (setting.equalsIgnoreCase("true") || setting.equals("1")) {
            retValue = true;
        }
        return retValue;
    }

    public final String getOptionOrDefault(String key, String defaultValue) {
        String value = this.options.get(key);
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }

    public final String getOption(String key) {
        return this.options.get(key);
    }

    /**
     * The default comes first. A value such as "12s" fails Integer.parseInt and also yields the
     * default.
     */
    public final int getIntOption(int defaultValue, String key) {
        String value = this.options.get(key);
        if (Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public final void setOption(String key, String value) {
        if (this.options.get(key) != null) {
            this.options.remove(key);
        }
        this.options.put(key, value);
    }

    /**
     * Uses the transIn option keys, so a fadein here also hides the view and moves it to its
     * target before the fade starts.
     */
    public final AnimatorSet animateIn(Bounds bounds, View view, Bounds target) {
        return createAnimation(bounds, view, target, "transIn", "transInDuration", "transInDirection");
    }

    public final AnimatorSet createAnimation(Bounds bounds, View view, Bounds target, String animationName, String duration, String direction) {
        try {
            int w;
            int h;
            int l;
            int t;
            ObjectAnimator animator;
            // A missing or empty option ends in a checked Exception, rethrown unchecked below.
            String animation = getOptionOrDefault(animationName, null);
            if (animation == null) {
                Logger.tag("XFA:MediaOption").debug("animationSelector: animation not found. %s", animationName);
                throw new java.lang.Exception("Animation not found");
            }
            // Without target bounds the view's current size and position serve as the destination.
            if (target == null) {
                w = view.getWidth();
                h = view.getHeight();
                l = (int) view.getX();
                t = (int) view.getY();
            } else {
                w = target.width;
                h = target.height;
                l = target.left;
                t = target.top;
            }
            AnimatorSet animatorSet = new AnimatorSet();
            // The duration option is read in milliseconds and defaults to 2000; an unparsable
            // value also gives 2000.
            animatorSet.setDuration((long) getIntOption(2000, duration));
            if (animation.equalsIgnoreCase("fadeout")) {
                animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{0.0f});
                animatorSet.playTogether(animator);
            } else if (animation.equalsIgnoreCase("fadein")) {
                animator = ObjectAnimator.ofFloat(view, "alpha", new float[]{1.0f});
                animatorSet.playTogether(animator);
                if (animationName.equals("transIn")) {
                    view.setAlpha(0.0f);
                    view.setLayoutParams(new AbsoluteLayout.LayoutParams(w, h, l, t));
                }
            } else if (animation.equalsIgnoreCase("fly")) {
                // Each letter adds one animator played together with the others, so "NW" moves
                // both y and x; the default is east, and any letter other than N, S or W also
                // counts as east.
                String directions = getOptionOrDefault(direction, "E");
                for (int i = 0; i < directions.length(); i++) {
                    char dir = directions.charAt(i);
                    if (animationName.equals("transIn")) {
                        if (dir == 'N') {
                            // Entering animations run from 10 pixels beyond the bounds to the
                            // target; for example W with bounds width 1920 and target left 100
                            // animates x from 1930 to 100.
                            animator = ObjectAnimator.ofFloat(view, "y", new float[]{(float) (bounds.height + 10), (float) t});
                            Logger.tag("XFA:MediaOption").debug("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", bounds.height + 10, t, view.getWidth(), view.getHeight(), view.getX(), view.getY());
                        } else if (dir == 'S') {
                            animator = ObjectAnimator.ofFloat(view, "y", new float[]{(float) (-10 - bounds.height), (float) t});
                            Logger.tag("XFA:MediaOption").debug("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", -10 - bounds.height, t, view.getWidth(), view.getHeight(), view.getX(), view.getY());
                        } else if (dir == 'W') {
                            animator = ObjectAnimator.ofFloat(view, "x", new float[]{(float) (bounds.width + 10), (float) l});
                        } else {
                            animator = ObjectAnimator.ofFloat(view, "x", new float[]{(float) (-10 - bounds.width), (float) l});
                        }
                    } else if (dir == 'N') {
                        // Exit animations give only an end value, so the view leaves from wherever
                        // it is to 10 pixels past the bounds, on the side opposite to where the
                        // same letter enters.
                        animator = ObjectAnimator.ofFloat(view, "y", new float[]{(float) (-10 - bounds.height)});
                    } else if (dir == 'S') {
                        animator = ObjectAnimator.ofFloat(view, "y", new float[]{(float) (bounds.height + 10)});
                    } else if (dir == 'W') {
                        animator = ObjectAnimator.ofFloat(view, "x", new float[]{(float) (-10 - bounds.width)});
                    } else {
                        animator = ObjectAnimator.ofFloat(view, "x", new float[]{(float) (bounds.width + 10)});
                    }
                    animatorSet.playTogether(animator);
                }
            } else {
                throw new java.lang.Exception("Unable to construct known Animation.");
            }
            return animatorSet;
        } catch (java.lang.Exception e) {
            // Callers receive the original checked exception without it being declared.
            throw sneakyThrow(e);
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
