/*
 * Robolectric tests for the routes and features list screens, over rows stored through
 * TestSupport. They check what each row shows and that recycled row views show their own upload
 * state while scrolling. They also check that a confirmed delete removes the right rows, a route's
 * geopoints and a feature's image file, and that a declined delete keeps everything. The fourth
 * argument of route and feature is the uploaded flag, and 1 shows as Uploaded. Each list is built
 * as a fresh activity, and asynchronous results are awaited with until.
 */
package com.raltarix.metal.walkandthecity;

import static com.raltarix.metal.walkandthecity.TestSupport.count;
import static com.raltarix.metal.walkandthecity.TestSupport.dialog;
import static com.raltarix.metal.walkandthecity.TestSupport.feature;
import static com.raltarix.metal.walkandthecity.TestSupport.press;
import static com.raltarix.metal.walkandthecity.TestSupport.route;
import static com.raltarix.metal.walkandthecity.TestSupport.row;
import static com.raltarix.metal.walkandthecity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltarix.metal.walkandthecity.provider.FeedContract;
import com.raltarix.metal.walkandthecity.provider.GeopointsFeedContract;
import com.raltarix.metal.walkandthecity.provider.RoutesFeedContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static RecyclerView routesList() {
        // Each call builds a new activity, so rows stored earlier are read afresh.
        return Robolectric.buildActivity(MyRoutesListActivity.class).setup().get().findViewById(R.id.myroutes_list);
    }

    private static RecyclerView featuresList() {
        return Robolectric.buildActivity(MyFeatureListActivity.class).setup().get().findViewById(R.id.myfeature_list);
    }

    @Test
    public void routesListShowsEachRoute() throws Exception {
        route("r1", "Harbour walk", 47.5f, 0, new double[]{37.98, 23.73});
        // r1 is not uploaded and has one point; r2 is uploaded and has none.
        route("r2", "Old town", 90f, 1);
        RecyclerView list = routesList();

        View first = row(list, 0);
        assertEquals("Harbour walk", text(first, R.id.my_routes_list_title));
        assertEquals("Harbour walk description", text(first, R.id.my_routes_list_description));
        // Scores show with two decimals, so 47.5 appears as 47.50; the colour depends on the
        // score, 47.5 here and 90 in the second row.
        assertEquals("Walkability Score: 47.50", text(first, R.id.my_routes_list_walkscore));
        assertEquals(Color.rgb(215, 227, 125),
                ((TextView) first.findViewById(R.id.my_routes_list_walkscore)).getCurrentTextColor());
        assertEquals("5.4 km/h", text(first, R.id.my_routes_list_speed));
        assertEquals("1234.5 m", text(first, R.id.my_routes_list_distance));
        assertEquals("01:02:03", text(first, R.id.my_routes_list_time));
        // A route not yet uploaded shows no label and keeps its upload button visible; the second
        // row shows the reverse.
        assertEquals("", text(first, R.id.my_routes_list_uploadOk));
        assertEquals(View.VISIBLE, first.findViewById(R.id.my_routes_list_upload).getVisibility());

        View second = row(list, 1);
        assertEquals(Color.rgb(232, 21, 21),
                ((TextView) second.findViewById(R.id.my_routes_list_walkscore)).getCurrentTextColor());
        assertEquals("Uploaded", text(second, R.id.my_routes_list_uploadOk));
        assertEquals(View.INVISIBLE, second.findViewById(R.id.my_routes_list_upload).getVisibility());
    }

    @Test
    public void featuresListShowsEachFeatureWithItsPhoto() throws Exception {
        feature("f1", "Bench", 0);
        final View row = row(featuresList(), 0);
        assertEquals("Bench", text(row, R.id.my_feature_list_title));
        assertEquals("Bench body", text(row, R.id.my_feature_list_body));
        // The photo loads asynchronously, so the test waits for a drawable.
        until(() -> ((ImageView) row.findViewById(R.id.my_feature_list_image)).getDrawable() != null);
    }

    @Test
    public void rowsReusedWhileScrollingShowTheirOwnUploadState() throws Exception {
        // Only row 0 of each list is uploaded and the 12 rows after it are not, so a view recycled
        // from position 0 that kept its old state would fail the checks.
        route("r0", "Sent", 10, 1);
        feature("f0", "Sent", 1);
        for (int i = 1; i <= 12; i++) {
            route("r" + i, "Route " + i, 10, 0);
            feature("f" + i, "Feature " + i, 0);
        }
        RecyclerView[] lists = {routesList(), featuresList()};
        int[][] ids = {{R.id.my_routes_list_uploadOk, R.id.my_routes_list_upload},
                {R.id.my_feature_list_uploadOk, R.id.my_features_list_upload}};
        for (int l = 0; l < 2; l++) {
            assertEquals("Uploaded", text(row(lists[l], 0), ids[l][0]));
            // 200 steps of 50 pixels scroll 10000 pixels, and the rows on screen are checked after
            // each step.
            for (int step = 0; step < 200; step++) {
                lists[l].scrollBy(0, 50);
                for (int i = 0; i < lists[l].getChildCount(); i++) {
                    View row = lists[l].getChildAt(i);
                    // Position 0 is skipped because it is the one uploaded row.
                    if (lists[l].getChildAdapterPosition(row) > 0) {
                        assertEquals("", text(row, ids[l][0]));
                        assertTrue(row.findViewById(ids[l][1]).isEnabled());
                    }
                }
            }
            // The last child being position 12 shows that the scrolling reached the final row.
            assertEquals(12, lists[l].getChildAdapterPosition(lists[l].getChildAt(lists[l].getChildCount() - 1)));
        }
    }

    @Test
    public void deletingARouteRemovesOnlyItsOwnGeopoints() throws Exception {
        // r1 owns two geopoints and r2 owns one, so the counts show whether the delete touched
        // only route_id r1.
        route("r1", "Gone", 10, 0, new double[]{37.0, 23.0}, new double[]{37.1, 23.1});
        route("r2", "Kept", 10, 0, new double[]{38.0, 24.0});
        RecyclerView list = routesList();
        // The delete button opens a confirmation dialog, which is answered below.
        row(list, 0).findViewById(R.id.my_routes_list_delete).performClick();

        AlertDialog confirm = dialog();
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        assertEquals(0, count(RoutesFeedContract.Entry.CONTENT_URI, "title = 'Gone'"));
        assertEquals(1, count(RoutesFeedContract.Entry.CONTENT_URI, null));
        assertEquals(0, count(GeopointsFeedContract.Entry.CONTENT_URI, "route_id = 'r1'"));
        assertEquals(1, count(GeopointsFeedContract.Entry.CONTENT_URI, "route_id = 'r2'"));
        // The adapter's count changes asynchronously after the delete, so it is awaited.
        until(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void deletingAFeatureRemovesItsRowThenItsImage() throws Exception {
        // feature returns the stored image file, so its removal can be checked.
        File img = feature("f1", "Gone", 0);
        feature("f2", "Kept", 0);
        RecyclerView list = featuresList();
        row(list, 0).findViewById(R.id.my_features_list_delete).performClick();

        // No keeps everything.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, count(FeedContract.Entry.CONTENT_URI, null));

        row(list, 0).findViewById(R.id.my_features_list_delete).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count(FeedContract.Entry.CONTENT_URI, "title = 'Gone'"));
        assertFalse(img.exists());
        // The other feature's image, in the same folder and named by its entry id, must survive.
        assertTrue(new File(img.getParent(), "f2.jpg").exists());
    }
}
