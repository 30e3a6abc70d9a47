// Stand-in for the game API client (the game's server can't be had here): a signed-in trainer at a
// location in the stand-in world that World reads from a JSON file.
package com.pokegoapi.api;

import com.pokegoapi.api.map.Map;
import com.pokegoapi.api.player.PlayerProfile;
import com.pokegoapi.auth.PtcCredentialProvider;
import com.pokegoapi.exceptions.LoginFailedException;
import com.pokegoapi.exceptions.RemoteServerException;

import java.util.HashMap;

import okhttp3.OkHttpClient;

public class PokemonGo {
    private final PlayerProfile mPlayerProfile;
    private double mLatitude;
    private double mLongitude;

    public PokemonGo(PtcCredentialProvider credentials, OkHttpClient client) throws LoginFailedException, RemoteServerException {
        mPlayerProfile = new PlayerProfile(credentials.getUsername());
    }

    public PlayerProfile getPlayerProfile() {
        return mPlayerProfile;
    }

    /** Item name to count; a trainer here starts with none. */
    public java.util.Map<String, Integer> getInventories() {
        return new HashMap<>();
    }

    public void setLocation(double latitude, double longitude, double altitude) {
        // Altitude is dropped, whereas the game API client keeps it.
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Map getMap() {
        return new Map(this);
    }
}
