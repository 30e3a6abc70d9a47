/*
 * Checks the two network readers against pages served locally. The update check pulls version,
 * text, URL and version code from bracketed fields, and the map endpoint returns the pokemon array
 * only when the status is success.
 */
package com.rennevex.pokealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.junit.Test;

/** The update page and the JSON map endpoint, served on this machine. */
public class PagesTest extends AppTestBase {

    @Test
    public void updateCheckReadsTheBracketedFields() {
        PAGES.put("/update", new String[] {"200", "<p>[version: 2.0]</p><p>[update: New icons]</p>"
                + "<p>[url: http://127.0.0.1/a.apk]</p><p>[versioncode: 7]</p>"});
        UpdateCheck.PokeUpdate update = UpdateCheck.checkUpdate();
        assertEquals("2.0", update.versionNr);
        assertEquals("New icons", update.updateText);
        assertEquals("http://127.0.0.1/a.apk", update.url);
        assertEquals(7, (int) update.versionCode);
    }

    @Test
    public void updateCheckGivesNullOnErrorStatusOrMissingVersionCode() {
        // A 500 status gives null even though the body holds every field.
        PAGES.put("/update", new String[] {"500", "[version: 2.0] [versioncode: 7]"});
        assertNull(UpdateCheck.checkUpdate());
        PAGES.put("/update", new String[] {"200", "[version: 2.0] [update: x] [url: y]"});
        // Without versioncode the result is null, although the other three fields are present.
        assertNull(UpdateCheck.checkUpdate());
    }

    @Test
    public void mapEndpointGivesPokemonOnSuccessNullOtherwiseAndThrowsOnError() throws Exception {
        PAGES.put("/map/52.5/13.25", new String[] {"200", "{\"status\":\"success\",\"pokemon\":[{\"pokemonId\":25}]}"});
        JSONArray pokemon = PokemonTrackerProxy.getPokemons(app, 52.5, 13.25);
        assertEquals(25, pokemon.getJSONObject(0).getInt("pokemonId"));

        PAGES.put("/map/52.5/13.25", new String[] {"200", "{\"status\":\"error\"}"});
        // A 200 response whose JSON status is not success gives null, not an exception.
        assertNull(PokemonTrackerProxy.getPokemons(app, 52.5, 13.25));

        PAGES.put("/map/52.5/13.25", new String[] {"503", "scan limit"});
        try {
            PokemonTrackerProxy.getPokemons(app, 52.5, 13.25);
            fail();
        } catch (RuntimeException e) {
            // A non-200 status throws a RuntimeException whose message is the body followed by a
            // carriage return.
            assertEquals("scan limit\r", e.getMessage());
        }
    }
}
