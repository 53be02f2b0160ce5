package com.rendanix.android.maps.util;

import java.time.LocalDate;
import java.util.GregorianCalendar;

/**
 * A GregorianCalendar that also reads and sets its date in the Persian (Solar Hijri) calendar,
 * through PersianCalendarUtils. It starts at the current date and time.
 */
public class PersianCalendar extends GregorianCalendar {

    /**
     * Julian day number of 1970-01-01, the epoch day 0.
     */
    private static final long EPOCH_JULIAN_DAY = 2440588;

    private long persianDate() {
        LocalDate date = LocalDate.of(get(YEAR), get(MONTH) + 1, get(DAY_OF_MONTH));
        return PersianCalendarUtils.julianToPersian(EPOCH_JULIAN_DAY + date.toEpochDay());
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
        LocalDate date = LocalDate.ofEpochDay(PersianCalendarUtils.persianToJulian(year, month - 1, day) - EPOCH_JULIAN_DAY);
        set(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
    }
}
