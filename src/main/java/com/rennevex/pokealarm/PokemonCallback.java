/*
 * Receives each new batch of sightings as a JSON array.
 */
package com.rennevex.pokealarm;

import org.json.JSONArray;

public interface PokemonCallback {
    public void onNewPokemon(JSONArray pokemon);
}
