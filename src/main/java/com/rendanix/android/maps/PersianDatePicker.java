package com.rendanix.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.rendanix.android.maps.util.PersianCalendar;
import com.rendanix.android.maps.util.PersianCalendarUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a day of the Persian calendar with three wheels: year, month (1-12) and day. It starts at
 * today, and the day wheel ends at the chosen month's last day (31, 30, or 29 in Esfand of a common
 * year). Made from XML, as in persian_date_picker_dialog.
 */
public class PersianDatePicker extends LinearLayout {

    private static final int MIN_YEAR = 1300;
    private static final int MAX_YEAR = 1500;

    NumberPicker npYear, npMonth, npDay;

    public PersianDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.persian_date_picker, this, true);
        npYear = findViewById(R.id.npYear);
        npMonth = findViewById(R.id.npMonth);
        npDay = findViewById(R.id.npDay);

        PersianCalendar today = new PersianCalendar();
        npYear.setMinValue(MIN_YEAR);
        npYear.setMaxValue(MAX_YEAR);
        npYear.setWrapSelectorWheel(false);
        npYear.setValue(today.getPersianYear());
        npMonth.setMinValue(1);
        npMonth.setMaxValue(12);
        npMonth.setValue(today.getPersianMonth());
        npDay.setMinValue(1);
        npDay.setMaxValue(daysInMonth(npYear.getValue(), npMonth.getValue()));
        npDay.setValue(today.getPersianDay());

        // A new year or month can have fewer days; setMaxValue also lowers a day past the end.
        NumberPicker.OnValueChangeListener monthChanged = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                npDay.setMaxValue(daysInMonth(npYear.getValue(), npMonth.getValue()));
            }
        };
        npYear.setOnValueChangedListener(monthChanged);
        npMonth.setOnValueChangedListener(monthChanged);
    }

    /**
     * Days in a Persian month (1 to 12): the distance to the first day of the next month.
     */
    static int daysInMonth(int year, int month) {
        long first = PersianCalendarUtils.persianToJulian(year, month - 1, 1);
        long next = month == 12 ? PersianCalendarUtils.persianToJulian(year + 1, 0, 1)
                : PersianCalendarUtils.persianToJulian(year, month, 1);
        return (int) (next - first);
    }

    /**
     * The chosen day, at 00:00 local time.
     */
    public PersianCalendar getDisplayPersianDate() {
        PersianCalendar persianCalendar = new PersianCalendar();
        persianCalendar.setPersianDate(npYear.getValue(), npMonth.getValue(), npDay.getValue());
        persianCalendar.set(Calendar.HOUR_OF_DAY, 0);
        persianCalendar.set(Calendar.MINUTE, 0);
        persianCalendar.set(Calendar.SECOND, 0);
        persianCalendar.set(Calendar.MILLISECOND, 0);
        return persianCalendar;
    }

    /**
     * The chosen day as a Gregorian date, at 00:00 local time.
     */
    public Date getDisplayDate() {
        return getDisplayPersianDate().getTime();
    }
}
