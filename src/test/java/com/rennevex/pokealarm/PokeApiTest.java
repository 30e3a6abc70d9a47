/*
 * Tests how PokeApi gets a game client. With no stored account it signs one up on the sign-up site
 * and saves it, and with a stored account it logs in without contacting the site. When the sign-up
 * page shows the age form again, it returns no client and saves nothing.
 */
package com.rennevex.pokealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import signup.SignUpSite;

public class PokeApiTest extends AppTestBase {

    @Test
    public void withoutAccountSignsUpSavesItAndLogsIn() throws Exception {
        prefs().edit().clear().commit();
        SignUpSite site = SignUpSite.start();
        try {
            System.setProperty("pokealarm.ptc.url", site.url());
            assertNotNull(PokeApi.getInstance(app).getPokemonGo());
            String username = prefs().getString("username", "");
            // The generated username starts with "p", and the site must hold exactly the saved
            // username and password.
            assertTrue(username, username.startsWith("p"));
            assertTrue(site.hasAccount(username, prefs().getString("password", "")));
        } finally {
            site.stop();
        }
    }

    @Test
    public void storedAccountLogsInWithoutSignUp() {
        // Port 1 on loopback is closed, so any sign-up attempt would fail. A client returned here
        // means none was attempted.
        System.setProperty("pokealarm.ptc.url", "http://127.0.0.1:1/closed/");
        assertNotNull(PokeApi.getInstance(app).getPokemonGo());
        assertEquals("ash", prefs().getString("username", ""));
    }

    @Test
    public void formShownAgainSavesNoAccountAndGivesNoClient() {
        prefs().edit().clear().commit();
        PAGES.put("/signup", new String[] {"200", "<form id=\"verify-age\"></form>"});
        System.setProperty("pokealarm.ptc.url", httpBase + "/signup");
        assertNull(PokeApi.getInstance(app).getPokemonGo());
        assertEquals("", prefs().getString("username", ""));
    }

    @Test
    public void smokeCallReadsProfileInventoryAndCatchables() throws Exception {
        world("[{\"pokemonId\":25,\"latitude\":53.236586,\"longitude\":6.5734779}]");
        // Runs PokeApi's own smoke call against a world holding one pikachu. The test passes if
        // nothing is thrown.
        PokeApi.test(app);
    }
}
