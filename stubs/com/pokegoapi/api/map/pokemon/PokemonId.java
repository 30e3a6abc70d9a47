// Stand-in for the game API's species id.
package com.pokegoapi.api.map.pokemon;

public final class PokemonId {
    private final int mNumber;

    public PokemonId(int number) {
        mNumber = number;
    }

    public int getNumber() {
        return mNumber;
    }
}
