package com.rendanix.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayBackSettingActivityTest {

    @Test
    public void appliedChoiceLandsInThePreferencesMapsActivityReads() {
        ActivityController<PlayBackSettingActivity> controller = Robolectric.buildActivity(PlayBackSettingActivity.class).setup();
        PlayBackSettingActivity activity = controller.get();
        ((CheckBox) activity.findViewById(R.id.ckbCarTurningOn)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.ckbCarAlarm)).setChecked(false);
        ((EditText) activity.findViewById(R.id.edtIncidentSpeed)).setText("150");
        ((EditText) activity.findViewById(R.id.edtIllegalSpeed)).setText("100");

        activity.findViewById(R.id.btnApplyPlayBackSetting).performClick();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);

        SharedPreferences preferences = activity.getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE);
        assertTrue(preferences.getBoolean("CarTurningOn", false));
        assertFalse(preferences.getBoolean("CarAlarm", true));
        assertEquals(150, preferences.getInt("IncidentSpeedValue", 0));
        assertEquals(100, preferences.getInt("IllegalSpeedValue", 0));
        assertEquals(1, preferences.getInt("ShowEventsStatus", -1));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("PlayBackSettingActivity", shadowOf(activity).getResultIntent().getStringExtra("SOURCE"));
    }

    @Test
    public void noEventsStoresEveryEventAsOff() {
        PlayBackSettingActivity activity = Robolectric.buildActivity(PlayBackSettingActivity.class).setup().get();
        activity.findViewById(R.id.rdbShowNoEvents).performClick();

        activity.findViewById(R.id.btnApplyPlayBackSetting).performClick();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);

        SharedPreferences preferences = activity.getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE);
        assertEquals(0, preferences.getInt("ShowEventsStatus", -1));
        assertFalse(preferences.getBoolean("IncidentSpeed", true));
        assertFalse(preferences.getBoolean("CarStopping", true));
    }

    @Test
    public void speedsUnderTheirMinimumOrNotNumbersAreRefused() {
        PlayBackSettingActivity activity = Robolectric.buildActivity(PlayBackSettingActivity.class).setup().get();
        EditText incident = activity.findViewById(R.id.edtIncidentSpeed);
        EditText illegal = activity.findViewById(R.id.edtIllegalSpeed);

        incident.setText("85");
        activity.findViewById(R.id.btnApplyPlayBackSetting).performClick();
        assertEquals("سرعت حادثه ساز باید از 90 کیلومتر در ساعت بیشتر باشد!", latestMessage());

        incident.setText("90");
        illegal.setText("79");
        activity.findViewById(R.id.btnApplyPlayBackSetting).performClick();
        assertEquals("سرعت غیر مجاز باید از 80 کیلومتر در ساعت بیشتر باشد!", latestMessage());

        illegal.setText("");
        activity.findViewById(R.id.btnApplyPlayBackSetting).performClick();
        assertEquals("مقدار سرعت غیر مجازِ وارد شده، معتبر نیست!", latestMessage());

        assertFalse(activity.isFinishing());
        assertFalse(activity.getSharedPreferences("MyPreferencesFileName", Context.MODE_PRIVATE).contains("IllegalSpeedValue"));
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
