/*
 * Holds a LocalDateTime in a non-final field that callers may replace.
 */
package app.schedule;

import org.joda.time.LocalDateTime;

public final class DateHolder {
  public LocalDateTime date;

  public DateHolder(LocalDateTime date) {
    this.date = date;
  }
}
