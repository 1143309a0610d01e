package app.diagnostics;

import java.util.Comparator;

/**
 * Orders regions by z-index, lowest first.
 */
public final class RegionComparator implements Comparator<Region> {
    @Override
    public int compare(Region a, Region b) {
        // Integer.compare avoids the overflow that subtracting two z-indexes can give.
        return Integer.compare(a.zIndex, b.zIndex);
    }
}
