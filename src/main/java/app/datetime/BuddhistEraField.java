/*
 * Models a field that holds a single value: every instant reads as 1, its text is always eraName
 * ("BE") for any value or locale, and setting or parsing returns the instant unchanged. Parsing
 * accepts only "BE" or "1". C returns Long.MAX_VALUE and D to G return Long.MIN_VALUE for any
 * instant.
 */
package app.datetime;

import java.util.Locale;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DurationFieldType;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.field.UnsupportedDurationField;

import field.FieldBase;
import time.DurationField;

public final class BuddhistEraField extends FieldBase {

    public BuddhistEraField() {
        super(DateTimeFieldType.b);
    }

    @Override
    public boolean z() {
        return false;
    }

    @Override
    public int c(long instant) {
        return 1;
    }

    @Override
    public String g(int value, Locale locale) {
        return eraName;
    }

    @Override
    public int n(Locale locale) {
        // Length of "BE", so 2 whatever the locale.
        return eraName.length();
    }

    @Override
    public long H(int value, long instant) {
        com.google.android.exoplayer2.ui.c_2.L0(this, value, 1, 1);
        // The instant comes back as given, because a single value leaves nothing to move.
        return instant;
    }

    @Override
    public long I(long instant, String text, Locale locale) {
        // Matching is case-sensitive, unlike the maps in LocaleTextSymbols: "BE" and "1" pass,
        // while "be" or "2" throw.
        if (eraName.equals(text) || "1".equals(text)) {
            return instant;
        }
        throw new IllegalFieldValueException(DateTimeFieldType.b, text);
    }

    @Override
    public int o() {
        return 1;
    }

    @Override
    public int s() {
        return 1;
    }

    @Override
    public long C(long instant) {
        return Long.MAX_VALUE;
    }

    @Override
    public long D(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long E(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long F(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public long G(long instant) {
        return Long.MIN_VALUE;
    }

    @Override
    public DurationField l() {
        return UnsupportedDurationField.o(DurationFieldType.b);
    }

    @Override
    public DurationField w() {
        return null;
    }

    public final String eraName = "BE";
}
