// Stand-in for the game API client's NearbyPokemon: a spawn in range, known only by its distance.
package com.pokegoapi.api.map.pokemon;

public class NearbyPokemon {
    private final PokemonId mPokemonId;
    private final float mDistanceInMeters;

    public NearbyPokemon(int pokemonId, float distanceInMeters) {
        mPokemonId = new PokemonId(pokemonId);
        mDistanceInMeters = distanceInMeters;
    }

    public PokemonId getPokemonId() {
        return mPokemonId;
    }

    public float getDistanceInMeters() {
        return mDistanceInMeters;
    }
}
