/*
 * Settings screen for the alert radius, the update interval and the map-filter flag, all stored in
 * PokemonHelper's shared preferences. setup copies the stored values into the controls. The two
 * seek bars are linked: the interval is pushed up to a minimum that radiusToTime derives from the
 * radius, both when the radius changes and when an interval drag ends. Values are saved when a
 * drag ends and again in onDestroy, which also restarts sensing with the chosen interval.
 */
package com.rennevex.pokealarm;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingsActivity extends AppCompatActivity {

    private SeekBar mRadiusSeekBar;
    private SeekBar mUpdateSeekBar;
    private CheckBox mFilterMapCbx;

    private TextView mRadiusText;
    private TextView mUpdateText;
    private TextView mUpdateLabelText;

    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mSharedPreferences = PokemonHelper.getSharedPreferences(this);

        mRadiusSeekBar = findViewById(R.id.radiusBar);
        if (mRadiusSeekBar != null) {
            mRadiusSeekBar.setOnSeekBarChangeListener(mRadiusChangeListener);
        }

        mUpdateSeekBar = findViewById(R.id.updateIntervalSeek);
        if (mUpdateSeekBar != null) {
            mUpdateSeekBar.setOnSeekBarChangeListener(mUpdateChangeListener);
        }

        mRadiusText = findViewById(R.id.alarmRadiusText);
        mUpdateText = findViewById(R.id.updateIntervalText);
        mUpdateLabelText = findViewById(R.id.updateIntervalLable);

        mFilterMapCbx = findViewById(R.id.filterOnMapCheckbox);
        if (mFilterMapCbx != null) {
            mFilterMapCbx.setOnCheckedChangeListener(mOncheckChange);
        }

        // Listeners are attached before setup, so setup's setProgress calls run them when a value
        // changes. Setting the radius can raise the interval bar, and then setup overwrites it
        // with the stored interval.
        setup();
    }

    private void setup() {
        int radius = mSharedPreferences.getInt(Constants.PREF_ALERT_RADIUS, Constants.ALERT_RADIUS);
        // The max must be set before the progress, because setProgress clamps to the current max,
        // which is 100 by default.
        mRadiusSeekBar.setMax(450);
        mRadiusSeekBar.setProgress(radius);
        updateRadiusText(radius);

        int updateInterval = mSharedPreferences.getInt(Constants.PREF_UPDATE_INTERVAL, Constants.UPDATE_INTERVAL);
        // Milliseconds, so the bar tops out at 10 minutes.
        mUpdateSeekBar.setMax(600000);
        mUpdateSeekBar.setProgress(updateInterval);
        updateIntervalText(updateInterval);

        // Filtering is on when the preference has never been saved.
        boolean filterOnMap = mSharedPreferences.getBoolean(Constants.PREF_FILTER_ON_MAP, true);
        mFilterMapCbx.setChecked(filterOnMap);
    }

    private void updateRadiusText(int radius) {
        mRadiusText.setText("" + radius);
    }

    /**
     * Values above 60 s are shown in whole minutes, truncated: 90000 ms gives 90 s, shown as "1"
     * with the label switched to "min". Exactly 60000 ms stays as "60" with "sec".
     */
    private void updateIntervalText(int updateInterval) {
        int seconds = updateInterval / 1000;
        if (seconds > 60) {
            mUpdateText.setText("" + (seconds / 60));
            mUpdateLabelText.setText(mUpdateLabelText.getText().toString().replace("sec", "min"));
        }
        else {
            mUpdateText.setText("" + seconds);
            mUpdateLabelText.setText(mUpdateLabelText.getText().toString().replace("min", "sec"));
        }
    }

    private CompoundButton.OnCheckedChangeListener mOncheckChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            mSharedPreferences.edit().putBoolean(Constants.PREF_FILTER_ON_MAP, isChecked).apply();
        }
    };

    /**
     * Minimum interval in milliseconds for each radius band; radius 250 gives 20000, and anything
     * above 400 (up to the bar's 450) gives 3 minutes.
     */
    private int radiusToTime(int radius) {
        if (radius <= 100)
            return 5000;
        if (radius <= 200)
            return 10000;
        if (radius <= 300)
            return 20000;
        if (radius <= 400)
            return 50000;

        return 180000;
    }

    private SeekBar.OnSeekBarChangeListener mRadiusChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only raises the interval, never lowers it: radius 350 with the interval at 10000
            // sets it to 50000.
            int updateInterval = Math.max(mUpdateSeekBar.getProgress(), radiusToTime(progress));
            mUpdateSeekBar.setProgress(updateInterval);

            updateRadiusText(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The radius is saved only when the drag ends, not on every progress change.
            mSharedPreferences.edit().putInt(Constants.PREF_ALERT_RADIUS, seekBar.getProgress()).apply();
        }
    };

    private SeekBar.OnSeekBarChangeListener mUpdateChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateIntervalText(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The minimum is enforced on release, so a lower value can show while dragging.
            int updateInterval = Math.max(seekBar.getProgress(), radiusToTime(mRadiusSeekBar.getProgress()));
            seekBar.setProgress(updateInterval);
            mSharedPreferences.edit().putInt(Constants.PREF_UPDATE_INTERVAL, seekBar.getProgress()).apply();
        }
    };

    @Override
    protected void onDestroy() {
        // Saves the current positions whether or not they were dragged. Sensing restarts with that
        // interval, and the notification preference is treated as on when unset.
        mSharedPreferences.edit().putInt(Constants.PREF_ALERT_RADIUS, mRadiusSeekBar.getProgress()).apply();
        mSharedPreferences.edit().putInt(Constants.PREF_UPDATE_INTERVAL, mUpdateSeekBar.getProgress()).apply();
        if (mSharedPreferences.getBoolean(Constants.PREF_NOTIFICATION_ENABLED, true)) {
            PokemonLocator.getInstance(this).startPokemonLocator(mUpdateSeekBar.getProgress());
        }
        else {
            LocationTracker.getInstance(this).startSensing(mUpdateSeekBar.getProgress());
        }

        super.onDestroy();
    }
}
