package pairs;

/**
 * Immutable pair of a name and an integer index, typed as an AdRejectTask.
 */
public final class IndexedName implements AdRejectTask {
    public final String name;
    public final int index;

    public IndexedName(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
