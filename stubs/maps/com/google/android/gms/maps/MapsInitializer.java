// Stands in for the Google Maps Android API (not served by any registry here).
// It keeps what the app hands it in plain public fields and draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {}

    public static int initialize(Context context) {
        return 0;
    }
}
