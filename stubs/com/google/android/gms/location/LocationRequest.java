// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): Play
// services is absent here. The platform's providers take only the interval; the client always
// asks both gps and network, as high accuracy does.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
