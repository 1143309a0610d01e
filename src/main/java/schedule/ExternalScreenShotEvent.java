package schedule;

/**
 * An image shared to the player, to be sent as its screenshot.
 */
public final class ExternalScreenShotEvent {
    /**
     * The path of the shared image, fixed at construction.
     */
    public final String path;

    public ExternalScreenShotEvent(String path) {
        this.path = path;
    }
}
