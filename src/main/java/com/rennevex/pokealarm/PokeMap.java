/*
 * Map screen that shows nearby sightings as markers and keeps the camera and an alert-radius
 * circle on the user's position. Setup that needs the map waits for onMapReady. That method turns
 * alerts on or off from the saved setting, draws the last known sightings, and then registers with
 * the shared locator and location tracker singletons. Their callbacks may run off the UI thread,
 * so each one posts its map work to the UI thread. A notifications switch saves the user's choice,
 * toggles the alert singleton and starts the background service. Also on creation, a background
 * thread checks for an app update, at most once per configured interval, and a banner ad is
 * loaded.
 */
package com.rennevex.pokealarm;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PokeMap extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;

    private PokemonFilter mPokemonFilter;

    private PokemonLocator mPokemonLocator;

    private LocationTracker mLocationTracker;

    /**
     * Static, so it outlives this activity instance: the zoom to level 15 on the first location
     * fix happens once per process, and later screens keep the user's zoom.
     */
    private static boolean mFirstZoom = true;

    private PokemonAlert mPokemonAlert;

    private PokeDex mPokedex;

    /**
     * Markers currently on the map; every redraw removes them all and clears this list before
     * adding the new batch.
     */
    private List<Marker> mMarkers;

    private boolean mAutoUpdateLocation = true;

    /**
     * The single alert-radius circle; it is removed and redrawn on each location update so only
     * one is ever shown.
     */
    private Circle mRadius;
    private Switch mNotificationsSwitch;

    /**
     * Wall-clock time in milliseconds of the latest sighting batch, set on the callback's thread
     * before the redraw is posted.
     */
    public long lastPokemonUpdate;

    private static final String TAG = "PokeMap";

    /**
     * Runs when the user flips the switch, and also when setChecked changes its state in
     * enablePokeAlert, because the listener is attached in onCreate.
     */
    CompoundButton.OnCheckedChangeListener notificationSwitchChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // commit writes synchronously, so the stored flag is in place before the alert is
            // toggled and the service is started.
            PokemonHelper.getSharedPreferences(PokeMap.this).edit().putBoolean(Constants.PREF_NOTIFICATION_ENABLED, isChecked).commit();
            if (isChecked) {
                mPokemonAlert.enableAlert();
            } else {
                mPokemonAlert.disableAlert();
            }
            Intent startServiceIntent = new Intent(PokeMap.this, PokeAlarmService.class);
            startService(startServiceIntent);
        }
    };

    /**
     * Receives sighting batches from the locator; the markers must be changed on the UI thread, so
     * the redraw is posted there.
     */
    PokemonCallback mPokemonCallback = new PokemonCallback() {
        @Override
        public void onNewPokemon(final JSONArray pokemon) {
            lastPokemonUpdate = System.currentTimeMillis();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    placePokemonOnMap(pokemon);
                }
            });
        }
    };

    /**
     * On each fix, recenters the camera and redraws the alert circle at the saved alert radius in
     * meters, filled with a translucent red (alpha 60 of 255).
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onNewLocation(final Location loc) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCurrentLocation(loc.getLatitude(), loc.getLongitude());
                    int radius = PokemonHelper.getSharedPreferences(PokeMap.this).getInt(Constants.PREF_ALERT_RADIUS, Constants.ALERT_RADIUS);
                    if (mRadius != null) mRadius.remove();
                    mRadius = mMap.addCircle(new CircleOptions()
                            .center(new LatLng(loc.getLatitude(), loc.getLongitude()))
                            .radius(radius)
                            .strokeWidth(0.5F)
                            .fillColor(Color.argb(60, 255, 0, 0)));
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poke_map);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, so no code that touches mMap may run in onCreate.
        mapFragment.getMapAsync(this);

        // These are process-wide singletons shared with the alert and the service, so state set
        // here, such as registered callbacks, outlives this activity.
        mPokemonFilter = PokemonFilter.getInstance(this);
        mLocationTracker = LocationTracker.getInstance(this);
        mPokemonLocator = PokemonLocator.getInstance(this);
        mPokemonAlert = PokemonAlert.getInstance(this);
        mPokedex = PokeDex.getInstance(this);
        mNotificationsSwitch = findViewById(R.id.notificationsSwitch);
        mNotificationsSwitch.setOnCheckedChangeListener(notificationSwitchChange);
        mMarkers = new ArrayList<Marker>();

        // Returns at once; the check runs on its own thread.
        checkUpdate();

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void toFilterActivity(View view){
        Intent intent = new Intent(this, FilterActivity.class);
        startActivity(intent);
    }

    public void toSettingsActivity(View view){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Removes only this activity's callbacks, so the singletons stop calling into a destroyed
        // screen; the alert's own callback stays registered.
        mLocationTracker.unregisterCallBack(mLocationCallback);
        mPokemonLocator.unregisterCallBack(mPokemonCallback);
        super.onDestroy();
    }

    /**
     * Replaces all markers with the given batch. It is synchronized because it may be re-entered
     * for the fallback batch, and it must run on the UI thread because it edits the map.
     */
    private synchronized void placePokemonOnMap(JSONArray pokemonArr) {
        JSONArray pokemon = new JSONArray();
        try {
            // Works on a copy parsed from the array's text; if parsing fails, the empty array from
            // above is used, which leads to the fallback below.
            pokemon = new JSONArray(pokemonArr.toString());
        } catch (JSONException e) {
            Log.e(TAG, "error converting array");
        }

        // An empty batch does not wipe the map when the locator still holds earlier sightings;
        // those are drawn instead. An empty batch with no earlier sightings clears every marker.
        if (pokemon.length() == 0) {
            JSONArray lastPokemon = mPokemonLocator.getLastPokemons();
            if (lastPokemon.length() > 0) {
                placePokemonOnMap(lastPokemon);
                return;
            }
        }

        // Remove old markers
        for (Marker marker : mMarkers) marker.remove();
        mMarkers.clear();

        // When this setting is off (it defaults to on), filtered species are still drawn on the
        // map.
        boolean filterOnMap = PokemonHelper.getSharedPreferences(this).getBoolean(Constants.PREF_FILTER_ON_MAP, true);
        // Each iteration is a pokemon
        for (int x = 0; x < pokemon.length(); x++) {
            // Epoch seconds, the same unit as the expiration time it is compared with.
            long currentTime = System.currentTimeMillis() / 1000;
            LatLng pokemonLocation;
            long expTime;
            int id;
            try {
                JSONObject pokemonJSON = pokemon.getJSONObject(x);

                // Check of pokemon is in filter list
                id = PokemonHelper.getPokemonID(pokemonJSON);
                if (mPokemonFilter.isIDFiltered(id) && filterOnMap) continue;

                pokemonLocation = PokemonHelper.getPokemonLatLng(pokemonJSON);

                // A latitude of -1 marks a sighting without a usable position, so it gets no
                // marker.
                if (pokemonLocation.latitude == -1) continue;

                expTime = PokemonHelper.getPokemonExpirationTime(pokemonJSON);
                // Keeps sightings that have not expired yet, and those with -1, which means no
                // known expiry; those show "?" as time left.
                if (expTime >= currentTime || expTime == -1) {
                    // Add marker to map
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(PokemonHelper.getPokemonIconResourceID(this, id));
                    MarkerOptions pokeMarker = new MarkerOptions().icon(icon).position(pokemonLocation);
                    String pokeName = mPokedex.getPokemonName(id);
                    // Only the first character is uppercased; the rest of the name is kept as
                    // returned.
                    pokeName = Character.toUpperCase(pokeName.charAt(0)) + pokeName.substring(1);
                    // The title reads as name, dash, time left, such as "Name - 3 min" for a
                    // sighting expiring in about 3 minutes.
                    pokeMarker = pokeMarker.title(pokeName + " - " + PokemonHelper.timeLeft(expTime));
                    final Marker marker = mMap.addMarker(pokeMarker);
                    marker.showInfoWindow();
                    mMarkers.add(marker);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing PokeLocator response", e);
            }
        }
    }

    /**
     * Draws the cached sightings first so the map is filled before the first callback. It then
     * registers and starts the locator with the default interval, not the saved one that the alert
     * uses.
     */
    private void enablePokemonUpdate() {
        placePokemonOnMap(mPokemonLocator.getLastPokemons());
        mPokemonLocator.registerCallBack(mPokemonCallback);
        mPokemonLocator.startPokemonLocator(Constants.UPDATE_INTERVAL);
    }

    /**
     * Does nothing until the map exists. Every fix recenters the camera; only the first fix in the
     * process also zooms.
     */
    private void setCurrentLocation(double latitude, double longitude) {
        if (mMap != null) {
            LatLng currentLocation = new LatLng(latitude, longitude);
            mMap.moveCamera(CameraUpdateFactory.newLatLng(currentLocation));
            if (mFirstZoom) {
                mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                mFirstZoom = false;
            }
        }
    }

    /**
     * sendLastLocation runs after registration so the cached fix reaches the new callback at once,
     * instead of waiting for the next sensing interval.
     */
    private void enableCurrentLocationUpdate() {
        mLocationTracker.registerCallBack(mLocationCallback);
        mLocationTracker.startSensing(Constants.UPDATE_INTERVAL);
        mLocationTracker.sendLastLocation();
    }

    /**
     * mMap is set before anything else because setupMap and the callbacks registered below all
     * draw on it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setupMap();
        enablePokeAlert();
        enablePokemonUpdate();
        enableCurrentLocationUpdate();

    }

    /**
     * Syncs the switch with the saved flag, which defaults to on. When enabled, it also turns on
     * the alert and starts the service directly, in case setChecked leaves the state unchanged and
     * the listener does not fire.
     */
    private void enablePokeAlert() {
        if (PokemonHelper.getSharedPreferences(this).getBoolean(Constants.PREF_NOTIFICATION_ENABLED, true)) {
            mNotificationsSwitch.setChecked(true);
            mPokemonAlert.enableAlert();
            Intent startServiceIntent = new Intent(this, PokeAlarmService.class);
            startService(startServiceIntent);
        } else {
            mNotificationsSwitch.setChecked(false);
        }
    }

    public void setupMap() {
        mMap.setMyLocationEnabled(true);
        mMap.moveCamera(CameraUpdateFactory.zoomTo(15));
    }

    /**
     * Runs off the UI thread because the update check and the package lookup may block; any
     * exception is only logged.
     */
    public void checkUpdate() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    long lastUpdateCheck = PokemonHelper.getSharedPreferences(PokeMap.this).getLong(Constants.PREF_LAST_APP_UPDATE_CHECK, 0);

                    // Check at most once a day
                    if (lastUpdateCheck <= (System.currentTimeMillis() / 1000) - Constants.APP_UPDATE_INTERVAL) {
                        // The check time is saved before the check itself, so a failed or null
                        // result still waits a full interval before the next try.
                        PokemonHelper.getSharedPreferences(PokeMap.this).edit().putLong(Constants.PREF_LAST_APP_UPDATE_CHECK, System.currentTimeMillis() / 1000).commit();
                        final UpdateCheck.PokeUpdate pokeUpdate = UpdateCheck.checkUpdate();
                        if (pokeUpdate != null) {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            // Only a strictly newer version code on the server triggers the
                            // dialog; an equal or lower one is ignored.
                            if (pInfo.versionCode < pokeUpdate.versionCode) {
                                // The dialog must be built and shown on the UI thread, not on this
                                // worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(PokeMap.this)
                                                .setTitle("Update v" + pokeUpdate.versionNr + " available")
                                                .setMessage(pokeUpdate.updateText + "\nDo you want to download this update?")
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // A bad URL, or no app able to view it, is logged
                                                        // and leaves the dialog closed.
                                                        try {
                                                            String url = pokeUpdate.url;
                                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                                            i.setData(Uri.parse(url));
                                                            startActivity(i);
                                                        } catch (Exception e) {
                                                            Log.e(TAG, "Error starting intent", e);
                                                        }
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.arrow_down_float)
                                                .show();
                                    }
                                });
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error checking update");
                }
            }
        }).start();
    }
}
