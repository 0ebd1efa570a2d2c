/*
 * Shows one place or walked route on a map screen. onCreate reads the title, coordinates, image
 * URI, route statistics and route points from the launching intent's extras, fills the statistics
 * panel, and asks for the map asynchronously. onMapReady then puts OpenStreetMap tiles under an
 * empty base map, adds a marker whose info window loads the place image with Glide, draws the
 * route as a polyline and moves the camera to the marker or the route. A spinner switches the
 * layer between OSM tiles, the normal map and satellite imagery. The fields that onMapReady and
 * the spinner callback read are the ones set by onCreate and onMapReady.
 */
package com.raltarix.metal.walkandthecity.ui;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.raltarix.metal.walkandthecity.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own map-ready callback and spinner listener, so map and layer state live in the
 * fields below.
 */
public class ItemDetailActivity extends AppCompatActivity implements OnMapReadyCallback, AdapterView.OnItemSelectedListener{

    // Variables that concern the map
    private String title;
    /**
     * A latitude of exactly 0 means "no place" (see onCreate), so a point on the equator gets no
     * marker.
     */
    private double latitude,longitude;
    /**
     * Must be non-null whenever a non-zero latitude arrives, because the marker snippet is built
     * from its string form.
     */
    private Uri imageUri;

    // Variables that concern the osm tile provider
    private MyUrlTileProvider osmTileProvider;
    /**
     * Handle to the OSM overlay added to the map. The spinner removes it through this handle and
     * replaces it when the overlay is re-added, so it always refers to the latest add.
     */
    private TileOverlay osmOverlay;
    /**
     * Template whose {z}, {x} and {y} placeholders MyUrlTileProvider fills for each requested
     * tile.
     */
    private String mUrl;
    private TextView osmLabel;
    private Spinner layerSpinner;

    /**
     * Multiplied by 3.6 for display in km/h, so it is held in metres per second.
     */
    private float speed;
    private float distance;
    /**
     * Duration in milliseconds, shown as hh:mm:ss.
     */
    private long time;
    private float rate;
    /**
     * Selects one of six colour bands for the walkability text.
     */
    private float walkScore;
    private CameraPosition cameraPosition;
    private MapFragment detailMapFragment;
    private GoogleMap detailMap;
    private Marker detailMarker;
    /**
     * Stays null unless a non-zero latitude was received; onMapReady adds a marker only when it is
     * set.
     */
    private MarkerOptions markerOptions;
    /**
     * Null when no route points were passed. When non-null it turns on both the statistics panel
     * and the polyline.
     */
    private ArrayList<LatLng> locations;
    /**
     * Kept so that choosing the OSM layer again re-adds the same overlay configuration.
     */
    private TileOverlayOptions tileOverlayOptions;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Show the Up button in the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Define the url template for the OSM tile source
        mUrl = "http://a.tile.openstreetmap.org/{z}/{x}/{y}.png";

        // 256 by 256 pixels is the size of standard OSM tiles.
        osmTileProvider = new MyUrlTileProvider(256, 256, mUrl);

        // Initialize the Google Maps API
        MapsInitializer.initialize(getApplicationContext());

