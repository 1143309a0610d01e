/*
 * Builds, per locale, the text tables used to print and parse eras, weekdays, months and AM/PM
 * markers from the JDK's DateFormatSymbols, and caches one instance per locale. The constructor
 * copies the symbol arrays into 1-based tables, fills case-insensitive name-to-number maps through
 * putNames, and records the longest names through maxLength. getInstance is the entry point, and
 * the static cache is the only shared state.
 */
package app.datetime;

import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTimeUtils;

/**
 * Access to the symbols used when converting text to a date time.
 */
public final class LocaleTextSymbols
{
    /**
     * Maps each Locale to its LocaleTextSymbols; getInstance fills it.
     */
    public static ConcurrentHashMap cache = new ConcurrentHashMap();

    /** Era fields. */
    public final String[] eras;

    /** Weekdays, beginning at index 1. */
    public final String[] weekdays;

    /** Short weekdays, beginning at index 1. */
    public final String[] shortWeekdays;

    /** Months, beginning at index 1. */
    public final String[] months;

    /** Short months, beginning at index 1. */
    public final String[] shortMonths;

    /** AM/PM fields. */
    public final String[] amPmStrings;

    /**
     * Keys compare case-insensitively, and each value is the era's slot in eras, so the first era
     * maps to 0 and the second to 1.
     */
    public final TreeMap<String, Integer> eraParser;

    public final TreeMap<String, Integer> weekdayParser;

    public final TreeMap<String, Integer> monthParser;

    public final int eraMaxLength;

    public final int weekdayMaxLength;

    public final int monthMaxLength;

    public final int amPmMaxLength;

    /**
     * Lookup symbols from java DateFormat class.
     * 
     * @param locale the locale
     */
    public LocaleTextSymbols(Locale locale)
    {
        super();
        DateFormatSymbols symbols = DateTimeUtils.getDateFormatSymbols(locale);

        this.eras = symbols.getEras();

        // java weekdays are 1=SUN .. 7=SAT
        String[] longWeekdays = symbols.getWeekdays();
        String[] weekdays = new String[8];
        for (int i = 1; i < 8; i++)
        {
            // Renumbers to 1=Monday: i=1 reads java index 2 (Monday), i=6 reads 7 (Saturday), and
            // i=7 wraps to java index 1 (Sunday); slot 0 stays null.
            weekdays[i] = longWeekdays[i < 7 ? i +1 : 1];
        }
        this.weekdays = weekdays;

        // java short weekdays are 1=SUN .. 7=SAT
        String[] shortWeekdays = symbols.getShortWeekdays();
        String[] swd = new String[8];
        for (int i = 1; i < 8; i++)
        {
            swd[i] = shortWeekdays[i < 7 ? i +1 : 1];
        }
        this.shortWeekdays = swd;

        // java months are 0=JAN .. 11=DEC
        String[] longMonths = symbols.getMonths();
        String[] months = new String[13];
        for (int i = 1; i < 13; i++)
        {
            // Only java indexes 0 to 11 are read, so January lands at 1 and December at 12; slot 0
            // stays null.
            months[i] = longMonths[i -1];
        }
        this.months = months;

        // java short months are 0=JAN .. 11=DEC
        String[] shortMonths = symbols.getShortMonths();
        String[] shm = new String[13];
        for (int i = 1; i < 13; i++)
        {
            shm[i] = shortMonths[i -1];
        }
        this.shortMonths = shm;

        this.amPmStrings = symbols.getAmPmStrings();

        Integer[] integers = new Integer[13];
        for (int i = 0; i < 13; i++)
        {
            integers[i] = i;
        }
        TreeMap parser = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        putNames(parser, eras, integers);
        // hack to support old data that has BCE/CE rather than BC/AD
        if ("en".equals(locale.getLanguage()))
        {
            // These are put after the locale's own eras, so they overwrite any era name equal to
            // BCE or CE ignoring case.
            parser.put("BCE", integers[0]);
            parser.put("CE", integers[1]);
        }
        eraParser = parser;

        parser = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        putNames(parser, weekdays, integers);
        putNames(parser, this.shortWeekdays, integers);
        for (int i = 1; i <= 7; i++)
        {
            // The digits 1 to 7 parse as themselves, matching the 1=Monday numbering above; months
            // do the same with 1 to 12.
            parser.put(String.valueOf(i).intern(), integers[i]);
        }
        weekdayParser = parser;

        parser = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        putNames(parser, months, integers);
        putNames(parser, this.shortMonths, integers);
        for (int i = 1; i <= 12; i++)
        {
            parser.put(String.valueOf(i).intern(), integers[i]);
        }
        monthParser = parser;

        this.eraMaxLength = maxLength(eras);
        this.weekdayMaxLength = maxLength(this.weekdays);
        maxLength(this.shortWeekdays);
        this.monthMaxLength = maxLength(this.months);
        maxLength(this.shortMonths);
        this.amPmMaxLength = maxLength(this.amPmStrings);
    }

    public static void putNames(TreeMap<String, Integer> parser, String[] names, Integer[] integers)
    {
        int len = names.length;
        // Walks from the end, so when two names are equal ignoring case the lower index is written
        // last and wins: equal names at 2 and 5 leave the key mapped to 2. Null slots, such as
        // slot 0 of the 1-based tables, are skipped.
        while (--len >= 0)
        {
            String name = names[len];
            if (name != null)
            {
                parser.put(name, integers[len]);
            }
        }
    }

    /**
     * Gets a cached set of names.
     * @param locale the locale, null for default
     * @return the instance
     */
    public static LocaleTextSymbols getInstance(Locale locale)
    {
        if (locale == null)
        {
            // A null locale uses the default locale's cache entry.
            locale = Locale.getDefault();
        }
        // Check, build, then putIfAbsent: two threads may each build an instance, but only the
        // first one stored is kept and returned to both, so each locale ends up with one shared
        // instance.
        LocaleTextSymbols names = (LocaleTextSymbols) cache.get(locale);
        if (names == null)
        {
            names = new LocaleTextSymbols(locale);
            Object old = cache.putIfAbsent(locale, names);
            if (old != null)
            {
                names = (LocaleTextSymbols) old;
            }
        }
        return names;
    }

    public static int maxLength(String[] array)
    {
        // Stays 0 for an empty or all-null array.
        int max = 0;
        int len = array.length;
        while (--len >= 0)
        {
            String str = array[len];
            if (str != null)
            {
                int strLen = str.length();
                if (strLen > max)
                {
                    max = strLen;
                }
            }
        }
        return max;
    }
}
