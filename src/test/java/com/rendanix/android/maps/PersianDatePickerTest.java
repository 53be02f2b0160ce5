package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PersianDatePickerTest {

    @Test
    public void theChosenPersianDayGivesItsGregorianDate() {
        Activity activity = Robolectric.buildActivity(PlayBackSettingActivity.class).setup().get();
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.persian_date_picker_dialog, null);
        PersianDatePicker picker = dialogView.findViewById(R.id.pdp);

        turn(picker.findViewById(R.id.npYear), 1403);
        turn(picker.findViewById(R.id.npMonth), 1);
        turn(picker.findViewById(R.id.npDay), 1);

        assertEquals("2024-03-20", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(picker.getDisplayDate()));
        assertEquals("1403/01/01", picker.getDisplayPersianDate().getPersianShortDate());
    }

    /**
     * Sets a wheel as a user's scroll would: the new value, then the wheel's change listener.
     */
    private static void turn(NumberPicker numberPicker, int value) {
        int oldValue = numberPicker.getValue();
        numberPicker.setValue(value);
        NumberPicker.OnValueChangeListener listener = shadowOf(numberPicker).getOnValueChangeListener();
        if (listener != null) {
            listener.onValueChange(numberPicker, oldValue, value);
        }
    }
}
