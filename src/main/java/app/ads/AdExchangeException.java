/*
 * Checked exception with no message or state of its own.
 */
package app.ads;

public final class AdExchangeException extends Exception {
}
