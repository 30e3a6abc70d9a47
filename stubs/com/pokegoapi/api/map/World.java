// Stand-in for the game's world (a game's server, not rebuilt here): spawns read from the JSON file
// that the system property pokegoapi.world names (default stubs/world.json), an array of
// {"pokemonId", "latitude", "longitude", "secondsLeft"}; secondsLeft is counted from the first read
// of the file, and a spawn without it has an unknown time and never leaves.
package com.pokegoapi.api.map;

import com.pokegoapi.exceptions.RemoteServerException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class World {
    static final class Spawn {
        int pokemonId;
        double latitude;
        double longitude;
        long expirationMs;
    }

    private static final java.util.Map<String, List<Spawn>> sWorlds = new HashMap<>();

    private static synchronized List<Spawn> spawns() throws RemoteServerException {
        String path = System.getProperty("pokegoapi.world", "stubs/world.json");
        List<Spawn> spawns = sWorlds.get(path);
        if (spawns != null) return spawns;
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            long now = System.currentTimeMillis();
            spawns = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                Spawn spawn = new Spawn();
                spawn.pokemonId = json.getInt("pokemonId");
                spawn.latitude = json.getDouble("latitude");
                spawn.longitude = json.getDouble("longitude");
                spawn.expirationMs = json.has("secondsLeft") ? now + json.getLong("secondsLeft") * 1000 : 0;
                spawns.add(spawn);
            }
        } catch (Exception e) {
            throw new RemoteServerException("cannot read the world " + path, e);
        }
        sWorlds.put(path, spawns);
        return spawns;
    }

    static List<Spawn> spawnsWithin(double latitude, double longitude, double meters) throws RemoteServerException {
        long now = System.currentTimeMillis();
        List<Spawn> found = new ArrayList<>();
        for (Spawn spawn : spawns()) {
            boolean live = spawn.expirationMs == 0 || spawn.expirationMs > now;
            if (live && meters(latitude, longitude, spawn.latitude, spawn.longitude) <= meters) found.add(spawn);
        }
        return found;
    }

    /** Great-circle distance on a sphere of 6371 km. */
    static double meters(double latA, double lngA, double latB, double lngB) {
        double dLat = Math.toRadians(latB - latA);
        double dLng = Math.toRadians(lngB - lngA);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latA)) * Math.cos(Math.toRadians(latB)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
