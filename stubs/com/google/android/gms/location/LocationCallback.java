// Stand-in for Google Play services' LocationCallback (com.google.android.gms.location): Play
// services is absent here.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
