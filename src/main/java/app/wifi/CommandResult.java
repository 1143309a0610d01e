package app.wifi;

/**
 * The result of a special display command.
 */
public final class CommandResult {
    /**
     * Both stay false and 0 unless the command sets them.
     */
    public boolean connected;
    public int errorCode;
}
