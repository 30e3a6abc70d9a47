/*
 * Turns sighting batches from the shared locator into system notifications for sightings within
 * the saved alert radius. While enabled, its callback is registered with the locator. The callback
 * skips filtered species and item IDs already in the alert history, and passes the rest to
 * sendNotification. That method drops expired sightings, measures the distance from the locator's
 * last location and notifies only when that distance is within the radius. Only notified sightings
 * are recorded in the history.
 */
package com.rennevex.pokealarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PokemonAlert {

    private static PokemonAlert mPokemonAlert;

    private Context mContext;

    /**
     * Item IDs already notified. The list is static and only cleared when the singleton is built,
     * so it lasts for the whole process.
     */
    private static List<Long> mAlertHistory;

    private long mNotificationRadius;

    private PokemonLocator mPokemonLocator;

    private PokemonFilter mPokemonFilter;

    private PokeDex mPokedex;


    /**
     * Only run once per process through getInstance, so the static history is cleared only then.
     */
    private PokemonAlert(Context context){
        mContext = context;
        mPokemonLocator = PokemonLocator.getInstance(context);
        mPokemonFilter = PokemonFilter.getInstance(context);
        mPokedex = PokeDex.getInstance(context);
        mAlertHistory = new ArrayList<>();

    }

    /**
     * May run on the locator's thread; it reads and, through sendNotification, adds to the shared
     * history without any locking.
     */
    private PokemonCallback mPokemonCallback = new PokemonCallback() {
        @Override
        public void onNewPokemon(JSONArray pokemon) {
            for (int x = 0; x < pokemon.length(); x++){
                try {
                    JSONObject pokemonJSON = pokemon.getJSONObject(x);
                    int id = PokemonHelper.getPokemonID(pokemonJSON);
                    long itemId = PokemonHelper.getItemID(pokemonJSON);
                    // The ID is recorded once notified, so an item that is out of range when first
                    // seen is notified when it comes within range.
                    if (!mAlertHistory.contains(itemId) && !mPokemonFilter.isIDFiltered(id)) {
                        sendNotification(pokemonJSON, itemId);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing pokemon", e);
                }
            }
        }
    };

    /**
     * The first caller's Context is kept for the life of the process; Contexts passed on later
     * calls are ignored.
     */
    public static synchronized PokemonAlert getInstance(Context context){
        if (mPokemonAlert == null){
            mPokemonAlert = new PokemonAlert(context);
        }
        return mPokemonAlert;
    }

    private static final String TAG = "PokemonAlert";

    /**
     * Reads the saved update interval each time, so a changed setting applies when alerts are next
     * enabled.
     */
    public void enableAlert(){
        mPokemonLocator.registerCallBack(mPokemonCallback);
        int updateInterval = PokemonHelper.getSharedPreferences(mContext).getInt(Constants.PREF_UPDATE_INTERVAL, Constants.UPDATE_INTERVAL);
        mPokemonLocator.startPokemonLocator(updateInterval);
    }

    /**
     * Only removes this callback; the locator keeps running for other listeners such as the map.
     */
    public void disableAlert(){
        mPokemonLocator.unregisterCallBack(mPokemonCallback);
    }

    /**
     * Notifies only for sightings that have not expired and are within the alert radius. Each
     * notification's ID is the species ID, so a later sighting of the same species replaces the
     * shown notification instead of adding one.
     */
    private void sendNotification(JSONObject pokemonJSON, long itemId) {
        long currentTime = System.currentTimeMillis() / 1000;
        int id;
        long expTime;
        try {
            id = PokemonHelper.getPokemonID(pokemonJSON);
            expTime = PokemonHelper.getPokemonExpirationTime(pokemonJSON);
            if (expTime >= currentTime || expTime == -1) {
                // Have found a pokemon not already notified

            } else {
                return;
            }
        } catch (JSONException e) {
            Log.e(TAG, "error getting id");
            return;
        }

        // A distance of -1 (unknown position) or 0 (unreadable position) always passes a
        // non-negative radius, so such sightings are notified too.
        int distance = getDistance(pokemonJSON);
        int alertRadius = PokemonHelper.getSharedPreferences(mContext).getInt(Constants.PREF_ALERT_RADIUS, Constants.ALERT_RADIUS);
        if (distance <= alertRadius){
            // Recorded only after the radius check, which is why a sighting that is too far away
            // stays eligible later.
            mAlertHistory.add(itemId);

            String timeLeft = PokemonHelper.timeLeft(expTime);

            Intent mainIntent = new Intent(mContext, PokeMap.class);
            String pokeName = mPokedex.getPokemonName(id);
            pokeName = Character.toUpperCase(pokeName.charAt(0)) + pokeName.substring(1);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 and no flags, so all notifications share one PendingIntent to the map
            // screen; the intent's flags reuse the map screen if it is on top.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, mainIntent, 0);

            String title = pokeName + " in " + distance + "m";
            // An unknown distance (-1) gets "is nearby" in place of the "in -1m" wording.
            if (distance == -1) title = pokeName + " is nearby";

            String text = "";
            // Without a known expiry, the notification has no body text.
            if (expTime != -1) text = "Disappears in " + timeLeft;

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext)
                            .setSmallIcon(PokemonHelper.getPokemonIconResourceID(mContext, id))
                            .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                                    PokemonHelper.getPokemonIconResourceID(mContext, id)))
                            .setContentTitle(title)
                            .setContentText(text)
                            .setOnlyAlertOnce(true)
                            .setContentIntent(contentIntent)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setAutoCancel(false);

            NotificationManager mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(id, mBuilder.build());
        }

    }

    /**
     * Meters from the locator's last known location, truncated to int. It returns -1 when the
     * sighting's latitude is -1 and 0 when its coordinates cannot be read.
     */
    public int getDistance(JSONObject pokemon){
        LatLng latLong;
        try{
            latLong = PokemonHelper.getPokemonLatLng(pokemon);
            if (latLong.latitude == -1)return -1;
        }catch (JSONException e){
            Log.e(TAG, "Error getting location of pokemon");
            return 0;
        }
        return (int) PokemonHelper.distance(mPokemonLocator.getLastLocation().getLatitude(),
                mPokemonLocator.getLastLocation().getLongitude(),
                latLong.latitude,
                latLong.longitude);
    }
}
