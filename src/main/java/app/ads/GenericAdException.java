/*
 * Checked exception declaring no members beyond what Exception provides.
 */
package app.ads;

public final class GenericAdException extends Exception {
}
