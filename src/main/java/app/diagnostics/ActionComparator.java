package app.diagnostics;

import java.util.Comparator;

import actions.LayoutAction;

/**
 * Orders actions so that the smallest touch area comes first and whole-screen actions come last;
 * a touch runs the first action that it hits.
 */
public final class ActionComparator implements Comparator<LayoutAction> {
    @Override
    public int compare(LayoutAction a, LayoutAction b) {
        return Long.compare(area(a), area(b));
    }

    private static long area(LayoutAction action) {
        // The product is taken as long so large sizes cannot overflow int. A 0 width or height
        // counts as whole-screen.
        long area = (long) action.bounds.width * action.bounds.height;
        return area == 0 ? Long.MAX_VALUE : area;
    }
}
