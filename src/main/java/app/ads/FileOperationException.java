/*
 * Checked exception whose only constructor sets a fixed unavailability message.
 */
package app.ads;

public final class FileOperationException extends Exception {
    public FileOperationException() {
        super("XMDS unavailable");
    }
}
