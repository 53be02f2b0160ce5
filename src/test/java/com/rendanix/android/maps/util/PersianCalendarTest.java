package com.rendanix.android.maps.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class PersianCalendarTest {

    private static PersianCalendar at(int year, int month, int day) {
        PersianCalendar calendar = new PersianCalendar();
        calendar.set(year, month - 1, day, 12, 0);
        return calendar;
    }

    @Test
    public void givesThePersianDateOfKnownDays() {
        assertEquals("1403/01/01", at(2024, 3, 20).getPersianShortDate());
        assertEquals("1402/12/29", at(2024, 3, 19).getPersianShortDate());
        assertEquals("1348/10/11", at(1970, 1, 1).getPersianShortDate());
        assertEquals("1400/07/01", at(2021, 9, 23).getPersianShortDate());
        assertEquals(11, at(2000, 1, 1).getPersianDay());
    }

    @Test
    public void aPersianDaySetsTheGregorianDate() {
        PersianCalendar calendar = at(2000, 1, 1);
        calendar.setPersianDate(1403, 1, 1);
        assertEquals(2024, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
        assertEquals(20, calendar.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, calendar.get(Calendar.HOUR_OF_DAY));
    }
}
