/*
 * Static helpers shared by the map, the alerts and the filter. They read fields of a sighting JSON
 * object, turn an expiry time into a short text, measure distance between coordinates and find
 * per-species icon resources and the app's preference file. The JSON getters throw JSONException
 * when a field is missing or of the wrong type, and callers catch it per sighting.
 */
package com.rennevex.pokealarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class PokemonHelper {
    /**
     * Looks up a drawable named "pokeicon_" followed by the species ID; getIdentifier returns 0 if
     * no such drawable exists.
     */
    public static int getPokemonIconResourceID(Context context, int id) {
        return context.getResources().getIdentifier("pokeicon_" + id, "drawable", context.getPackageName());
    }

    public static int getPokemonID(JSONObject pokemon) throws JSONException {
        return pokemon.getInt("pokemonId");
    }

    /**
     * The per-sighting item ID, which is what the alert history tracks; it differs from the
     * species ID.
     */
    public static long getItemID(JSONObject pokemon) throws JSONException {
        return pokemon.getInt("id");
    }

    /**
     * Epoch seconds; callers treat -1 as no known expiry.
     */
    public static long getPokemonExpirationTime(JSONObject pokemon) throws JSONException {
        return pokemon.getLong("expiration_time");
    }

    /**
     * Time left in whole minutes, or seconds under one minute, and "?" for -1. For example, 150
     * seconds left gives "2 min" and 45 seconds left gives "45 sec".
     */
    public static String timeLeft(long epochTime) {
        String text;
        if (epochTime == -1) {
            text = "?";
        } else {
            long currentTime = System.currentTimeMillis() / 1000;
            // Integer division truncates, so anything from 60 to 119 seconds reads as "1 min".
            if ((epochTime - currentTime) / 60 == 0) {
                text = ((epochTime - currentTime) % 60) + " sec";
            } else {
                text = ((epochTime - currentTime) / 60) + " min";
            }
        }
        return text;
    }

    public static LatLng getPokemonLatLng(JSONObject pokemon) throws JSONException {
        return new LatLng(pokemon.getDouble("latitude"), pokemon.getDouble("longitude"));
    }

    // Returns distance in meters
    public static float distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        // A latitude of -1 marks an unknown point; in that case the matching longitude argument is
        // returned as the result.
        if (lat_a == -1) {
            return (float) lng_a;
        } else if (lat_b == -1) {
            return (float) lng_b;
        } else {
            // Haversine formula with the Earth's radius in miles, so the result is in miles until
            // it is converted below.
            double earthRadius = 3958.75;
            double latDiff = Math.toRadians(lat_b - lat_a);
            double lngDiff = Math.toRadians(lng_b - lng_a);
            double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                    Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
                            Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double distance = earthRadius * c;

            // Meters per mile, rounded down to a whole number.
            int meterConversion = 1609;

            return (float) (distance * meterConversion);
        }
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(Constants.SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE);
    }
}
