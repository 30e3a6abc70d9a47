/*
 * Tests that the service keeps alerts running while notification_enabled is on and stops itself
 * once it is off, and that the boot receiver starts the service.
 */
package com.rennevex.pokealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PokeAlarmServiceTest extends AppTestBase {

    /** Feeds a fix and waits until the locator has handed its batch to every callback. */
    private int notificationsAfterScan() throws Exception {
        java.util.concurrent.atomic.AtomicBoolean scanned = new java.util.concurrent.atomic.AtomicBoolean();
        // This extra callback only records that a batch was delivered. The notification count is
        // read after it fires.
        PokemonLocator.getInstance(app).registerCallBack(pokemon -> scanned.set(true));
        fix(52.3731, 4.8926);
        assertTrue(await(scanned::get));
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void serviceKeepsAlertsWhileEnabledAndStopsWhenDisabled() throws Exception {
        world("[{\"pokemonId\":25,\"latitude\":52.37319,\"longitude\":4.8926,\"secondsLeft\":900}]");
        // Start id 1 runs onStartCommand with the default enabled preference, which switches
        // alerts on.
        ServiceController<PokeAlarmService> controller = Robolectric.buildService(PokeAlarmService.class).create().startCommand(0, 1);
        assertEquals(1, notificationsAfterScan());

        // Notifications from the first scan are cancelled so the final count reflects only the
        // second scan.
        prefs().edit().putBoolean("notification_enabled", false).commit();
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        controller.startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // A different species, 26, is used so a zero count cannot come from pikachu having been
        // alerted already.
        world("[{\"pokemonId\":26,\"latitude\":52.37319,\"longitude\":4.8926,\"secondsLeft\":900}]");
        assertEquals(0, notificationsAfterScan());
    }

    @Test
    public void bootStartsTheService() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver must start PokeAlarmService when it receives the boot-completed broadcast.
        assertEquals(PokeAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
