/*
 * Loads the species names once per process from a string resource and serves them by 1-based
 * species id. Only the first getInstance call's context supplies the resources; contexts passed on
 * later calls are ignored.
 */
package com.rennevex.pokealarm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton holding the lower-case names of species 1 to 151, read from the pokemon_names array.
 */
public class PokeDex {

    private static PokeDex mPokeDex;

    private List<String> mPokemonNames;

    private PokeDex(Context context) {
        mPokemonNames = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.pokemon_names)));
    }

    public static synchronized PokeDex getInstance(Context context) {
        if (mPokeDex == null) {
            mPokeDex = new PokeDex(context);
        }
        return mPokeDex;
    }

    /**
     * Index 0 is species 1.
     */
    public List<String> getPokemonNames() {
        return mPokemonNames;
    }

    public String getPokemonName(int id) {
        // Ids are 1-based, so id 4 reads index 3. Id 0 or an id above the list size throws
        // IndexOutOfBoundsException.
        return mPokemonNames.get(id - 1);
    }
}
