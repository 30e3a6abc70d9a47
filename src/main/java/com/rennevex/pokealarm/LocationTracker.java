package com.rennevex.pokealarm;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class LocationTracker implements LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

  private static final long BALANCED_INTERVAL_MILLISECONDS = 30000;
  private static final long BALANCED_FASTEST_INTERVAL_MILLISECONDS = 30000;
  private static final String TAG = "LocationTracker";

  private GoogleApiClient googleApiClient;
  private boolean active;
  private List<LocationCallback> locationCallbackList;
  private Context context;
  private Location lastLocation;
  private long mInterval = BALANCED_INTERVAL_MILLISECONDS;

  private static LocationTracker instance = null;

  public void registerCallBack(LocationCallback locationCallback) {
    if (!locationCallbackList.contains(locationCallback)) {
      locationCallbackList.add(locationCallback);
    }
  }

  public void unregisterCallBack(LocationCallback locationCallback) {
    if (locationCallbackList.contains(locationCallback)) {
      locationCallbackList.remove(locationCallback);
    }
  }

  public void sendLastLocation() {
    if (lastLocation != null) {
      onLocationChanged(lastLocation);
    }
  }

  protected LocationTracker(Context context) {
    this.context = context;
    locationCallbackList = new ArrayList<LocationCallback>();
    initGoogleApiClient();
  }

  private void initGoogleApiClient() {
    googleApiClient = new GoogleApiClient.Builder(context)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.e(TAG, "Failed to connect to Google Api" + connectionResult.toString());
  }

  @Override
  public void onConnected(Bundle bundle) {
    if (active) {
      LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.e(TAG, "Connection to Google Api is suspended");
  }

  public static LocationTracker getInstance(Context context) {
    if (instance == null) {
      instance = new LocationTracker(context);
    }

    return instance;
  }

  protected LocationRequest createLocationRequest() {
    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    locationRequest.setFastestInterval(mInterval);
    locationRequest.setInterval(mInterval);
    return locationRequest;
  }

  @Override
  public void onLocationChanged(Location loc) {
    lastLocation = loc;
    for (LocationCallback locationCallback : locationCallbackList) {
      locationCallback.onNewLocation(loc);
    }
  }

  public void startSensing() {
    startSensing(Constants.UPDATE_INTERVAL);
  }

  public void startSensing(long interval) {
    if (mInterval != interval) {
      mInterval = interval;
      stopSensing();
    }
    active = true;
    if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
      googleApiClient.connect();
    }
  }

  public void stopSensing() {
    if (googleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
      googleApiClient.disconnect();
    }
    active = false;
  }
}
