/*
 * Tests scanning and alerting. The locator runs a game scan around each fix and hands every batch
 * to its callbacks, the proxy turns the game's catchable and nearby pokemon into JSON objects, and
 * the alert turns a batch into one notification per new, unfiltered pokemon in range. Nearby-only
 * entries carry latitude -1 with their distance in longitude, an unknown expiry is -1, and the
 * alert measures distances from the locator's last location.
 */
package com.rennevex.pokealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScanTest extends AppTestBase {
    // pikachu 11 m north of the fix, eevee only nearby (about 140 m north-east)
    private static final String WORLD = "[{\"pokemonId\":25,\"latitude\":52.5001,\"longitude\":13.25,\"secondsLeft\":900},"
            + "{\"pokemonId\":133,\"latitude\":52.5009,\"longitude\":13.251478}]";

    /**
     * Linear search for the first entry of a species. Returns null if there is none.
     */
    private static JSONObject find(JSONArray pokemon, int species) throws Exception {
        for (int i = 0; i < pokemon.length(); i++) {
            if (pokemon.getJSONObject(i).getInt("pokemonId") == species) return pokemon.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void locatorPassesTheWorldAroundAFixToItsCallbacksAndKeepsTheLastNonEmptyBatch() throws Exception {
        world(WORLD);
        List<JSONArray> batches = new ArrayList<>();
        PokemonLocator locator = PokemonLocator.getInstance(app);
        locator.registerCallBack(batches::add);
        // A 30000 ms interval, so fixes spaced 60 s apart by AppTestBase.fix are each let through.
        locator.startPokemonLocator(30000);
        fix(52.5, 13.25);
        assertTrue(await(() -> batches.size() == 1));
        // Catchable pikachu comes first, then nearby eevee, two entries in all.
        assertEquals(25, batches.get(0).getJSONObject(0).getInt("pokemonId"));
        assertEquals(2, batches.get(0).length());

        fix(10, 10);
        assertTrue(await(() -> batches.size() == 2));
        // An empty scan still reaches callbacks. getLastPokemons keeps the earlier two entries,
        // while getLastLocation moves to the new fix.
        assertEquals(0, batches.get(1).length());
        assertEquals(2, locator.getLastPokemons().length());
        assertEquals(10, locator.getLastLocation().getLatitude(), 0);
    }

    @Test
    public void gameScanListsCatchablesThenNearbyOnesNotAlreadyListed() throws Exception {
        // pikachu at the centre, rattata at the scan spot 100 m north with no known time, eevee nearby only
        world("[{\"pokemonId\":25,\"latitude\":52.5,\"longitude\":13.25,\"secondsLeft\":600},"
                + "{\"pokemonId\":19,\"latitude\":52.5009,\"longitude\":13.25},"
                + "{\"pokemonId\":133,\"latitude\":52.5009,\"longitude\":13.251478,\"secondsLeft\":600}]");
        // Scans a 200 m radius around the centre directly with the game client, bypassing the
        // locator.
        JSONArray pokemon = PokemonTrackerProxy.getPokemons(PokeApi.getInstance(app).getPokemonGo(), 52.5, 13.25, 200);
        // Each species appears once, so a pokemon found both as catchable and as nearby is not
        // listed twice.
        assertEquals(pokemon.toString(), 3, pokemon.length());

        JSONObject pikachu = find(pokemon, 25);
        assertEquals(65750025L, pikachu.getLong("id"));
        // expiration_time is in epoch seconds: now plus secondsLeft 600, within a 2 s tolerance.
        assertEquals(System.currentTimeMillis() / 1000 + 600, pikachu.getLong("expiration_time"), 2);
        assertEquals(52.5, pikachu.getDouble("latitude"), 0);
        // A spawn without secondsLeft gets expiration_time -1.
        assertEquals(-1, find(pokemon, 19).getLong("expiration_time"));

        JSONObject eevee = find(pokemon, 133);
        // Latitude -1 marks a nearby entry without position, and longitude holds its distance in
        // metres, about 141 here.
        assertEquals(-1, eevee.getDouble("latitude"), 0);
        assertEquals(141, eevee.getDouble("longitude"), 2);
        assertEquals(-1, eevee.getLong("expiration_time"));
        // A nearby entry's id is its species id.
        assertEquals(133, eevee.getLong("id"));
    }

    @Test
    public void alertNotifiesEachNewPokemonInRangeAndTapOpensMap() throws Exception {
        world(WORLD);
        PokemonAlert.getInstance(app).enableAlert();
        fix(52.5, 13.25);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per pokemon, keyed by species id, so 25 for pikachu.
        assertTrue(await(() -> shadowOf(manager).size() == 2));
        Notification pikachu = shadowOf(manager).getNotification(25);
        // A located pokemon's title gives its distance in whole metres, 11 here.
        assertEquals("Pikachu in 11m", pikachu.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(pikachu.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("Disappears in 1[45] min"));
        assertEquals(PokeMap.class.getName(), shadowOf(pikachu.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification eevee = shadowOf(manager).getNotification(133);
        assertEquals("Eevee is nearby", eevee.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // A nearby-only entry gets an "is nearby" title and empty text, since neither its distance
        // nor its time is known.
        assertEquals("", eevee.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void alertSkipsFilteredExpiredOutOfRangeAndAlreadyAlertedItems() throws Exception {
        world("[]");
        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        // Calling getPokemon directly sets the location the alert measures from, without waiting
        // for a fix. The empty world returns nothing.
        PokemonLocator.getInstance(app).getPokemon(here);
        PokemonFilter.getInstance(app).filterPokemon(4);
        Field field = PokemonAlert.class.getDeclaredField("mPokemonCallback");
        field.setAccessible(true);
        // The private callback is read by reflection so batches can be fed to it directly.
        PokemonCallback alert = (PokemonCallback) field.get(PokemonAlert.getInstance(app));
        long now = System.currentTimeMillis() / 1000;
        // Bulbasaur, 22 m away with 5 min left, is alerted. Charmander is filtered and squirtle
        // expired a minute ago. Caterpie, 0.01 degrees north and about 1.1 km away, is outside the
        // 100 m radius set in resetProcess.
        String batch = "[{\"pokemonId\":1,\"id\":101,\"expiration_time\":" + (now + 300) + ",\"latitude\":52.5002,\"longitude\":13.25},"
                + "{\"pokemonId\":4,\"id\":102,\"expiration_time\":-1,\"latitude\":52.5,\"longitude\":13.25},"
                + "{\"pokemonId\":7,\"id\":103,\"expiration_time\":" + (now - 60) + ",\"latitude\":52.5,\"longitude\":13.25},"
                + "{\"pokemonId\":10,\"id\":104,\"expiration_time\":-1,\"latitude\":52.51,\"longitude\":13.25}]";
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alert.onNewPokemon(new JSONArray(batch));
        assertEquals(1, shadowOf(manager).size());
        assertNotNull(shadowOf(manager).getNotification(1));
        assertEquals("Bulbasaur in 22m", shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        manager.cancelAll();
        // Bulbasaur's id 101 was already alerted, so the same batch alerts nothing, even after its
        // notification was cancelled.
        alert.onNewPokemon(new JSONArray(batch));
        assertEquals(0, shadowOf(manager).size());

        // walked up to the caterpie that was out of range before
        here.setLatitude(52.51);
        PokemonLocator.getInstance(app).getPokemon(here);
        // From the new location caterpie is 0 m away, so it is alerted now.
        alert.onNewPokemon(new JSONArray(batch));
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Caterpie in 0m", shadowOf(manager).getNotification(10).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void callbackRegisteredWhileABatchIsDeliveredLeavesTheOthersTheirBatch() throws Exception {
        world(WORLD);
        CountDownLatch delivering = new CountDownLatch(1);
        CountDownLatch switchedOn = new CountDownLatch(1);
        List<JSONArray> batches = new CopyOnWriteArrayList<>();
        PokemonLocator locator = PokemonLocator.getInstance(app);
        // This callback blocks the delivering thread until the alert is switched on, so
        // enableAlert registers its callback while a delivery is in progress.
        locator.registerCallBack(pokemon -> {
            delivering.countDown();
            try {
                switchedOn.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        locator.registerCallBack(batches::add);
        locator.startPokemonLocator(30000);
        fix(52.5, 13.25);
        assertTrue(delivering.await(20, TimeUnit.SECONDS));
        PokemonAlert.getInstance(app).enableAlert();
        switchedOn.countDown();
        // The later callback still receives its batch, so registering during a delivery does not
        // disturb the callbacks already being served.
        assertTrue(await(() -> batches.size() == 1));
    }
}
