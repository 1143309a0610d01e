package f1;

import java.util.Comparator;

import app.diagnostics.Region;

/**
 * Orders regions by z-index, lowest first. The kind is the build's comparator number.
 */
public final class RegionComparator implements Comparator<Region> {
    public final int kind;

    public RegionComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Region a, Region b) {
        return Integer.compare(a.zIndex, b.zIndex);
    }
}