        // Add a map, unless a recreated activity got its map back with its saved state
        detailMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_detail);
        // A fragment that was found but is not attached is replaced by a new one, so getMapAsync
        // always runs on a fragment that is being added.
        if (detailMapFragment == null || !detailMapFragment.isAdded()) {
            detailMapFragment = MapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.map_detail, detailMapFragment);
            fragmentTransaction.commit();
        }
        // Registers onMapReady, which runs later once the map exists. It adds no marker or route
        // by itself.
        detailMapFragment.getMapAsync(this);

        // Get route details
        Bundle extras = getIntent().getExtras();
        // With no extras, every field keeps its default of 0 or null, so neither a marker nor the
        // route panel appears.
        if (extras != null) {
            this.title = extras.getString("title");
            if(extras.getString("latitude")!= null) {
                // Coordinates arrive as strings. A non-numeric value throws NumberFormatException
                // here.
                this.latitude = Double.valueOf(extras.getString("latitude"));
            }
            if(extras.getString("longitude")!= null) {
                this.longitude = Double.valueOf(extras.getString("longitude"));
            }
            if(extras.getString("uri")!= null) {
                this.imageUri = Uri.parse(extras.getString("uri"));
            }
            // Missing keys read as 0, so absent statistics show as zeros.
            this.speed = extras.getFloat("route_speed");
            this.distance = extras.getFloat("route_distance");
            this.time = extras.getLong("route_time");
            this.rate = extras.getFloat("route_rate");
            this.walkScore = extras.getFloat("route_walk_score");
            if(extras.getSerializable("route_locations")!=null) {
                // The extra must be an ArrayList of LatLng. The unchecked cast does not verify the
                // items, so items of another type would only fail when they are read as LatLng.
                this.locations = (ArrayList) extras.getSerializable("route_locations");
            }
        }
        // imageUri has to be set at this point, because its string form becomes the snippet that
        // the info window later parses back into a URI.
        if (latitude!=0) {
            markerOptions = new MarkerOptions().title(this.title)
                    .snippet(this.imageUri.toString())
                    .position(new LatLng(latitude, longitude));
        }

        // Set the Activity Layout
        actionBar.setTitle(title);
        final RelativeLayout contentFrameLayout = (RelativeLayout) findViewById(R.id.info_window_detail_map);
        // The panel is hidden by default and is shown only for routes.
        contentFrameLayout.setVisibility(View.INVISIBLE);
        if(locations!=null) {
            contentFrameLayout.setVisibility(View.VISIBLE);
            TextView route_speed = (TextView) findViewById(R.id.my_routes_list_speed);
            TextView route_distance = (TextView) findViewById(R.id.my_routes_list_distance);
            TextView route_time = (TextView) findViewById(R.id.my_routes_list_time);
            // Band limits are inclusive upper bounds. For example, a score of 30 fails the <=25
            // test and passes <=40, giving the second colour; any score above 85 gets the red
            // band.
            TextView route_walkability = (TextView) findViewById(R.id.my_routes_list_walkscore);

            // Set colour for walkability score
            if(walkScore<=25){
                route_walkability.setText("Walkability Score: " +String.format("%.2f",walkScore));
                route_walkability.setTextColor(Color.rgb(40,146,199));
            } else if (walkScore<=40){
                route_walkability.setText("Walkability Score: " +String.format("%.2f",walkScore));
                route_walkability.setTextColor(Color.rgb(140,184,164));
            } else if (walkScore<=55){
                route_walkability.setText("Walkability Score: " +String.format("%.2f",walkScore));
                route_walkability.setTextColor(Color.rgb(215,227,125));
            } else if (walkScore<=70){
                route_walkability.setText("Walkability Score: " +String.format("%.2f",walkScore));
                route_walkability.setTextColor(Color.rgb(252,207,81));
            } else if (walkScore<=85){
                route_walkability.setText("Walkability Score: " +String.format("%.2f",walkScore));
                route_walkability.setTextColor(Color.rgb(247,122,45));
            } else{
                route_walkability.setText("Walkability Score: " +String.format("%.2f",walkScore));
                route_walkability.setTextColor(Color.rgb(232,21,21));
            }


            // Hours are not wrapped into days. For example, 3725000 ms gives 1 hour, 62 % 60 = 2
            // minutes and 3725 % 60 = 5 seconds, so "01:02:05"; 25 hours shows as "25".
            String hms = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));
            // For example, 1.5 m/s times 3.6 is shown as "5.4 km/h".
            route_speed.setText(String.format("%.1f km/h",(speed*3.6f)));
            route_distance.setText(String.format("%.1f m",distance));
            route_time.setText(hms);
        }

        // Made visible only while the OSM layer is selected.
        osmLabel = (TextView) findViewById(R.id.osm_label);
        // We need to find the spinner layers Spinner from the layout and set the adapter to it
        layerSpinner = (Spinner) findViewById(R.id.spinner_layers);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.layers_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        layerSpinner.setAdapter(adapter);

        // Set the listener and pass the result to the onItemSelected() callback method
        layerSpinner.setOnItemSelectedListener(this);

    }

    /**
     * Set the up button action
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button finishes this activity, just like Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void onBackPressed() {
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored for onItemSelected. Until this runs, that callback finds detailMap null and
        // changes only the label.
        detailMap = googleMap;
        LatLng receivedLatLng = null;

        // Add the marker
        if(markerOptions!=null) {
            // Kept so the info window adapter can refer to it.
            this.detailMarker = detailMap.addMarker(markerOptions);
            receivedLatLng = new LatLng(latitude, longitude);
        }
        // Restrict the zoom level of the map
        detailMap.setMaxZoomPreference(19);

        // With no base map, only the OSM overlay supplies map imagery.
        detailMap.setMapType(GoogleMap.MAP_TYPE_NONE);

        // Add the OSM tiles as an overlay below the map
        tileOverlayOptions =  new TileOverlayOptions()
                .tileProvider(osmTileProvider).zIndex(-1);

        // zIndex -1 keeps the tiles beneath other tile overlays. The returned handle is what the
        // spinner later removes.
        osmOverlay = detailMap.addTileOverlay(tileOverlayOptions);

        // Zoom to a specific Location on the Map
        if(receivedLatLng != null ) {
            // Centres the map on the received place at street-level zoom 17.
            cameraPosition = new CameraPosition.Builder()
                    .target(receivedLatLng)      // Sets the center of the map
                    .zoom(17)                   // Sets the zoom
                    .build();                   // Creates a CameraPosition from the builder
            detailMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            // An info window adapter is installed only when a marker was added.
            detailMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                private Uri popImage;
                @Override
                public View getInfoContents(Marker marker) {
                    final Marker mMarker = detailMarker;

                    if (mMarker != null && mMarker.isInfoWindowShown()) {
                        mMarker.showInfoWindow();
                    }
                    return null;
                }

                @Override
                public View getInfoWindow(final Marker marker) {
                    // Points detailMarker at the marker whose window is being drawn.
                    detailMarker = marker;

                    // Creating the image URI
                    popImage = Uri.parse(detailMarker.getSnippet());

                    // Initialize the infoWindow
                    final View popupView = getLayoutInflater().inflate(R.layout.map_info_window, null);

                    // The image view belongs to a fresh layout, inflated each time the window is
                    // drawn.
                    final ImageView popupImage  = (ImageView) popupView.findViewById(R.id.info_image);

                    //Send the loading image to the imageView. The map draws the window once, so
                    // a photo that was not yet cached has the window drawn again once it loads.
                    Glide.with(getApplicationContext()).load(popImage)
                            .listener(new RequestListener<Uri, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, Uri model, Target<GlideDrawable> target,
                                                           boolean isFirstResource) {
                                    // Returning false leaves Glide's default failure handling in
                                    // place.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, Uri model,
                                                               Target<GlideDrawable> target,
                                                               boolean isFromMemoryCache, boolean isFirstResource) {
                                    // The map draws the window as a static image, so
                                    // showInfoWindow is called again to redraw it with the loaded
                                    // photo. On that second pass the photo comes from the memory
                                    // cache, so the check stops the redraw from repeating forever.
                                    if (!isFromMemoryCache && marker.isInfoWindowShown()) {
                                        marker.showInfoWindow();
                                    }
                                    // Returning false lets Glide put the image into popupImage
                                    // itself.
                                    return false;
                                }
                            })
                            .into(popupImage);

                    // The title shown is the one the marker was created with, which came from the
                    // "title" extra.
                    String infoTitle = detailMarker.getTitle();
                    final TextView infoTitle_text  = (TextView) popupView.findViewById(R.id.info_title);
                    infoTitle_text.setText(infoTitle);

                    return popupView;
                }
            });
        }
        // The route is drawn as a 10-pixel line in the app's primary colour through the points in
        // list order.
        if(locations!=null){
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.addAll(locations);
            lineOptions.width(10);
            lineOptions.color(getResources().getColor(R.color.colorPrimary));

            Log.d("onPostExecute","onPostExecute lineoptions decoded");

            detailMap.addPolyline(lineOptions);

            LatLng lastPoint = null;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            if(locations!= null) {
                for ( LatLng point : locations ) {
                    builder.include(new LatLng(point.latitude, point.longitude));
                    lastPoint = point;
                }
            }

            // lastPoint stays null only for an empty list. That guard matters because
            // LatLngBounds.Builder.build throws when no point was included.
            if (lastPoint != null) {

                LatLngBounds bounds = builder.build();

                // Padding is in pixels, measured from each edge of the given width and height.
                int padding = 5; // offset from edges of the map in pixels

                // The explicit width and height come from the whole display, not from the map
                // view. The bounds are therefore fitted to the screen size, and this form of
                // newLatLngBounds does not depend on the map view's layout size.
                Display display = getWindowManager().getDefaultDisplay();
                Point outSize = new Point();
                display.getSize(outSize);
                int width = outSize.x;
                int height = outSize.y;

                if (bounds != null && detailMap != null ) {
                    // When both a marker and a route exist, this animation runs after the zoom-17
                    // animation on the marker and replaces it, so the route framing wins.
                    detailMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
                }


            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        // We are using a switch statement between the possible base map and overlay tile options

        if(pos==0){
            // The label is shown on the OSM layer only (position 0).
            osmLabel.setVisibility(View.VISIBLE);
            osmLabel.setTextColor(getResources().getColor(R.color.colorPrimary));
        }else{
            osmLabel.setVisibility(View.INVISIBLE);
        }

        // Positions follow the order of R.array.layers_array: 0 is OSM tiles, 1 is the normal map,
        // 2 is satellite. Other positions change only the label.
        switch (pos) {
            case 0:
                if(detailMap != null) {
                    detailMap.setMapType(GoogleMap.MAP_TYPE_NONE);

                    if(osmOverlay != null) {
                        // Removing before adding prevents two OSM overlays from stacking.
                        // osmOverlay is reassigned so the next switch removes the new overlay.
                        osmOverlay.remove();
                        osmOverlay = detailMap.addTileOverlay(tileOverlayOptions);
                    }
                }
                break;
            case 1:
                if(detailMap != null) {
                    // The OSM overlay is taken off so the map's own base layer shows.
                    detailMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    if(osmOverlay != null) {
                        // The handle is kept after removal so that a later switch back to position
                        // 0 can call remove and add again.
                        osmOverlay.remove();
                    }
                }
                break;
            case 2:
                if(detailMap != null) {
                    detailMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

                    if(osmOverlay != null) {
                        osmOverlay.remove();
                    }
                }
                break;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Custom URLTileProvider implementation. Helps us add our custom tile source to fragment
     */
    private class MyUrlTileProvider extends UrlTileProvider {

        private String baseUrl;

        /**
         * Width and height are the tile size in pixels, passed on to UrlTileProvider.
         */
        MyUrlTileProvider(int width, int height, String url) {
            super(width, height);
            baseUrl = url;
        }

        @Override
        public URL getTileUrl(int x, int y, int zoom) {

            try {
                // Placeholders are replaced as plain text. For example, zoom 3, x 4, y 2 gives
                // ".../3/4/2.png".
                return new URL(baseUrl.replace("{z}", "" + zoom).

                        replace("{x}", "" + x).

                        replace("{y}", "" + y));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // A null URL tells the map that no tile is available for these coordinates, so it
            // draws nothing there.
            return null;
        }
    }
}
