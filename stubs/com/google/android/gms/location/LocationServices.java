// Stand-in for Google Play services' LocationServices, whose client needs the Play services app:
// it hands out the stand-in FusedLocationProviderClient beside it.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }
}
