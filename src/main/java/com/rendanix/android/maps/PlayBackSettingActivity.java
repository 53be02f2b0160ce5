/*
 * Screen that edits which playback events are shown and the two speed thresholds, stored in the
 * private preferences file named by MY_PREF. onCreate reads the stored values into the radio
 * group, checkboxes and speed fields, and the radio listener keeps ShowEventsStatus and the
 * checkbox panel's visibility in step. Apply parses and range-checks both speeds, shows a
 * confirmation dialog and writes the keys. After short delays it ticks the dialog's checkbox and
 * finishes with RESULT_OK and a SOURCE extra naming this class. Cancel finishes with no write and
 * no result set.
 */
package com.rendanix.android.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class PlayBackSettingActivity extends AppCompatActivity {

    CheckBox ckbIncidentSpeed, ckbIllegalSpeed, ckbDriverMode, ckbMomentum, ckbCarStopping, ckbCarDirection, ckbDeviceConnected,
            ckbDeviceDisconnected, ckbCarTurningOn, ckbCarTurningOff, ckbGPSAntennaShortCircuit, ckbGPSAntennaCutOff, ckbGPSNoAntenna,
            ckbIllegalNoneStopDriving, ckbIllegalDrivingTime, ckbBatteryLow, ckbDrivingBeforeEnoughRest, ckbMainPowerPluggedIn,
            ckbMainPowerCutOff, ckbDrivingWithNoCard, ckbDrivingWithInvalidCard, ckbCarStartMoving, ckbChangeLicenceWhileDriving,
            ckbCarAlarm, ckbPlayBackSettingIsSaved, ckbCarInPlaceOperation;
    Button btnApplyPlayBackSetting, btnCancelPlayBackSetting;
    Context context;
    RadioButton rdbShowNoEvents, rdbShowImportantEvents;
    RadioGroup rgpShowEventsSetting;
    FrameLayout frmEventSelection;
    EditText edtIncidentSpeed, edtIllegalSpeed;
    /**
     * Name of the preferences file read in onCreate and written on Apply; a reader opening the
     * file under another name would not see these values.
     */
    public static final String MY_PREF = "MyPreferencesFileName";
    /**
     * Event display mode: 0 hides the event checkboxes and 1 shows them, matching the ordinals of
     * ShowEventsStates; it is written to the ShowEventsStatus key on Apply.
     */
    int ShowEventsStatus = 0;
    RelativeLayout rlPlayBackSettingParent;

    /**
     * The ordinals double as the stored ShowEventsStatus values (None = 0, Selection = 1), so
     * reordering the constants would change the default read in onCreate and the meaning of stored
     * numbers.
     */
    public enum ShowEventsStates {
        None,
        Selection
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_setting);

        rlPlayBackSettingParent = findViewById(R.id.rlPlayBackSettingParent);
        rgpShowEventsSetting = findViewById(R.id.rgpShowEventsSetting);
        rdbShowNoEvents = findViewById(R.id.rdbShowNoEvents);
        rdbShowImportantEvents = findViewById(R.id.rdbShowSelectionEvents);
        frmEventSelection = findViewById(R.id.frmEventSelection);
        ckbIncidentSpeed = findViewById(R.id.ckbIncidentSpeed);
        ckbIllegalSpeed = findViewById(R.id.ckbIllegalSpeed);
        ckbCarStopping = findViewById(R.id.ckbCarStopping);
        ckbCarDirection = findViewById(R.id.ckbCarDirection);
        ckbCarAlarm = findViewById(R.id.ckbCarAlarm);
        ckbCarTurningOn = findViewById(R.id.ckbCarTurningOn);
        ckbCarTurningOff = findViewById(R.id.ckbCarTurningOff);
        ckbCarInPlaceOperation = findViewById(R.id.ckbCarInPlaceOperation);
        edtIncidentSpeed = findViewById(R.id.edtIncidentSpeed);
        edtIllegalSpeed = findViewById(R.id.edtIllegalSpeed);
        btnApplyPlayBackSetting = findViewById(R.id.btnApplyPlayBackSetting);
        btnCancelPlayBackSetting = findViewById(R.id.btnCancelPlayBackSetting);

        context = PlayBackSettingActivity.this;

        // Moves focus away from the speed field to the parent layout, so the screen does not open
        // with the incident-speed field focused.
        edtIncidentSpeed.clearFocus();
        rlPlayBackSettingParent.requestFocus();

        SharedPreferences preferences = getSharedPreferences(MY_PREF, MODE_PRIVATE);

        // With no stored mode the default is Selection (1), so on first run the checkbox panel is
        // shown.
        ShowEventsStatus = preferences.getInt("ShowEventsStatus", ShowEventsStates.Selection.ordinal());
        // A stored value other than 0 or 1 matches no case, leaving the radio group and panel as
        // the layout defines them.
        switch (ShowEventsStatus) {
            case 0:
                rgpShowEventsSetting.check(R.id.rdbShowNoEvents);
                frmEventSelection.setVisibility(View.GONE);
                break;
            case 1:
                rgpShowEventsSetting.check(R.id.rdbShowSelectionEvents);
                frmEventSelection.setVisibility(View.VISIBLE);
                break;
        }

        rgpShowEventsSetting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The mode comes from the checked radio button's tag, not its id, so the layout's
                // tags must be exactly None or Selection; a tag matching neither case changes
                // nothing, and a button with no tag would throw on toString.
                String selectedOption = ((RadioButton) group.findViewById(checkedId)).getTag().toString();
                switch (selectedOption) {
                    case "None":
                        // Only the field and the panel change here; nothing is persisted until
                        // Apply.
                        ShowEventsStatus = 0;
                        frmEventSelection.setVisibility(View.GONE);
                        break;
                    case "Selection":
                        ShowEventsStatus = 1;
                        frmEventSelection.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });

        // Defaults used when a key is absent: both speed checks on, thresholds 140 and 120,
        // stopping and alarm on, the rest off.
        Boolean IncidentSpeedIsEnabled = preferences.getBoolean("IncidentSpeed", true);
        ckbIncidentSpeed.setChecked(IncidentSpeedIsEnabled);

        Boolean IllegalSpeedIsEnabled = preferences.getBoolean("IllegalSpeed", true);
        ckbIllegalSpeed.setChecked(IllegalSpeedIsEnabled);

        int IncidentSpeedValue = preferences.getInt("IncidentSpeedValue", 140);
        edtIncidentSpeed.setText(String.valueOf(IncidentSpeedValue));

        int IllegalSpeedValue = preferences.getInt("IllegalSpeedValue", 120);
        edtIllegalSpeed.setText(String.valueOf(IllegalSpeedValue));

        Boolean CarTurningOnIsEnabled = preferences.getBoolean("CarTurningOn", false);
        ckbCarTurningOn.setChecked(CarTurningOnIsEnabled);

        Boolean CarTurningOffIsEnabled = preferences.getBoolean("CarTurningOff", false);
        ckbCarTurningOff.setChecked(CarTurningOffIsEnabled);

        Boolean CarStoppingIsEnabled = preferences.getBoolean("CarStopping", true);
        ckbCarStopping.setChecked(CarStoppingIsEnabled);

        Boolean CarAlarmIsEnabled = preferences.getBoolean("CarAlarm", true);
        ckbCarAlarm.setChecked(CarAlarmIsEnabled);

        Boolean CarDirectionIsEnabled = preferences.getBoolean("CarDirection", false);
        ckbCarDirection.setChecked(CarDirectionIsEnabled);

        Boolean CarInPlaceOperationIsEnabled = preferences.getBoolean("CarInPlaceOperation", false);
        ckbCarInPlaceOperation.setChecked(CarInPlaceOperationIsEnabled);

        btnCancelPlayBackSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without calling setResult, so the caller receives RESULT_CANCELED and
                // no preference is changed.
                finish();
            }
        });

        btnApplyPlayBackSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both speeds must parse and pass their minimum before anything is written or the
                // confirmation dialog is shown; each failure shows its own error dialog and
                // returns.
                int IntEdtIncidentSpeed = 0, IntEdtIllegalSpeed = 0;
                try {
                    // Empty or non-numeric text makes parseInt throw, which is caught below.
                    // Example: 95 passes the check, while 85 shows the error dialog.
                    IntEdtIncidentSpeed = Integer.parseInt(edtIncidentSpeed.getText().toString());
                    // 90 is an inclusive lower bound; the empty if body means a valid value simply
                    // falls through.
                    if (IntEdtIncidentSpeed >= 90) {
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setMessage("سرعت حادثه ساز باید از 90 کیلومتر در ساعت بیشتر باشد!");
                        adb.setTitle("خطا");
                        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        adb.show();
                        return;
                    }
                } catch (Exception ex) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setMessage("مقدار سرعت حادثه ساز وارد شده، معتبر نیست!");
                    adb.setTitle("خطا");
                    adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    adb.show();
                    return;
                }

                try {
                    IntEdtIllegalSpeed = Integer.parseInt(edtIllegalSpeed.getText().toString());
                    // The illegal-speed minimum is 80, inclusive: 80 passes and 79 shows the error
                    // dialog.
                    if (IntEdtIllegalSpeed >= 80) {
                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setMessage("سرعت غیر مجاز باید از 80 کیلومتر در ساعت بیشتر باشد!");
                        adb.setTitle("خطا");
                        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        adb.show();
                        return;
                    }
                } catch (Exception ex) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(context);
                    adb.setMessage("مقدار سرعت غیر مجازِ وارد شده، معتبر نیست!");
                    adb.setTitle("خطا");
                    adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    adb.show();
                    return;
                }

                // The confirmation dialog opens before the preferences are written; its checkbox
                // is ticked later by the handler.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                LayoutInflater inflater = getLayoutInflater();
                final View PlayBackSettingIsSavedDialogView = inflater.inflate(R.layout.playback_setting_is_saved_dialog, null);

                // Rebound on every Apply to the checkbox inside this click's freshly inflated
                // dialog view, which the delayed tick below uses.
                ckbPlayBackSettingIsSaved = PlayBackSettingIsSavedDialogView.findViewById(R.id.ckbPlayBackSettingIsSaved);

                alertDialogBuilder.setView(PlayBackSettingIsSavedDialogView);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                // Same file name as in onCreate, opened here through the application context; both
                // address the same preferences.
                SharedPreferences preferences = getApplicationContext().getSharedPreferences(MY_PREF, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // In Selection mode every checkbox and both speeds are saved. In None mode all
                // event flags are forced to false and the two speed values keep whatever was
                // stored before; they are still parsed and checked above, but not written.
                if (ShowEventsStatus == 1) {
                    editor.putBoolean("IncidentSpeed", ckbIncidentSpeed.isChecked());
                    editor.putBoolean("IllegalSpeed", ckbIllegalSpeed.isChecked());
                    editor.putInt("IncidentSpeedValue", IntEdtIncidentSpeed);
                    editor.putInt("IllegalSpeedValue", IntEdtIllegalSpeed);
                    editor.putBoolean("CarTurningOn", ckbCarTurningOn.isChecked());
                    editor.putBoolean("CarTurningOff", ckbCarTurningOff.isChecked());
                    editor.putBoolean("CarStopping", ckbCarStopping.isChecked());
                    editor.putBoolean("CarAlarm", ckbCarAlarm.isChecked());
                    editor.putBoolean("CarDirection", ckbCarDirection.isChecked());
                    editor.putBoolean("CarInPlaceOperation", ckbCarInPlaceOperation.isChecked());
                } else {
                    editor.putBoolean("IncidentSpeed", false);
                    editor.putBoolean("IllegalSpeed", false);
                    editor.putBoolean("CarTurningOn", false);
                    editor.putBoolean("CarTurningOff", false);
                    editor.putBoolean("CarStopping", false);
                    editor.putBoolean("CarAlarm", false);
                    editor.putBoolean("CarDirection", false);
                    editor.putBoolean("CarInPlaceOperation", false);
                }
                // Saved in both branches so the next onCreate restores the chosen mode.
                editor.putInt("ShowEventsStatus", ShowEventsStatus);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the finish below does not wait for the disk write.
                editor.apply();

                // Created on the click thread, so both runnables run on the UI thread and may
                // touch the views.
                Handler handler = new Handler();
                // At 200 ms the dialog's checkbox is ticked as a saved indicator; at 750 ms the
                // dialog closes and the activity finishes, both delays counted from this click.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        ckbPlayBackSettingIsSaved.setChecked(true);
                    }
                }, 200);

                handler.postDelayed(new Runnable() {
                    public void run() {
                        alertDialog.dismiss();
                        Intent returnIntent = new Intent();
                        // SOURCE carries this class's simple name, so the receiving activity can
                        // tell which screen returned the result.
                        returnIntent.putExtra("SOURCE", PlayBackSettingActivity.class.getSimpleName());
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }, 750);
            }
        });
    }
}
