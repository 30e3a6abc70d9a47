/*
 * Keeps the set of species IDs the user chose to hide and saves it in shared preferences as a
 * comma-separated string, for example "1,4,7". A single instance loads the list once on first use,
 * and each change rewrites the whole string. The add methods skip IDs already present, so the list
 * stays free of duplicates, except when setPokemonFilter stores a given list as it is.
 */
package com.rennevex.pokealarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PokemonFilter {

    /**
     * In-memory copy of the saved filter; lookups scan it in order.
     */
    private List<Integer> mfilterPokemon;

    private Context mContext;

    private SharedPreferences mSharedPreferences;

    private static PokemonFilter mPokeFilter;

    private static final String TAG = "PokemonFilter";

    private PokemonFilter(Context context) {
        mfilterPokemon = new ArrayList<>();
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
        loadFromPref();
    }

    public static synchronized PokemonFilter getInstance(Context context) {
        if (mPokeFilter == null) {
            mPokeFilter = new PokemonFilter(context);
        }
        return mPokeFilter;
    }

    /**
     * Returns the live list, not a copy; a caller that changes it alters the filter but nothing is
     * saved until the next save.
     */
    public List<Integer> getFilteredPokemonIDs() {
        return mfilterPokemon;
    }

    /**
     * An empty string gives an empty list; entries that fail to parse are logged and skipped, so
     * "1,x,7" loads as [1, 7].
     */
    private void loadFromPref() {
        String idList = mSharedPreferences.getString(Constants.PREF_POKEMON_FILTER, "");
        mfilterPokemon.clear();
        if (idList.length() != 0) {
            for (String id : idList.split(",")) {
                try {
                    mfilterPokemon.add(Integer.parseInt(id));
                } catch (Exception e) {
                    Log.e(TAG, "Error adding filtered pokemon");
                }
            }
        }
    }

    /**
     * Joins the IDs with commas and no trailing separator, the same format that loadFromPref reads
     * back.
     */
    private void saveToPref() {
        String idList = "";
        for (Integer id : mfilterPokemon) {
            if (idList.length() > 0) idList += ",";
            idList += id;
        }
        // apply writes in the background, so the in-memory list is already current when this
        // returns.
        mSharedPreferences.edit().putString(Constants.PREF_POKEMON_FILTER, idList).apply();
    }

    public void filterPokemon(int pokemonID) {
        if (mfilterPokemon.indexOf(pokemonID) == -1) {
            mfilterPokemon.add(pokemonID);
            saveToPref();
        }
    }

    /**
     * Saves even when every ID was already present, unlike the single-ID overload.
     */
    public void filterPokemon(List<Integer> pokemonIDs) {
        for (int pokemonID : pokemonIDs) {
            if (mfilterPokemon.indexOf(pokemonID) == -1) mfilterPokemon.add(pokemonID);
        }
        saveToPref();
    }

    /**
     * Removes one occurrence of each given ID by index and saves once at the end; IDs that are not
     * present are ignored.
     */
    public void removePokemonFilter(List<Integer> pokemonIDs) {
        for (int pokemonID : pokemonIDs) {
            int index = mfilterPokemon.indexOf(pokemonID);
            if (index != -1) mfilterPokemon.remove(index);
        }
        saveToPref();
    }

    public void removePokemonFilter(int pokemonID) {
        int index = mfilterPokemon.indexOf(pokemonID);
        if (index != -1) {
            mfilterPokemon.remove(index);
            saveToPref();
        }
    }

    public void clearPokemonFilter() {
        mfilterPokemon.clear();
        saveToPref();
    }

    /**
     * Takes a copy of the given list, so later changes by the caller do not reach the filter;
     * duplicates are kept.
     */
    public void setPokemonFilter(List<Integer> pokemonIDs) {
        mfilterPokemon = new ArrayList<Integer>(pokemonIDs);
        saveToPref();
    }

    public boolean isIDFiltered(int pokemonID) {
        return !(mfilterPokemon.indexOf(pokemonID) == -1);
    }
}
