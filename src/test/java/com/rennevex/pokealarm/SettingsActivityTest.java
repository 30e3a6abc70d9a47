/*
 * Checks the settings screen under Robolectric. It seeds stored preferences, opens the activity
 * and reads back its labels, then drives the two seek bars and the checkbox. After the activity is
 * closed, it checks the stored values and the GPS request interval. The steps build on each other,
 * because each seek bar move changes what the next assertions see.
 */
package com.rennevex.pokealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsActivityTest extends AppTestBase {

    /**
     * Finds the view by id and returns its shown text; a view that is not a TextView throws
     * ClassCastException.
     */
    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedValuesRaisesClampsAndSavesOnClose() {
        // commit() writes synchronously, so the values are stored before setup() creates the
        // activity and reads them.
        prefs().edit().putInt("alert_radius", 250).putInt("update_interval", 90000).putBoolean("filter_on_map", false).commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertEquals("250", text(activity, R.id.alarmRadiusText));
        // The stored 90000 ms is 1.5 minutes; the test expects whole minutes, so "1" with the unit
        // "min".
        assertEquals("1", text(activity, R.id.updateIntervalText));
        assertEquals("min", text(activity, R.id.updateIntervalLable));
        assertFalse(((CheckBox) activity.findViewById(R.id.filterOnMapCheckbox)).isChecked());

        SeekBar radius = activity.findViewById(R.id.radiusBar);
        SeekBar interval = activity.findViewById(R.id.updateIntervalSeek);
        // Raising only the radius is expected to raise the interval as well, from 90000 to 180000
        // ms, which shows as 3 min.
        radius.setProgress(450);
        assertEquals(180000, interval.getProgress());
        assertEquals("3", text(activity, R.id.updateIntervalText));

        radius.setProgress(100);
        // Under a minute the screen is expected to switch to seconds: 2000 ms shows as "2" with
        // "sec".
        interval.setProgress(2000);
        assertEquals("2", text(activity, R.id.updateIntervalText));
        assertEquals("sec", text(activity, R.id.updateIntervalLable));
        // setProgress does not end a drag, so the test calls onStopTrackingTouch itself; only then
        // is 2000 expected to be raised to 5000 and stored.
        shadowOf(interval).getOnSeekBarChangeListener().onStopTrackingTouch(interval);
        assertEquals(5000, interval.getProgress());
        assertEquals(5000, prefs().getInt("update_interval", 0));

        radius.setProgress(300);
        ((CheckBox) activity.findViewById(R.id.filterOnMapCheckbox)).performClick();
        // Moving the radius to 300 is expected to set the interval to 20000 ms; closing must then
        // store all three values and leave a GPS request at that interval.
        controller.pause().stop().destroy();
        assertEquals(300, prefs().getInt("alert_radius", 0));
        assertEquals(20000, prefs().getInt("update_interval", 0));
        assertEquals(true, prefs().getBoolean("filter_on_map", false));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // get(0) takes the first GPS request held by the shadow LocationManager.
        assertEquals(20000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }
}
