// Stand-in for the game API client's CatchablePokemon: a spawn close enough to catch.
package com.pokegoapi.api.map.pokemon;

public class CatchablePokemon {
    private final PokemonId mPokemonId;
    private final long mExpirationTimestampMs;
    private final double mLatitude;
    private final double mLongitude;

    public CatchablePokemon(int pokemonId, long expirationTimestampMs, double latitude, double longitude) {
        mPokemonId = new PokemonId(pokemonId);
        mExpirationTimestampMs = expirationTimestampMs;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public PokemonId getPokemonId() {
        return mPokemonId;
    }

    /** 0 when the time is unknown. */
    public long getExpirationTimestampMs() {
        return mExpirationTimestampMs;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
