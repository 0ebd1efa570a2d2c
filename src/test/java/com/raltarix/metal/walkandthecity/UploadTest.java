/*
 * Tests uploads from the route and feature lists. A click on a row's upload button opens the
 * licence dialog, unless it was skipped earlier, and accepting it either asks the user to sign in,
 * when there is no token, or starts the upload. A successful upload sets uploaded = 1 in the
 * provider, and the row's status view then shows "Uploaded". The request bodies are checked
 * through what the app logs under the tags "query", "Json", "encode" and "filejsonID", which read
 * the first entry only. The failure cases covered are a refusing server, a missing photo, a TLS
 * handshake that cannot complete and a session the server does not know; each must leave its row
 * not uploaded and offered again.
 */
package com.raltarix.metal.walkandthecity;

import static com.raltarix.metal.walkandthecity.TestSupport.count;
import static com.raltarix.metal.walkandthecity.TestSupport.dialog;
import static com.raltarix.metal.walkandthecity.TestSupport.feature;
import static com.raltarix.metal.walkandthecity.TestSupport.press;
import static com.raltarix.metal.walkandthecity.TestSupport.route;
import static com.raltarix.metal.walkandthecity.TestSupport.row;
import static com.raltarix.metal.walkandthecity.TestSupport.signIn;
import static com.raltarix.metal.walkandthecity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.raltarix.metal.walkandthecity.provider.FeedContract;
import com.raltarix.metal.walkandthecity.provider.RoutesFeedContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Compared verbatim with the dialog message, so any change to the app's text must be made here
     * too.
     */
    private static final String SIGN_IN_PROMPT =
            "You need to sign in in order to upload data. Would you like to login now?";

    /**
     * Reads the latest dialog, so it reflects whichever dialog opened last.
     */
    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Fetches the row anew on each call, so a row rebound after the loader reloads is read rather
     * than a stale view.
     */
    private static String uploadState(RecyclerView list, int position, int id) throws Exception {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    @Test
    public void routeUploadPostsTheNodeAndMarksTheRow() throws Exception {
        signIn("walker", "walk123");
        // Quotes in the title check JSON escaping; the two points check the order of the
        // LINESTRING.
        route("r1", "Harbour \"walk\"", 47.5f, 0, new double[]{37.98, 23.73}, new double[]{37.99, 23.75});
        final MyRoutesListActivity activity = Robolectric.buildActivity(MyRoutesListActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.myroutes_list);
        // countRoutes reads "1" once the one stored route is loaded and "" after its upload, as
        // checked further down.
        until(() -> "1".equals(activity.countRoutes));

        row(list, 0).findViewById(R.id.my_routes_list_upload).performClick();
        // Positive on the licence dialog starts the upload, since the user signed in first.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        until(() -> count(RoutesFeedContract.Entry.CONTENT_URI, "uploaded = 1") == 1);
        until(() -> "Uploaded".equals(uploadState(list, 0, R.id.my_routes_list_uploadOk)));
        until(() -> "".equals(activity.countRoutes));
        assertEquals("Upload Succesful!", message());
        String node = ShadowLog.getLogsForTag("query").get(0).msg;
        assertTrue(node.startsWith("{\"type\":\"route\", \"title\": \"Harbour \\\"walk\\\"\", "));
        // Each point is written longitude first, in insertion order: {37.98, 23.73} becomes "23.73
        // 37.98".
        assertTrue(node.contains("\"geom\":\"LINESTRING (23.73 37.98, 23.75 37.99)\""));
        for (int i = 1; i <= 9; i++) {
            // Stored i/2 is posted as 10*i, a factor of 20: rate_9 is 4.5 and arrives as "90".
            assertTrue(node.contains("\"field_field_rate_" + i + "\":{\"und\":[{\"rating\":\"" + 10 * i + "\"}]}"));
        }
        // Stored codes 1, 2 and 3 arrive as target ids 19, 24 and 29 respectively.
        assertTrue(node.contains("\"field_do_you_live_in_this_city_o\":{\"und\":{\"target_id\":\"19\"}}"));
        assertTrue(node.contains("\"field_how_often_do_you_choose_to\":{\"und\":{\"target_id\":\"24\"}}"));
        assertTrue(node.contains("\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"29\"}}"));
        // The stored 3723000 ms arrives as whole seconds.
        assertTrue(node.contains("\"field_time\":{\"und\":[{\"value\":\"3723\"}]}"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void featureUploadPostsThePhotoThenTheNode() throws Exception {
        signIn("walker", "walk123");
        feature("f1", "Bench", 0);
        final RecyclerView list = Robolectric.buildActivity(MyFeatureListActivity.class).setup().get()
                .findViewById(R.id.myfeature_list);
        row(list, 0).findViewById(R.id.my_features_list_upload).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        until(() -> count(FeedContract.Entry.CONTENT_URI, "uploaded = 1") == 1);
        until(() -> "Uploaded".equals(uploadState(list, 0, R.id.my_feature_list_uploadOk)));
        // A JPEG starts with FF D8 FF, "/9j/" in Base64.
        assertTrue(ShadowLog.getLogsForTag("encode").get(0).msg.startsWith("\"/9j/"));
        // The id is whatever the server assigned, so it is read from the log rather than
        // predicted.
        String fid = ShadowLog.getLogsForTag("filejsonID").get(0).msg;
        String node = ShadowLog.getLogsForTag("Json").get(0).msg;
        assertTrue(node.contains("\"geom\":\"POINT (23.73 37.98)\""));
        assertTrue(node.contains("{\"fid\":\"" + fid + "\"}, {\"uri\":\"public://f1.jpg\"}"));
        // The stored type_id 7 is posted unchanged as the target id.
        assertTrue(node.contains("\"field_feature_type\":{\"und\":{\"target_id\":\"7\"}}"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void failedFeatureUploadSaysSoAndOffersTheRowAgain() throws Exception {
        signIn("walker", "walk123");
        // The server refuses a node without a title; the second feature's photo is gone.
        feature("f1", "", 0);
        // delete() returning true proves the photo existed, so the row now points at a missing
        // file.
        assertTrue(feature("f2", "Bench", 0).delete());
        RecyclerView list = Robolectric.buildActivity(MyFeatureListActivity.class).setup().get()
                .findViewById(R.id.myfeature_list);
        // Both rows must fail the same way: the button comes back usable, the failure message
        // shows and the status stays empty.
        for (int position = 0; position < 2; position++) {
            final View upload = row(list, position).findViewById(R.id.my_features_list_upload);
            upload.performClick();
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            // Waiting for the button to be both visible and enabled again means the attempt has
            // ended.
            until(() -> upload.getVisibility() == View.VISIBLE && upload.isEnabled());
            assertEquals("Upload failed, please try again", message());
            assertEquals("", uploadState(list, position, R.id.my_feature_list_uploadOk));
        }
        assertEquals(0, count(FeedContract.Entry.CONTENT_URI, "uploaded = 1"));
    }

    @Test
    public void droppedConnectionAfterASuccessOffersTheRouteAgain() throws Exception {
        signIn("walker", "walk123");
        // Routes without geopoints are enough here; only the upload outcome matters.
        route("r1", "First", 10, 0);
        route("r2", "Second", 10, 0);
        MyRoutesListActivity activity = Robolectric.buildActivity(MyRoutesListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.myroutes_list);
        row(list, 0).findViewById(R.id.my_routes_list_upload).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The first upload succeeds with the normal trust settings before the connection is
        // broken.
        until(() -> count(RoutesFeedContract.Entry.CONTENT_URI, "uploaded = 1") == 1);

        // No certificate is trusted, so the connection fails before any answer.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext none = SSLContext.getInstance("TLS");
        // Null key managers and random source take the defaults; the empty trust manager array is
        // what refuses every server certificate.
        none.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(none.getSocketFactory());
        try {
            final View upload = row(list, 1).findViewById(R.id.my_routes_list_upload);
            upload.performClick();
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            until(() -> upload.getVisibility() == View.VISIBLE && upload.isEnabled());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        assertEquals("Upload failed, please try again", message());
        // The earlier success must not mark the second route.
        assertEquals(0, count(RoutesFeedContract.Entry.CONTENT_URI, "uploaded = 1 AND title = 'Second'"));
    }

    @Test
    public void withoutATokenTheUploadOffersSignInAndPostsNothing() throws Exception {
        // No signIn call, so no token is stored.
        route("r1", "Harbour walk", 47.5f, 0, new double[]{37.98, 23.73}, new double[]{37.99, 23.75});
        MyRoutesListActivity activity = Robolectric.buildActivity(MyRoutesListActivity.class).setup().get();
        View upload = row(activity.findViewById(R.id.myroutes_list), 0).findViewById(R.id.my_routes_list_upload);
        upload.performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals(SIGN_IN_PROMPT, message());
        // Positive on the sign-in prompt must start LoginActivity.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, upload.getVisibility());
        // Nothing was logged under "query", so nothing was posted.
        assertTrue(ShadowLog.getLogsForTag("query").isEmpty());
    }

    @Test
    public void licenceBoxTickedAtOkSkipsTheLicenceNextTime() throws Exception {
        // No sign-in here, so accepting the licence is followed by the sign-in prompt.
        route("r1", "Harbour walk", 47.5f, 0);
        MyRoutesListActivity activity = Robolectric.buildActivity(MyRoutesListActivity.class).setup().get();
        View upload = row(activity.findViewById(R.id.myroutes_list), 0).findViewById(R.id.my_routes_list_upload);

        // Cancel keeps the licence for the next time, even with the box ticked.
        upload.performClick();
        ((CheckBox) dialog().findViewById(R.id.skip)).setChecked(true);
        // Cancel with the box ticked must not record the skip; the next click shows the licence
        // again.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        upload.performClick();
        assertTrue(message().contains("European Union Public Licence"));

        ((CheckBox) dialog().findViewById(R.id.skip)).setChecked(true);
        // OK with the box ticked records the skip; the sign-in prompt that follows is dismissed
        // with its negative button.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // Counts the dialogs shown so far, so that exactly one more can be expected.
        int shown = ShadowDialog.getShownDialogs().size();

        upload.performClick();
        assertEquals(SIGN_IN_PROMPT, message());
        // Only the sign-in prompt opens, proving the licence was skipped.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedUploadSaysSoAndLeavesTheRowNotUploaded() throws Exception {
        signIn("walker", "walk123");
        route("r1", "First", 10, 0, new double[]{37.98, 23.73}, new double[]{37.99, 23.75});
        route("r2", "Second", 10, 0, new double[]{38.98, 24.73}, new double[]{38.99, 24.75});
        MyRoutesListActivity activity = Robolectric.buildActivity(MyRoutesListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.myroutes_list);
        row(list, 0).findViewById(R.id.my_routes_list_upload).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        until(() -> count(RoutesFeedContract.Entry.CONTENT_URI, "uploaded = 1") == 1);

        // A session that the server no longer knows; an earlier success must not count for it.
        activity.sessionID = "gone";
        row(list, 1).findViewById(R.id.my_routes_list_upload).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The failure arrives asynchronously, so the message is polled.
        until(() -> "Upload failed, please try again".equals(message()));
        assertEquals(1, count(RoutesFeedContract.Entry.CONTENT_URI, "uploaded = 1"));
        assertEquals(0, count(RoutesFeedContract.Entry.CONTENT_URI, "uploaded = 1 AND title = 'Second'"));
        // The refused row's button is offered again.
        assertTrue(row(list, 1).findViewById(R.id.my_routes_list_upload).isEnabled());
    }
}
