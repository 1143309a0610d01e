package app.wifi;

/**
 * The result of a special display command.
 */
public final class PrefetchTask {
    public boolean connected;
    public int errorCode;
}
