// Stands in for the Google Maps Android API (not served by any registry here).
// It keeps what the app hands it in plain public fields and draws nothing.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    public final String title;
    public final String snippet;
    public final LatLng position;
    /** The view the map's InfoWindowAdapter gave on the last showInfoWindow(). */
    public View infoWindow;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.title = options.title;
        this.snippet = options.snippet;
        this.position = options.position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Asks the map's adapter for the view the way a tap on the marker would. */
    public void showInfoWindow() {
        View view = null;
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        if (adapter != null) {
            view = adapter.getInfoWindow(this);
            if (view == null) {
                view = adapter.getInfoContents(this);
            }
        }
        infoWindow = view;
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
