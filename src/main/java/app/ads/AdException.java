/*
 * Checked exception; its no-argument form carries a fixed no-ads message.
 */
package app.ads;

public final class AdException extends Exception {

	public AdException() {
		super("No ads available for Adspace Exchange");
	}

	public AdException(String message) {
		super(message);
	}
}
