package paths;

/**
 * Builds a file name or path from a prefix and two parts.
 */
public final class FileNames {
    private FileNames() {
    }

    /**
     * Appends to prefix itself, so the caller's builder is left holding the joined text.
     */
    public static String join(StringBuilder prefix, String part, String suffix) {
        return prefix.append(part).append(suffix).toString();
    }
}
