/*
 * Tests the map screen, launched through the app's launcher intent. The map view is a TextView
 * listing camera, circle and marker lines, so assertions read its text. The tests cover the
 * notifications switch and navigation buttons, the camera and alert circle after fixes, markers
 * built from scans and the filter, keeping markers when a scan comes back empty, and the update
 * dialog driven by the served version code.
 */
package com.rennevex.pokealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PokeMapTest extends AppTestBase {

    private PokeMap launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the launcher entry is not PokeMap, before the activity is built from that
        // intent.
        assertEquals(PokeMap.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(PokeMap.class, launcher).setup().get();
    }

    private static String mapText(PokeMap map) {
        return ((TextView) map.findViewById(R.id.map)).getText().toString();
    }

    @Test
    public void launchShowsMapSwitchBannerAndButtons() {
        // Saved before launch so the switch starts unchecked.
        prefs().edit().putBoolean("notification_enabled", false).commit();
        PokeMap map = launch();
        assertFalse(((Switch) map.findViewById(R.id.notificationsSwitch)).isChecked());
        assertTrue(mapText(map).contains("my location: on"));
        assertTrue(map.findViewById(R.id.adView) instanceof AdView);

        // The button handlers are called directly with a null view, and each start is recorded by
        // the shadow for the next assertion.
        map.toSettingsActivity(null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        map.toFilterActivity(null);
        assertEquals(FilterActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fixMovesCameraAndDrawsOneAlertCircle() throws Exception {
        world("[]");
        // The radius is stored before launch and appears as the circle radius: 150 gives "radius
        // 150.0 m".
        prefs().edit().putInt("alert_radius", 150).commit();
        PokeMap map = launch();
        assertTrue(((Switch) map.findViewById(R.id.notificationsSwitch)).isChecked());
        fix(52.1, 5.1);
        // After two fixes, the camera and the single remaining circle are both at the second fix.
        // So a new fix must move or replace the circle, not add another one.
        fix(52.2, 5.2);
        String text = mapText(map);
        assertTrue(text, text.contains("camera: 52.2,5.2 zoom 15.0"));
        assertTrue(text, text.contains("circle: centre 52.2,5.2 radius 150.0 m"));
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every "circle:" occurrence.
        assertEquals(text, 1, text.split("circle:", -1).length - 1);
    }

    @Test
    public void switchSavesPreferenceAndStartsService() {
        PokeMap map = launch();
        Switch toggle = (Switch) map.findViewById(R.id.notificationsSwitch);
        // Clears services started during launch so the next started service is the one the toggle
        // starts.
        shadowOf(app).clearStartedServices();
        // Each toggle saves the new state and starts the service, which then enables or disables
        // alerts from that preference.
        toggle.performClick();
        assertFalse(prefs().getBoolean("notification_enabled", true));
        assertEquals(PokeAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        toggle.performClick();
        assertTrue(prefs().getBoolean("notification_enabled", false));
        assertEquals(PokeAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void fixBringsMarkersForUnfilteredLocatedPokemon() throws Exception {
        // pikachu 10 m, pidgey 20 m, rattata 30 m with unknown time, eevee only nearby (140 m)
        world("[{\"pokemonId\":25,\"latitude\":52.37319,\"longitude\":4.8926,\"secondsLeft\":900},"
                + "{\"pokemonId\":16,\"latitude\":52.3731,\"longitude\":4.892895,\"secondsLeft\":300},"
                + "{\"pokemonId\":19,\"latitude\":52.37337,\"longitude\":4.8926},"
                + "{\"pokemonId\":133,\"latitude\":52.374,\"longitude\":4.894075,\"secondsLeft\":900}]");
        // Pidgey is filtered before launch so the first scan hides it.
        PokemonFilter.getInstance(app).filterPokemon(16);
        PokeMap map = launch();
        fix(52.3731, 4.8926);
        // Scans run off the main thread, so the test waits until the rattata marker appears.
        assertTrue(await(() -> mapText(map).contains("Rattata")));
        String text = mapText(map);
        // Pikachu's 900 s shows as minutes left. The pattern accepts 14 or 15 because time passes
        // before the marker is built.
        assertTrue(text, text.matches("(?s).*marker: Pikachu - 1[45] min at 52.37319,4.8926.*"));
        // An unknown expiry shows "?" instead of minutes.
        assertTrue(text, text.contains("marker: Rattata - ? at"));
        assertFalse(text, text.contains("Pidgey"));
        // Eevee is only nearby and has no position, so it never gets a marker.
        assertFalse(text, text.contains("Eevee"));

        // With filter_on_map off, a new scan draws the filtered pidgey too, giving three markers
        // while eevee stays excluded.
        prefs().edit().putBoolean("filter_on_map", false).commit();
        fix(52.3731, 4.8926);
        assertTrue(text, await(() -> mapText(map).contains("Pidgey - ")));
        assertEquals(3, mapText(map).split("marker:", -1).length - 1);
    }

    @Test
    public void emptyScanKeepsTheLastMarkers() throws Exception {
        world("[{\"pokemonId\":25,\"latitude\":52.37319,\"longitude\":4.8926,\"secondsLeft\":900}]");
        PokeMap map = launch();
        fix(52.3731, 4.8926);
        assertTrue(await(() -> mapText(map).contains("Pikachu")));
        long drawn = map.lastPokemonUpdate;
        // A fix far from every spawn gives an empty scan.
        fix(10, 10);
        // A rising lastPokemonUpdate shows the empty batch reached the map.
        assertTrue(await(() -> map.lastPokemonUpdate > drawn));
        // One more idle so that work posted alongside the update has run before the text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mapText(map).contains("camera: 10.0,10.0"));
        // The empty batch moved the camera but left pikachu's marker in place.
        assertTrue(mapText(map).contains("marker: Pikachu"));
    }

    @Test
    public void higherVersionCodeShowsUpdateDialogAndYesOpensUrl() throws Exception {
        PAGES.put("/update", new String[] {"200",
                "[version: 1.1] [update: Faster scans] [url: http://127.0.0.1/app.apk] [versioncode: 2]"});
        PokeMap map = launch();
        // The update check runs in the background after launch, so the test waits for the dialog.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title comes from the version field, and the message is the update text followed by a
        // fixed question.
        assertEquals("Update v1.1 available",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Faster scans\nDo you want to download this update?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Button yes = ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // Yes opens the update url through an ACTION_VIEW intent.
        yes.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent view = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app.apk", view.getDataString());
    }

    @Test
    public void sameOrLowerVersionCodeShowsNoDialog() throws Exception {
        PAGES.put("/update", new String[] {"200", "[version: 0.9] [update: old] [url: x] [versioncode: 1]"});
        launch();
        // HITS shows the update page was requested. The sleep and idle give the response time to
        // be handled before checking that no dialog appeared.
        assertTrue(await(() -> HITS.get() > 0));
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
