// Stand-in for Google Play services' location API (com.google.android.gms.location): Play services,
// the app that does this work on a phone, is absent here. The client hands on to the platform's
// LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
