/*
 * Robolectric tests for the detail screen, each reached the way a user reaches it. Rows are stored
 * through TestSupport's route or feature, a list screen is built and its first row clicked, and
 * the detail activity is built from the intent that click started. The tests check the route stats
 * and colour, the line, marker and camera on the map, and the info window photo. They also check
 * that recreation keeps a single map fragment and how the layer spinner sets the map type. Map
 * state is read from the GoogleMap's fields once map() has waited for the map to be ready.
 */
package com.raltarix.metal.walkandthecity;

import static com.raltarix.metal.walkandthecity.TestSupport.feature;
import static com.raltarix.metal.walkandthecity.TestSupport.route;
import static com.raltarix.metal.walkandthecity.TestSupport.row;
import static com.raltarix.metal.walkandthecity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.raltarix.metal.walkandthecity.ui.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the first row of a list screen and opens the detail screen it starts. */
    private static ItemDetailActivity openFirst(Class<? extends BaseActivity> listScreen, int listId)
            throws Exception {
        BaseActivity list = Robolectric.buildActivity(listScreen).setup().get();
        row(list.findViewById(listId), 0).performClick();
        // The next started activity is the intent the click produced, so the detail screen gets
        // exactly the extras the list put on it.
        return Robolectric.buildActivity(ItemDetailActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
    }

    private static GoogleMap map(final ItemDetailActivity detail) throws Exception {
        final MapFragment fragment = (MapFragment) detail.getFragmentManager().findFragmentById(R.id.map_detail);
        // The map counts as ready once its one tile overlay is on; the spinner test shows this
        // overlay belongs to the default position 0.
        until(() -> fragment.map.tileOverlays.size() == 1);
        return fragment.map;
    }

    @Test
    public void routeDetailShowsItsStatsAndLine() throws Exception {
        // The fourth argument 0 leaves the route not uploaded; the three pairs are latitude and
        // longitude of its points in order.
        route("r1", "Harbour walk", 72f, 0,
                new double[]{37.98, 23.73}, new double[]{37.99, 23.75}, new double[]{37.97, 23.74});
        ItemDetailActivity detail = openFirst(MyRoutesListActivity.class, R.id.myroutes_list);

        assertEquals("Harbour walk", detail.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.info_window_detail_map).getVisibility());
        assertEquals("5.4 km/h", text(detail, R.id.my_routes_list_speed));
        assertEquals("1234.5 m", text(detail, R.id.my_routes_list_distance));
        assertEquals("01:02:03", text(detail, R.id.my_routes_list_time));
        assertEquals("Walkability Score: 72.00", text(detail, R.id.my_routes_list_walkscore));
        // A score of 72 gets this orange; ListsTest expects other colours for 47.5 and 90.
        assertEquals(Color.rgb(247, 122, 45),
                ((TextView) detail.findViewById(R.id.my_routes_list_walkscore)).getCurrentTextColor());

        GoogleMap map = map(detail);
        assertEquals(Arrays.asList(new LatLng(37.98, 23.73), new LatLng(37.99, 23.75), new LatLng(37.97, 23.74)),
                map.polylines.get(0).points);
        // A route is drawn as a line only, with no marker.
        assertTrue(map.markers.isEmpty());
        CameraUpdate fit = map.camera;
        // The bounds come from the extremes of the points: latitudes 37.98, 37.99 and 37.97 give
        // 37.97 to 37.99, and longitudes 23.73, 23.75 and 23.74 give 23.73 to 23.75.
        assertEquals(new LatLng(37.97, 23.73), fit.bounds.southwest);
        assertEquals(new LatLng(37.99, 23.75), fit.bounds.northeast);
        assertEquals(5, fit.padding);
    }

    @Test
    public void featureDetailShowsItsMarkerAndPhoto() throws Exception {
        feature("f1", "Bench", 0);
        ItemDetailActivity detail = openFirst(MyFeatureListActivity.class, R.id.myfeature_list);
        // A feature hides the info panel that a route shows.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.info_window_detail_map).getVisibility());

        GoogleMap map = map(detail);
        Marker marker = map.markers.get(0);
        assertEquals("Bench", marker.getTitle());
        assertEquals(new LatLng(37.98, 23.73), marker.getPosition());
        // A feature centres the camera on its one point at zoom 17 instead of fitting bounds.
        assertEquals(17f, map.camera.position.zoom, 0f);

        marker.showInfoWindow();
        assertTrue(marker.isInfoWindowShown());
        // The first window is kept so that the check below can tell when the map has built a new
        // one.
        final View window = marker.infoWindow;
        assertEquals("Bench", ((TextView) window.findViewById(R.id.info_title)).getText().toString());
        until(() -> ((ImageView) window.findViewById(R.id.info_image)).getDrawable() != null);
        // The map draws a window once, so the loaded photo has the window drawn again.
        until(() -> marker.infoWindow != window);
        assertNotNull(((ImageView) marker.infoWindow.findViewById(R.id.info_image)).getDrawable());
    }

    @Test
    public void recreatedDetailKeepsOneMapWithItsMarker() throws Exception {
        feature("f1", "Bench", 0);
        BaseActivity list = Robolectric.buildActivity(MyFeatureListActivity.class).setup().get();
        row(list.findViewById(R.id.myfeature_list), 0).performClick();
        ActivityController<ItemDetailActivity> detail = Robolectric.buildActivity(ItemDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        map(detail.get());

        // recreate destroys and rebuilds the activity from its saved state; the restored fragments
        // must not gain a second MapFragment.
        detail.recreate();
        int maps = 0;
        for (Fragment fragment : detail.get().getFragmentManager().getFragments()) {
            maps += fragment instanceof MapFragment ? 1 : 0;
        }
        assertEquals(1, maps);
        // The rebuilt map must become ready again and carry the marker.
        assertEquals("Bench", map(detail.get()).markers.get(0).getTitle());
    }

    @Test
    public void layerSpinnerSwitchesBetweenOsmNormalAndSatellite() throws Exception {
        feature("f1", "Bench", 0);
        ItemDetailActivity detail = openFirst(MyFeatureListActivity.class, R.id.myfeature_list);
        final GoogleMap map = map(detail);
        // Position 0 is the default: no built-in base map, with tiles drawn by the single overlay.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.mapType);
        Spinner layers = detail.findViewById(R.id.spinner_layers);
        View osmLabel = detail.findViewById(R.id.osm_label);

        layers.setSelection(1);
        until(() -> map.mapType == GoogleMap.MAP_TYPE_NORMAL);
        // A built-in map type removes the overlay and hides the osm label.
        assertTrue(map.tileOverlays.isEmpty());
        assertEquals(View.INVISIBLE, osmLabel.getVisibility());

        layers.setSelection(2);
        until(() -> map.mapType == GoogleMap.MAP_TYPE_SATELLITE);
        assertTrue(map.tileOverlays.isEmpty());

        layers.setSelection(0);
        until(() -> map.mapType == GoogleMap.MAP_TYPE_NONE);
        // Returning to position 0 adds the overlay again, exactly once.
        assertEquals(1, map.tileOverlays.size());
        assertEquals(View.VISIBLE, osmLabel.getVisibility());
    }
}
