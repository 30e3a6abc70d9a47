package com.rennevex.pokealarm;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.rennevex.pokealarm.permission.C2D_MESSAGE";
  }
}
