/*
 * Fetches nearby Pokémon as JSON arrays whose objects carry pokemonId, expiration_time, latitude,
 * longitude and id. The PokemonGo overload touches the player profile first, then visits every
 * point from getScanLocations, moving the API's position to each point and appending that point's
 * catchable Pokémon. It adds Nearby entries (read only at the first point) for species not already
 * in the list. The Context overload instead reads a JSON map-data endpoint over HTTPS and returns
 * its "pokemon" array.
 */
package com.rennevex.pokealarm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.pokegoapi.api.PokemonGo;
import com.pokegoapi.api.map.pokemon.CatchablePokemon;
import com.pokegoapi.api.map.pokemon.NearbyPokemon;
import com.pokegoapi.api.player.PlayerProfile;
import com.pokegoapi.exceptions.LoginFailedException;
import com.pokegoapi.exceptions.RemoteServerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PokemonTrackerProxy {

    private static final String TAG = "PokemonTrackerProxy";

    /**
     * The {lat} and {lon} placeholders are replaced with the coordinates; the system property
     * pokealarm.map.url overrides the default.
     */
    private final static String URL = System.getProperty("pokealarm.map.url", "https://pokevision.com/map/data/{lat}/{lon}");

    public static JSONArray getPokemons(PokemonGo pokemonGo, double latitude, double longitude, int radius) throws LoginFailedException, RemoteServerException {
        JSONArray pokemonArray = new JSONArray();

        // Failures in any of these profile calls are logged and do not stop the scan.
        try {
            PlayerProfile pp = pokemonGo.getPlayerProfile();

            pokemonGo.getInventories();

            pp.updateProfile();
            pp.acceptLevelUpRewards(1);
            pp.getPlayerData();
        } catch (Exception x) {
            Log.e(TAG,"error getting user data");
        }

        List<NearbyPokemon> nearbyPokemons = new ArrayList<>();
        // Counts the scan points visited; only the first point reads the Nearby list.
        int cnt = 0;
        try {
            for  (LatLng loc : getScanLocations(latitude, longitude, radius)) {
                pokemonGo.setLocation(loc.latitude, loc.longitude,1);
                // From the second point on, each query waits one second, which spaces out the
                // requests; Nearby entries therefore reflect only the centre point.
                if (cnt > 0) {
                    Thread.sleep(1000);
                }
                else {
                    nearbyPokemons = pokemonGo.getMap().getNearbyPokemon();
                }

                List<CatchablePokemon> catchablePokemonList = pokemonGo.getMap().getCatchablePokemon();
                // Results accumulate in one array with no deduplication across scan points.
                pokemonArray = catchablesToPokemonArray(catchablePokemonList, pokemonArray);
                cnt++;
            }
        } catch (Exception x) {
            // An exception at any point ends the scan, but the catchables collected from earlier
            // points are kept.
            Log.e(TAG,"Error getting catchable pokemon");
        }

        for (NearbyPokemon nPokemon : nearbyPokemons) {
            try {
                JSONObject pokemon = new JSONObject();

                int pokemonID = nPokemon.getPokemonId().getNumber();

                // Matches by species number alone: a Nearby species 16 is skipped if any entry
                // already in the list has pokemonId 16.
                boolean alreadyInList = false;
                for (int x=0;x<pokemonArray.length();x++) {
                    if (pokemonArray.getJSONObject(x).getInt("pokemonId") == pokemonID) {
                        alreadyInList = true;
                        break;
                    }
                }

                if (!alreadyInList) {
                    // Nearby entries have no position, so these are fixed markers: expiration -1,
                    // latitude -1, distance in metres stored under longitude, and id equal to the
                    // species number.
                    long expirationTime = -1L;
                    double pokeLatitude = -1;
                    double pokeLongitude = nPokemon.getDistanceInMeters();
                    long id = pokemonID;

                    pokemon.put("pokemonId", pokemonID);
                    pokemon.put("expiration_time", expirationTime);
                    pokemon.put("latitude", pokeLatitude);
                    pokemon.put("longitude", pokeLongitude);
                    pokemon.put("id", id);

                    pokemonArray.put(pokemon);
                }
            }
            catch (JSONException jex) {
                Log.e(TAG, "Error in pokemonTrackerProxy",jex);
            }
        }

        return pokemonArray;
    }

    /**
     * Grows scan points outward in 100 m steps from the centre, adding only points not already
     * listed, and returns the centre first.
     */
    private static List<LatLng> getScanLocations(double latitude, double longitude, int radius) {
        List<LatLng> scanList = new ArrayList<>();
        List<LatLng> scanResultList = new ArrayList<>();

        scanList.add(new LatLng(latitude, longitude));
        scanResultList.add(new LatLng(latitude, longitude));

        // Runs ceil(radius/100) - 1 expansion rounds: radius 100 or less gives only the centre,
        // 150 gives one round (centre plus 4 points), and 250 gives two rounds.
        for (int x=1;x<(radius/100.0);x++) {
            List<LatLng> newScanlist = new ArrayList<>();
            for (LatLng latlng :scanList) {
                List<LatLng> scan =  getScanLocations(latlng.latitude,latlng.longitude);
                for (LatLng scanR: scan) {
                    // Duplicates are detected by exact LatLng equality. Only points new in this
                    // round seed the next round.
                    if (!scanResultList.contains(scanR)) {
                        scanResultList.add(scanR);
                        newScanlist.add(scanR);
                    }
                }
            }
            scanList = new ArrayList<>(newScanlist);
        }

        return scanResultList;
    }

    /**
     * Returns the four points 100 m north, east, south and west of the given position.
     */
    private static List<LatLng> getScanLocations(double latitude, double longitude) {
        List<LatLng> scanList = new ArrayList<>();

        LatLng current = new LatLng(latitude,longitude);

        scanList.add(getLocation(current,100,0));
        scanList.add(getLocation(current,0,100));
        scanList.add(getLocation(current,-100,0));
        scanList.add(getLocation(current,0,-100));

        return scanList;
    }

    /**
     * Flat-earth approximation at about 111111 m per degree. At latitude 60, cos is 0.5, so 100 m
     * east adds about 0.0018° of longitude, while 100 m north adds about 0.0009° of latitude.
     */
    private static LatLng getLocation(LatLng latLng, double metersNorth,double metersEast) {
        double latMetersPerDegree = 111111d;
        double longMetersPerDegree = 111111d * Math.cos(Math.toRadians(latLng.latitude));

        double newLat = latLng.latitude + metersNorth / latMetersPerDegree;
        double newLong = latLng.longitude + metersEast / longMetersPerDegree;

        return new LatLng(newLat,newLong);
    }

    private static JSONArray catchablesToPokemonArray(List<CatchablePokemon> catchablePokemonList, JSONArray pokemonArray) {
        for (CatchablePokemon cPokemon: catchablePokemonList) {
            try {
                JSONObject pokemon = new JSONObject();

                int pokemonID = cPokemon.getPokemonId().getNumber();
                // Converts milliseconds to seconds; a zero timestamp is stored as -1 below.
                long expirationTime = cPokemon.getExpirationTimestampMs() / 1000;
                double pokeLatitude = cPokemon.getLatitude();
                double pokeLongitude = cPokemon.getLongitude();
                // Sums the truncated micro-degrees and the species number: latitude 52.5,
                // longitude 4.25 and species 16 give 52500000 + 4250000 + 16 = 56750016.
                long id = (long)(pokeLatitude*1E6)+(long)(pokeLongitude*1E6)+pokemonID;

                pokemon.put("pokemonId", pokemonID);
                pokemon.put("expiration_time", expirationTime == 0 ? -1 : expirationTime);
                pokemon.put("latitude", pokeLatitude);
                pokemon.put("longitude", pokeLongitude);
                pokemon.put("id", id);

                pokemonArray.put(pokemon);
            }
            catch (JSONException jex) {
                Log.e(TAG, "Error in pokemonTrackerProxy",jex);
            }
        }
        return pokemonArray;
    }

    /**
     * Gets the nearby pokemons
     * @param latitude - Latitude of the location
     * @param longitude - Longitude of the location
     * @return An array of pokemon json objects
     * @throws IOException
     * @throws JSONException
     */
    public static JSONArray getPokemons(Context context, double latitude, double longitude) throws IOException, JSONException {
        // Stays null, and null is returned, when the response status is not "success".
        JSONArray pokemonArray = null;

        // Coordinates are inserted in Double.toString form, for example 52.5 becomes "52.5".
        String targetUrl = URL.replace("{lat}", "" + latitude).replace("{lon}", "" + longitude);

        URL url = new URL(targetUrl);
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
        urlConnection.setUseCaches(false);
        // Redirects are not followed, and 3xx codes fall in the success range below, so a redirect
        // body is parsed as JSON.
        urlConnection.setInstanceFollowRedirects(false);

        boolean isError = false;
        // An IOException here propagates to the caller.
        int responseCode = urlConnection.getResponseCode();

        InputStream inputStream;
        // If opening the body stream fails, the error stream is read instead and the response is
        // treated as an error.
        try {
          if (responseCode >= 200 && responseCode < 400) {
            inputStream = urlConnection.getInputStream();
          } else {
            isError = true;
            inputStream = urlConnection.getErrorStream();
          }
        } catch (IOException ioex) {
            isError = true;
            inputStream = urlConnection.getErrorStream();
        }
        // Lines are rejoined with '\r', which the JSON parser accepts as whitespace.
        StringBuffer responseContent = new StringBuffer();
        if (inputStream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream),1024);
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    responseContent.append(line);
                    responseContent.append('\r');
                }
            } finally {
                reader.close();
                inputStream.close();
            }
        }

        // The error body, or an empty string if there was none, becomes the exception message.
        if (isError) throw new RuntimeException(responseContent.toString());

        JSONObject response = new JSONObject(responseContent.toString());

        // getString throws JSONException when the status field is missing.
        if (response.getString("status").equals("success")) {
            pokemonArray = response.getJSONArray("pokemon");
        }

        return pokemonArray;
    }
}
