/*
 * A mutable rectangle held as top, left, width and height, with a copy constructor, a text form
 * such as "20x10(5,7)" and a point hit test.
 */
package app.diagnostics;

public final class Bounds {
    public int top;
    public int left;
    public int width;
    public int height;

    public Bounds(Bounds r) {
        this.top = r.top;
        this.left = r.left;
        this.width = r.width;
        this.height = r.height;
    }

    public Bounds(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public final String describe() {
        return "" + width + "x" + height
                + "(" + top + "," + left + ")";
    }

    public final int getHeight() { return height; }

    /**
     * Every edge counts as inside: with left 10 and width 20, x of 10 and 30 pass, while 9.5 and
     * 30.5 fail; y works the same way against top and height.
     */
    public final boolean contains(final float x, final float y) {
        return !(x < left || x > left + width
                || y < top || y > top+ height);
    }

    public final int getWidth() {
        return width;
    }
}
