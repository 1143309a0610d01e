/*
 * Exposes the year of era on top of wrappedField's year. Reads turn a negative underlying year
 * into its magnitude, and writes negate the given value again when the instant's current year is
 * negative, so the sign of the year is kept. Adding, differences and the long-valued queries are
 * handed straight to wrappedField.
 */
package app.datetime;

import org.joda.time.DateTimeFieldType;
import org.joda.time.chrono.GregorianChronology;

import field.DelegatingField;
import time.DurationField;

public final class GregorianYearOfEraField extends DelegatingField {

    /**
     * Shared instance; the constructor is public too, so further instances can still be made.
     */
    public static final GregorianYearOfEraField instance = new GregorianYearOfEraField();

    public GregorianYearOfEraField() {
        super(GregorianChronology.i0.F, DateTimeFieldType.c);
    }

    /**
     * Get the year of era component of the specified time instant.
     *
     * @param instant  the instant to query in UTC millis
     * @return the year from 0 to Integer.MAX_VALUE
     */
    @Override
    public int c(long instant) {
        int year = this.wrappedField.c(instant);
        // Example: a wrapped year of -5 reads as 5, and 12 stays 12.
        return (year < 0 ? -year : year);
    }

    @Override
    public long H(int value, long instant) {
        com.google.android.exoplayer2.ui.c_2.L0(this, value, 0, o());
        // keep the sign of the underlying year
        if (wrappedField.c(instant) < 0) {
            // Example: for an instant in year -10 and a value of 3, super.H receives -3, so the
            // instant stays on the negative side.
            value = -value;
        }
        return super.H(value, instant);
    }

    @Override
    public int o() {
        return wrappedField.o();
    }

    @Override
    public long B(long instant) {
        return wrappedField.B(instant);
    }

    @Override
    public long C(long instant) {
        return wrappedField.C(instant);
    }

    @Override
    public long D(long instant) {
        return wrappedField.D(instant);
    }

    @Override
    public long a(int years, long instant) {
        return wrappedField.a(years, instant);
    }

    @Override
    public long b(long instant, long durationToAdd) {
        return wrappedField.b(instant, durationToAdd);
    }

    @Override
    public DurationField w() {
        return GregorianChronology.i0.m;
    }

    @Override
    public int s() {
        return 0;
    }

    @Override
    public int j(long minuendInstant, long subtrahendInstant)
    {
        return wrappedField.j(minuendInstant, subtrahendInstant);
    }

    @Override
    public long k(long minuendInstant, long subtrahendInstant)
    {
        return wrappedField.k(minuendInstant, subtrahendInstant);
    }
    
}
