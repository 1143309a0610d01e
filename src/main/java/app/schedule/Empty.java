/*
 * Declares a type with no fields or methods of its own.
 */
package app.schedule;

public final class Empty {}
