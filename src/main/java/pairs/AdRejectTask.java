package pairs;

/**
 * The type that IndexedName implements. It has no members.
 */
public interface AdRejectTask {
}
