package com.rennevex.pokealarm;

import android.location.Location;

public interface LocationCallback {
  public void onNewLocation(Location loc);
}
