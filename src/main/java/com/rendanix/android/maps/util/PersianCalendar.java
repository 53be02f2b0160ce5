package com.rendanix.android.maps.util;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A GregorianCalendar that also reads and sets its date in the Persian (Solar Hijri) calendar,
 * through PersianCalendarUtils. It starts at the current date and time.
 */
public class PersianCalendar extends GregorianCalendar {

    /**
     * Julian day number of 1970-01-01, the epoch day 0.
     */
    private static final long EPOCH_JULIAN_DAY = 2440588;

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * An empty calendar at 1970-01-01 00:00 UTC for the day arithmetic: UTC has no daylight
     * saving, so every day is DAY_MILLIS long and a midnight is a whole number of days from the
     * epoch. It is Gregorian for all dates (no switch from the Julian calendar in 1582).
     */
    private static GregorianCalendar utcDay() {
        GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day.setGregorianChange(new Date(Long.MIN_VALUE));
        day.clear();
        return day;
    }

    private long persianDate() {
        GregorianCalendar day = utcDay();
        day.set(get(YEAR), get(MONTH), get(DAY_OF_MONTH));
        long epochDay = day.getTimeInMillis() / DAY_MILLIS;
        return PersianCalendarUtils.julianToPersian(EPOCH_JULIAN_DAY + epochDay);
    }

    public int getPersianYear() {
        return (int) (persianDate() >> 16);
    }

    /**
     * The Persian month, 1 to 12.
     */
    public int getPersianMonth() {
        return (int) ((persianDate() >> 8) & 0xFF) + 1;
    }

    public int getPersianDay() {
        return (int) (persianDate() & 0xFF);
    }

    public String getPersianShortDate() {
        return String.format("%04d/%02d/%02d", getPersianYear(), getPersianMonth(), getPersianDay());
    }

    /**
     * Moves to the given Persian day (month 1 to 12), keeping the time of day.
     */
    public void setPersianDate(int year, int month, int day) {
        GregorianCalendar date = utcDay();
        date.setTimeInMillis((PersianCalendarUtils.persianToJulian(year, month - 1, day) - EPOCH_JULIAN_DAY) * DAY_MILLIS);
        // Years before 1 AD count on as 0, -1, ... rather than as BC years.
        int gregorianYear = date.get(ERA) == BC ? 1 - date.get(YEAR) : date.get(YEAR);
        set(gregorianYear, date.get(MONTH), date.get(DAY_OF_MONTH));
    }
}
