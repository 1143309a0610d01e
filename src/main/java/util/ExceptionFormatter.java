package util;

/**
 * String helpers for log messages.
 */
public final class ExceptionFormatter {
    private ExceptionFormatter() {
    }

    /** Appends the exception's message to the prefix. */
    public static String format(Throwable e, StringBuilder prefix) {
        // Changes prefix; a null message appends the text "null".
        return prefix.append(e.getMessage()).toString();
    }

    /**
     * Appends each part in order with no separator, changing builder.
     */
    public static String join(StringBuilder builder, Object... parts) {
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
