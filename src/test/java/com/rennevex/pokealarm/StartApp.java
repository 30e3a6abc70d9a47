/*
 * Runs the app once under Robolectric as a phone would and prints what the screen shows. It starts
 * a local sign-up site and points the app at it and at a world file through system properties, all
 * set before the activity is built. It then launches the launcher activity and feeds it one GPS
 * fix. Next it pumps the main looper until a scan has happened and settled, or for at most 60 s.
 * Last, it prints the account, the notifications switch, the text map, any showing dialog and
 * every posted notification.
 */
package com.rennevex.pokealarm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import signup.SignUpSite;

/**
 * The start: plays the phone's part and prints what the screen shows. Not part of the test run;
 * started by the README's command with -Dworld=FILE -Dlat=.. -Dlon=.. -Dupdate=URL.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // A local sign-up site; its URL reaches the app through the pokealarm.ptc.url property,
        // and it runs until site.stop() at the end.
        SignUpSite site = SignUpSite.start();
        System.setProperty("pokealarm.ptc.url", site.url());
        // The default path is the same one World falls back on when this property is unset.
        System.setProperty("pokegoapi.world", System.getProperty("world", "stubs/world.json"));
        // Only when an update URL is given does the wait loop below also wait for a dialog.
        if (System.getProperty("update") != null) System.setProperty("pokealarm.update.url", System.getProperty("update"));
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, because GoogleMap.setMyLocationEnabled throws SecurityException
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume.
        PokeMap map = Robolectric.buildActivity(PokeMap.class, launcher).setup().get();

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(System.getProperty("lat", "52.3731")));
        location.setLongitude(Double.parseDouble(System.getProperty("lon", "4.8926")));
        // Both clocks are set so the fix carries the current wall time and elapsed realtime rather
        // than zero.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the listeners registered for GPS; the fused provider
        // registers its listener on the main looper, so the fix arrives on a later idle below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);

        // Example: a scan first seen at 3.0 s counts as settled after 4.0 s. With no update URL
        // the loop stops there. With one, it stops at the first dialog or after 8.0 s. With no
        // scan it runs the full 60 s.
        long end = System.currentTimeMillis() + 60000;
        long scanned = 0;
        while (System.currentTimeMillis() < end) {
            // Runs everything posted to the main looper, such as the getMapAsync callback and
            // location deliveries; none of it runs without this call.
            shadowOf(Looper.getMainLooper()).idle();
            // The time of the first non-zero lastPokemonUpdate is taken only once and starts the
            // settle clock.
            if (scanned == 0 && map.lastPokemonUpdate > 0) scanned = System.currentTimeMillis();
            boolean settled = scanned > 0 && System.currentTimeMillis() - scanned > 1000;
            if (settled && (System.getProperty("update") == null || ShadowDialog.getLatestDialog() != null
                    || System.currentTimeMillis() - scanned > 5000)) break;
            // The sleep lets work on other threads go on between idles.
            Thread.sleep(50);
        }

        System.out.println("== PokeMap ==" + (scanned == 0 ? " (no scan within 60 s)" : ""));
        System.out.println("account: " + PokemonHelper.getSharedPreferences(app).getString(Constants.PREF_USERNAME, "(none)"));
        System.out.println("notifications switch: " + (((Switch) map.findViewById(R.id.notificationsSwitch)).isChecked() ? "on" : "off"));
        System.out.println("map:");
        // The map view's text is the GoogleMap's lines joined by newlines; splitting again lets
        // each line be indented.
        for (String line : ((TextView) map.findViewById(R.id.map)).getText().toString().split("\n")) {
            System.out.println("  " + line);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            // The title comes from the appcompat alert layout; newlines in the message become " /
            // " so the dialog stays on one output line.
            System.out.println("dialog: " + ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText()
                    + " | " + ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().replace("\n", " / "));
        } else {
            System.out.println("dialog: (none)");
        }
        System.out.println("notifications:");
        // Every notification posted during this run, printed as title and text.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        site.stop();
    }
}
