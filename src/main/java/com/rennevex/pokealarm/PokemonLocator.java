/*
 * Keeps a single shared lookup service that turns location updates into lists of nearby Pokémon
 * and hands each list to every registered PokemonCallback. The first getInstance call builds it,
 * starts a dedicated background thread and queues a first PokeApi call there. After
 * startPokemonLocator, every location from LocationTracker is queued on that thread, which runs
 * getPokemon and delivers the result to the callbacks on that same thread. getPokemon records the
 * location it was given and keeps a copy of the latest non-empty result, so getLastLocation and
 * getLastPokemons can report them later.
 */
package com.rennevex.pokealarm;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.pokegoapi.api.PokemonGo;
import com.pokegoapi.exceptions.LoginFailedException;
import com.pokegoapi.exceptions.RemoteServerException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PokemonLocator {

    private static final String TAG = "PokemonLocator";

    /**
     * Created lazily by getInstance under the class lock, so at most one instance exists.
     */
    private static PokemonLocator mPokemonLocator;

    /**
     * The context given to the first getInstance call is kept for the whole lifetime; contexts
     * passed to later calls are ignored.
     */
    private Context mContext;
    private LocationTracker mLocationTracker;
    /**
     * Copy-on-write, so the background loop can iterate while other threads register or unregister
     * callbacks without a ConcurrentModificationException.
     */
    private List<PokemonCallback> mPokemonCallbacks;
    /**
     * All posted tasks run one at a time, in post order, on the single LocationDataHandler thread.
     */
    private Handler mBackgroundHandler;

    private Location mlastLocation;

    /**
     * Starts empty and is replaced only when a lookup returns at least one entry.
     */
    private JSONArray mLastPokemons;

    private PokemonLocator(Context context) {
        mContext = context;
        mPokemonCallbacks = new CopyOnWriteArrayList<>();

        mLocationTracker = LocationTracker.getInstance(context);

        HandlerThread thread = new HandlerThread("LocationDataHandler");
        // The thread must be started before getLooper, which otherwise returns null and makes the
        // Handler constructor fail.
        thread.start();
        mBackgroundHandler = new Handler(thread.getLooper());

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    PokeApi.getInstance(mContext).getPokemonGo();
                } catch (Exception e) {
                    Log.e(TAG, "Remote server Error on poke api", e);
                }
            }
        });

        mLastPokemons = new JSONArray();
    }

    /**
     * The same instance is passed to register and unregister, so stopPokemonLocator removes
     * exactly what startPokemonLocator added.
     */
    LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onNewLocation(final Location location) {
            // Moves the network lookup off whatever thread delivers the location.
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    JSONArray pokemonArray = getPokemon(location);
                    // Every callback gets the same array instance, and an empty array is still
                    // delivered when the lookup failed or found nothing.
                    for (PokemonCallback p : mPokemonCallbacks) {
                        p.onNewPokemon(pokemonArray);
                    }
                }
            });
        }
    };

    /**
     * SettingsActivity passes the interval in milliseconds.
     */
    public void startPokemonLocator(long interval) {
        mLocationTracker.registerCallBack(mLocationCallback);
        mLocationTracker.startSensing(interval);
    }

    public void stopPokemonLocator() {
        mLocationTracker.unregisterCallBack(mLocationCallback);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two instances.
     */
    public synchronized static PokemonLocator getInstance(Context context) {
        if (mPokemonLocator == null) {
            mPokemonLocator = new PokemonLocator(context);
        }
        return mPokemonLocator;
    }

    /**
     * To listen for new pokemon register a callback
     *
     * @param pokemonCallback
     */
    public void registerCallBack(PokemonCallback pokemonCallback) {
        if (!mPokemonCallbacks.contains(pokemonCallback)) {
            mPokemonCallbacks.add(pokemonCallback);
        }
    }

    /**
     * Unregister a callback
     *
     * @param pokemonCallback
     */
    public void unregisterCallBack(PokemonCallback pokemonCallback) {
        if (mPokemonCallbacks.contains(pokemonCallback)) {
            mPokemonCallbacks.remove(pokemonCallback);
        }
    }

    /**
     * Synchronized so lookups never overlap, even when called directly from another thread. The
     * JSON, remote-server and login exceptions are logged, and what has been gathered so far (an
     * empty array by default) is returned; other exceptions propagate.
     */
    public synchronized JSONArray getPokemon(Location loc) {
        // Recorded before the lookup, so it is updated even when the lookup fails.
        mlastLocation = loc;

        JSONArray pokemon = new JSONArray();
        try {
            PokemonGo pokemonGo = PokeApi.getInstance(mContext).getPokemonGo();
            if (pokemonGo != null) {
                int radius = PokemonHelper.getSharedPreferences(mContext).getInt(Constants.PREF_ALERT_RADIUS, Constants.ALERT_RADIUS);
                pokemon = PokemonTrackerProxy.getPokemons(pokemonGo, loc.getLatitude(), loc.getLongitude(), radius);
            }

            if (pokemon.length() > 0) {
                // Re-parsed from text, so later changes to the returned array do not alter the
                // stored snapshot.
                mLastPokemons = new JSONArray(pokemon.toString());
            }

        }
        catch (JSONException e) {
            Log.e(TAG, "Response parse error:", e);
        } catch (RemoteServerException e) {
            Log.e(TAG, "Remote server error:", e);
        } catch (LoginFailedException e) {
            Log.e(TAG, "Login failed error:", e);
        }
        return pokemon;
    }

    public Location getLastLocation() {
        return mlastLocation;
    }

    public JSONArray getLastPokemons() {
        return mLastPokemons;
    }
}
