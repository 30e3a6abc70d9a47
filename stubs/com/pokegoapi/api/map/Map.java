// Stand-in for the game API client's Map: the stand-in world's live spawns around the trainer's
// last setLocation, catchable within 50 m and nearby within 200 m.
package com.pokegoapi.api.map;

import com.pokegoapi.api.PokemonGo;
import com.pokegoapi.api.map.pokemon.CatchablePokemon;
import com.pokegoapi.api.map.pokemon.NearbyPokemon;
import com.pokegoapi.exceptions.RemoteServerException;

import java.util.ArrayList;
import java.util.List;

public class Map {
    private static final double CATCHABLE_METERS = 50;
    private static final double NEARBY_METERS = 200;

    private final PokemonGo mGo;

    public Map(PokemonGo go) {
        mGo = go;
    }

    public List<CatchablePokemon> getCatchablePokemon() throws RemoteServerException {
        List<CatchablePokemon> catchable = new ArrayList<>();
        for (World.Spawn spawn : World.spawnsWithin(mGo.getLatitude(), mGo.getLongitude(), CATCHABLE_METERS)) {
            catchable.add(new CatchablePokemon(spawn.pokemonId, spawn.expirationMs, spawn.latitude, spawn.longitude));
        }
        return catchable;
    }

    public List<NearbyPokemon> getNearbyPokemon() throws RemoteServerException {
        List<NearbyPokemon> nearby = new ArrayList<>();
        for (World.Spawn spawn : World.spawnsWithin(mGo.getLatitude(), mGo.getLongitude(), NEARBY_METERS)) {
            nearby.add(new NearbyPokemon(spawn.pokemonId,
                    (float) World.meters(mGo.getLatitude(), mGo.getLongitude(), spawn.latitude, spawn.longitude)));
        }
        return nearby;
    }
}
