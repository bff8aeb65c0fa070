/*
 * Edits default visibility preferences: who content is open to, whether a range filter applies,
 * and the filter's distance and type. Each control writes its preference as soon as it changes.
 * The open-to spinner can force the range filter off, and the checkbox listener then disables the
 * distance bar and the type spinner. Listeners are attached first, and then the stored values are
 * loaded into the controls.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.util.PreferenceUtils;

public class SettingPrivacyActivity extends TransitionActivity {

    /**
     * Spinner positions map to these characters by index, so position 1 stores "F"; the spinner
     * entries must keep this order and count.
     */
    private static final String strVisibleTo = "PFS";

    private static final String strVisibleType = "NF";

    private Spinner spOpenTo;

    private CheckBox enableRangeFilter;

    private SeekBar sbDistance;

    private Spinner spVisibleType;

    private TextView distanceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting_privacy);
        this.setBackButtonListener();

        this.distanceText = (TextView) this.findViewById(R.id.distanceText);
        this.spOpenTo = (Spinner) this.findViewById(R.id.spOpenTo);
        this.enableRangeFilter = (CheckBox) this.findViewById(R.id.enableRangeFilter);
        this.sbDistance = (SeekBar) this.findViewById(R.id.sbDistance);
        this.spVisibleType = (Spinner) this.findViewById(R.id.rangeType);

        // The distance range is 0 to 50 km.
        sbDistance.setMax(50);

        spOpenTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                case 0:
                case 1:
                    enableRangeFilter.setEnabled(true);
                    break;
                // The last option unchecks the range filter before disabling it; the checkbox
                // listener then disables the distance and type controls and stores false.
                case 2:
                    enableRangeFilter.setChecked(false);
                    enableRangeFilter.setEnabled(false);
                    break;
                }
                PreferenceUtils.setString("defaultVisibleTo",
                        String.valueOf(strVisibleTo.charAt(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        enableRangeFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sbDistance.setEnabled(isChecked);
                spVisibleType.setEnabled(isChecked);
                PreferenceUtils.setBoolean("enableRangeFilter", isChecked);
            }
        });
        spVisibleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PreferenceUtils.setString("defaultVisibleType",
                        String.valueOf(strVisibleType.charAt(position)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                distanceText.setText(progress + "km");
                // The stored distance is in metres: progress 7 is shown as 7km and saved as 7000.
                PreferenceUtils.setInteger("defaultVisibleDistance",
                        progress * 1000);
            }
        });

        boolean rangeFilterChecked = PreferenceUtils.getBoolean(
                "enableRangeFilter", false);
        // setChecked calls the listener only when the state changes, so the enabled state of the
        // distance bar and type spinner is also set here from the preference.
        this.spVisibleType.setEnabled(rangeFilterChecked);
        this.sbDistance.setEnabled(rangeFilterChecked);
        // indexOf turns the saved character back into a position; with nothing stored, "P" selects
        // the first entry.
        this.spOpenTo.setSelection(strVisibleTo.indexOf(PreferenceUtils.getString(
                "defaultVisibleTo", "P")));
        this.enableRangeFilter.setChecked(rangeFilterChecked);
        this.spVisibleType.setSelection(strVisibleType.indexOf(PreferenceUtils.getString(
                "defaultVisibleType", "N")));
        // Defaults to 25000 metres, which puts the bar at 25; setProgress updates the label
        // through the listener when it changes the value.
        this.sbDistance.setProgress(PreferenceUtils.getInteger(
                "defaultVisibleDistance", 25000) / 1000);
    }
}
