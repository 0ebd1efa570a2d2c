/*
 * Shows the locally saved walking routes in a RecyclerView and lets the user open, delete or
 * upload each one. Loader 0 feeds the adapter with every route, while loaders 2 and 3 count the
 * rows still marked uploaded = 0 in the routes and features tables for the navigation drawer
 * counters. The adapter writes the loaded cursor and context into the activity's mCursor and
 * mContext fields, and every bind and click handler reads them from there. Each bind scans the
 * geopoints table for the route's points, which feed both the detail screen and the upload. An
 * upload runs through a licence dialog, a sign-in check and a connectivity check, then an
 * AsyncTask that POSTs a hand-built JSON node and, on status 200, marks the route row as uploaded.
 */
package com.raltarix.metal.walkandthecity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.raltarix.metal.walkandthecity.provider.FeedContract;
import com.raltarix.metal.walkandthecity.provider.GeopointsFeedContract;
import com.raltarix.metal.walkandthecity.provider.RoutesFeedContract;
import com.raltarix.metal.walkandthecity.ui.ItemDetailActivity;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Displays saved routes.
 */

public class MyRoutesListActivity extends BaseActivity {

    /**
     * Serves both as the loader id for the full route list and as the column index of _id, which
     * is the first entry in PROJECTION and in GEO_PROJECTION.
     */
    public static final int COLUMN_ID = 0;
    /**
     * Name of the private preferences file that holds the "skipMessageRoutes" flag for the licence
     * dialog.
     */
    private static final String PREFS_NAME = "alert_check";
    /**
     * Columns read by loaders 0 and 2. onBindViewHolder finds most of them by name, but it reads
     * _id by index COLUMN_ID, so _id must stay first.
     */
    private static final String[] PROJECTION = {
            "_id",
            "entry_id",
            "title",
            "description",
            "rate_1",
            "rate_2",
            "rate_3",
            "rate_4",
            "rate_5",
            "rate_6",
            "rate_7",
            "rate_8",
            "rate_9",
            "live_or_tourist",
            "frequency",
            "purpose",
            "speed",
            "distance",
            "time",
            "uploaded",
            "walkscore"
    };
    /**
     * Columns of the geopoints table. _id must stay first because the delete handler reads each
     * point's id with getInt(COLUMN_ID).
     */
    private static final String[] GEO_PROJECTION = {
            "_id",
            "entry_id",
            "route_id",
            "latitude",
            "longitude",
    };
    /**
     * Used only by loader 3, whose result is read just for its row count.
     */
    private final String[] PROJECTION_FEATURES = {
            "_id",
            "entry_id",
            "uploaded"
    };
    /**
     * A new adapter is created each time loader 0 finishes.
     */
    private RoutesAdapter adapter;
    /**
     * Set by the RoutesAdapter constructor, so it stays null until loader 0 has delivered data.
     * The delete, upload and success dialogs use it.
     */
    private Context mContext;
    /**
     * The cursor currently shown. The adapter constructor sets it, and getItemCount and every bind
     * read rows from it by position.
     */
    private Cursor mCursor;
    private RecyclerView recyclerView;
    /**
     * Row count of the route list. It is refreshed after loader 0 finishes and stays at its old
     * value if mCursor is null.
     */
    public int items = 0;
    /**
     * Kept from onCreateOptionsMenu so the refresh item can show progress.
     * setRefreshActionButtonState does nothing while it is null.
     */
    private Menu mOptionsMenu;
    /**
     * HTTP status of an upload. It is an activity field, so every addRoute task writes the same
     * variable, and each task resets it to 0 when it starts.
     */
    private int response = 0;


    /**
     * Reads the whole stream as one string. The "\A" delimiter matches only at the start of input,
     * so next() returns everything up to the end, and an empty stream yields "". The platform
     * default charset is used, and the stream is not closed here.
     */
    static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * Inflates this screen into the base layout's content frame, marks the second drawer entry as
     * current and starts the three loaders.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the activity's UI layout
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_main);
        // With a non-null root, inflate attaches the layout to contentFrameLayout and returns that
        // frame. That is why the myroutes_list lookup below through v finds the list.
        View v = getLayoutInflater().inflate(R.layout.activity_myroutes_list,
                contentFrameLayout);
        // navigationView comes from BaseActivity. Item index 1 is checked so the drawer highlights
        // this screen.
        navigationView.getMenu().getItem(1).setChecked(true);

        // Initialize the CursorLoader.
        getSupportLoaderManager().initLoader(COLUMN_ID, null, this);
        // Loader ids 0, 2 and 3 must match the cases in onCreateLoader and onLoadFinished. An id
        // with no case gets no loader.
        getSupportLoaderManager().initLoader(2, null, this);
        getSupportLoaderManager().initLoader(3, null, this);

        //get the recyclerView
        recyclerView = (RecyclerView) v.findViewById(R.id.myroutes_list);
    }

    /**
     * Adds no handling of its own. Every item, including menu_refresh, goes to BaseActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one CursorLoader per loader id. Id 0 returns all routes, id 2 returns routes with
     * uploaded = 0, and id 3 returns features with uploaded = 0. For any other id, loader stays
     * null.
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case 0 :
                loader = new CursorLoader(this,
                        RoutesFeedContract.Entry.CONTENT_URI, // Table to query
                        PROJECTION,                           // Projection to return
                        null,                                 // No selection clause
                        null,                                 // No selection arguments
                        null);                                // Default sort order
                break;
            // Same table and columns as case 0, filtered to routes that have not been uploaded.
            // Only the count is used.
            case 2:
                loader = new CursorLoader(this,
                        RoutesFeedContract.Entry.CONTENT_URI, // Table to query
                        PROJECTION,                           // Projection to return
                        "(uploaded = 0)",
                        // Selection clause
                        null,                                 // No selection arguments
                        null);                                // Default sort order
                break;
            // Reads the features table through FeedContract, filtered the same way, so the drawer
            // can show how many features are waiting to upload.
            case 3:
                loader = new CursorLoader(this,
                        FeedContract.Entry.CONTENT_URI, // Table to query
                        PROJECTION_FEATURES,	// Projection to return
                        "(uploaded = 0)",
                        // Selection clause
                        null,                  	// No selection arguments
                        null);                 	// Default sort order
                break;
        }

        return loader;
    }

    /**
     * Dispatches on the loader id. Loader 0 rebuilds the list, and loaders 2 and 3 store their row
     * counts as strings, so 3 unuploaded routes set countRoutes to "3". initializeCountDrawer runs
     * after every loader, so the drawer shows whichever counts have arrived.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case 0:
                //now create and set the adapter
                data.moveToFirst();
                // The constructor stores data into mCursor and this activity into mContext before
                // the adapter is attached.
                adapter = new RoutesAdapter(this, data);
                recyclerView.setAdapter(adapter);
                try {
                    // mCursor is the data cursor set just above. The catch leaves items unchanged
                    // if it were still null.
                    items = mCursor.getCount();
                } catch (NullPointerException ignored) {
                }

                break;

            case 2:
                countRoutes = String.valueOf(data.getCount());
                break;
            case 3:
                countFeatures = String.valueOf(data.getCount());
                break;
        }
        initializeCountDrawer();
    }

    /**
     * Puts the existing adapter back on the list. The adapter keeps its cursor; nothing here swaps
     * it out or clears it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

        recyclerView.setAdapter(adapter);
    }

    /**
     * Swaps the refresh menu item's action view to an indeterminate progress layout while
     * refreshing is true, and removes it otherwise. It returns without effect before the menu
     * exists or below Honeycomb, where action views are unavailable. Upload paths call it through
     * runOnUiThread.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setRefreshActionButtonState(boolean refreshing) {
        if (mOptionsMenu == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        // findItem returns null if the inflated menu has no menu_refresh item, which the null
        // check below handles.
        final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
        if (refreshItem != null) {
            if (refreshing) {
                refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_features, menu);
        // Stored so later upload callbacks can reach the refresh item.
        mOptionsMenu = menu;
        return true;
    }

    /**
     * Closes this activity instead of running the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    // Nested Class
    public class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.RouteHolder> {

        /**
         * Writes the activity's shared fields rather than fields of its own, so the most recently
         * created adapter decides which cursor all binds and counts use.
         */
        RoutesAdapter(Context context, Cursor cursor){
            mContext = context;
            mCursor = cursor;
        }

        /**
         * Inflates one row with parent for layout params but without attaching it, because
         * RecyclerView attaches rows itself.
         */
        @Override
        public RouteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(MyRoutesListActivity.this).inflate(R.layout.myroute_list_content, parent, false);
            return new RouteHolder(view);
        }

        //create an 'inner' class for the holder,
        // this is not necessary but it is a tidy way of keeping things
        // we will assign all UI element to VARs;
        class RouteHolder extends RecyclerView.ViewHolder {
            /**
             * The whole row view, used as the click target that opens the detail screen.
             */
            final View mView;
            TextView routeName;
            TextView routeDescription;
            TextView uploadOk;
            TextView routeSpeed;
            TextView routeDistance;
            TextView routeTime;
            Button delete;
            Button upload;
            TextView walkScoreText;

            /**
             * Looks up each child view once per holder so binds only set values.
             */
            RouteHolder(View itemView) {
                super(itemView);
                mView = itemView;
                routeName = (TextView) itemView.findViewById(R.id.my_routes_list_title);
                routeDescription = (TextView) itemView.findViewById(R.id.my_routes_list_description);
                uploadOk = (TextView) itemView.findViewById(R.id.my_routes_list_uploadOk);
                routeSpeed = (TextView) itemView.findViewById(R.id.my_routes_list_speed);
                routeDistance = (TextView) itemView.findViewById(R.id.my_routes_list_distance);
                routeTime = (TextView) itemView.findViewById(R.id.my_routes_list_time);
                delete = (Button) itemView.findViewById(R.id.my_routes_list_delete);
                upload = (Button) itemView.findViewById(R.id.my_routes_list_upload);
                walkScoreText = (TextView) itemView.findViewById(R.id.my_routes_list_walkscore);
            }
        }

        /**
         * Follows the shared cursor, so its size is the number of routes loader 0 returned.
         */
        @Override
        public int getItemCount() {
            return mCursor.getCount();
        }

        /**
         * Reads one route from the shared cursor, fills the row, and collects the route's
         * geopoints. It then installs the delete, upload and row-click handlers, which capture the
         * values read here as finals. The geopoint scan runs on the UI thread on every bind.
         */
        @Override
        public void onBindViewHolder(final RouteHolder holder, int position) {

            // Get the resolver from this context, so we can talk to the ContentProvider
            final ContentResolver contentResolver = getApplicationContext().getContentResolver();

            // The cursor is shared by all positions, so it must be moved before any column is
            // read.
            mCursor.moveToPosition(position);

            // rowId is the local _id and builds the item URIs for delete and update. routeId is
            // entry_id, the key that geopoints.route_id is matched against.
            final int rowId = mCursor.getInt(COLUMN_ID);
            // One list per bind. The delete handler appends its route delete, and a successful
            // upload appends its update and applies the list.
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            // Filled by the geopoint scan below. The upload task and the detail intent both read
            // it later.
            final ArrayList<LatLng> locations = new ArrayList<>();

            final String routeId = mCursor.getString(mCursor.getColumnIndex("entry_id"));
            final float rate_1 = mCursor.getFloat(mCursor.getColumnIndex("rate_1"));
            final float rate_2 = mCursor.getFloat(mCursor.getColumnIndex("rate_2"));
            final float rate_3 = mCursor.getFloat(mCursor.getColumnIndex("rate_3"));
            final float rate_4 = mCursor.getFloat(mCursor.getColumnIndex("rate_4"));
            final float rate_5 = mCursor.getFloat(mCursor.getColumnIndex("rate_5"));
            final float rate_6 = mCursor.getFloat(mCursor.getColumnIndex("rate_6"));
            final float rate_7 = mCursor.getFloat(mCursor.getColumnIndex("rate_7"));
            final float rate_8 = mCursor.getFloat(mCursor.getColumnIndex("rate_8"));
            final float rate_9 = mCursor.getFloat(mCursor.getColumnIndex("rate_9"));
            final int liveOrTourist = mCursor.getInt(mCursor.getColumnIndex("live_or_tourist"));
            final int frequency = mCursor.getInt(mCursor.getColumnIndex("frequency"));
            final int purpose = mCursor.getInt(mCursor.getColumnIndex("purpose"));
            final float speed = mCursor.getFloat(mCursor.getColumnIndex("speed"));
            final float distance = mCursor.getFloat(mCursor.getColumnIndex("distance"));
            // Read as an int and widened to long. The value is in milliseconds, as the TimeUnit
            // conversion and the division by 1000 in the upload show.
            final long time = mCursor.getInt(mCursor.getColumnIndex("time"));
            final String name = mCursor.getString(mCursor.getColumnIndex("title"));
            final String description = mCursor.getString(mCursor.getColumnIndex("description"));
            // A value of 1 marks a route already sent. Only a successful upload sets it, through
            // the update batch.
            int uploaded = mCursor.getInt(mCursor.getColumnIndex("uploaded"));
            float walkScore =  mCursor.getFloat(mCursor.getColumnIndex("walkscore"));
            // Picks a colour band by upper bound: 25, 40, 55, 70, 85, then above. The text is the
            // same in every band, and only the colour changes. For example, 47.3 fails the tests
            // for 25 and 40 and passes the one for 55, so it shows "Walkability Score: 47.30" in
            // the third colour. String.format uses the default locale, so the decimal separator
            // can differ.
            if (walkScore <= 25) {
                holder.walkScoreText.setText("Walkability Score: " + String.format("%.2f", walkScore));
                holder.walkScoreText.setTextColor(Color.rgb(40, 146, 199));
            } else {
                if (walkScore <= 40) {
                    holder.walkScoreText.setText("Walkability Score: " + String.format("%.2f", walkScore));
                    holder.walkScoreText.setTextColor(Color.rgb(140, 184, 164));
                } else {
                    if (walkScore <= 55) {
                        holder.walkScoreText.setText("Walkability Score: " + String.format("%.2f", walkScore));
                        holder.walkScoreText.setTextColor(Color.rgb(215, 227, 125));
                    } else {
                        if (walkScore <= 70) {
                            holder.walkScoreText.setText("Walkability Score: " + String.format("%.2f", walkScore));
                            holder.walkScoreText.setTextColor(Color.rgb(252, 207, 81));
                        } else {
                            if (walkScore <= 85) {
                                holder.walkScoreText.setText("Walkability Score: " + String.format("%.2f", walkScore));
                                holder.walkScoreText.setTextColor(Color.rgb(247, 122, 45));
                            } else {
                                holder.walkScoreText.setText("Walkability Score: " + String.format("%.2f", walkScore));
                                holder.walkScoreText.setTextColor(Color.rgb(232, 21, 21));
                            }
                        }
                    }
                }
            }

            // Splits milliseconds into hours, minutes and seconds. For 3,725,000 ms, hours = 1,
            // minutes = 62 % 60 = 2 and seconds = 3725 % 60 = 5, which gives "01:02:05". Hours are
            // not wrapped, so 100 hours or more shows three digits.
            String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(time),
                    TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1));
            holder.routeName.setText(name);
            holder.routeDescription.setText(description);
            // The factor 3.6 turns the stored speed into the km/h shown. A stored 1.5 becomes 5.4,
            // shown as "5.4 km/h".
            holder.routeSpeed.setText(String.format("%.1f km/h", speed * 3.6f));
            // Distance is shown unscaled with one decimal, for example 1234.56 becomes "1234.6 m".
            holder.routeDistance.setText(String.format("%.1f m", distance));
            holder.routeTime.setText(hms);

            // An uploaded route shows the "upload ok" text, and its upload button is hidden and
            // disabled. A reused holder may come from an uploaded route, so any other route gets
            // the offer back.
            if (uploaded == 1) {
                holder.uploadOk.setText(R.string.upload_ok);
                holder.upload.setVisibility(View.INVISIBLE);
                holder.upload.setEnabled(false);
                // Looks up the RecyclerView through the activity and asks it to redraw.
                View vg = findViewById(R.id.myroutes_list);
                vg.invalidate();
            } else {
                holder.uploadOk.setText("");
                holder.upload.setVisibility(View.VISIBLE);
                holder.upload.setEnabled(true);
            }

            // Collect the geopoints that belong to this route
            Cursor c = contentResolver.query(
                    GeopointsFeedContract.Entry.CONTENT_URI,
                    GEO_PROJECTION,
                    null,
                    null,
                    null);
            while (c.moveToNext()) {
                if (c.getString(c.getColumnIndex("route_id")).equals(routeId)) {
                    locations.add(new LatLng(c.getDouble(c.getColumnIndex("latitude")),
                            c.getDouble(c.getColumnIndex("longitude"))));
                }

            }
            // Closed here because this cursor is not managed by a loader.
            c.close();
            Log.i("locations", String.valueOf(locations));

            // Asks for confirmation first. "No" just closes the dialog, and "Yes" removes the
            // route and its points.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MyRoutesListActivity.this)
                              .setTitle("Warning")
                              .setMessage("Delete route: " + name)
                              .setNegativeButton("No", null)
                              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {

                                      dialog.dismiss();
                                      // Appends the row id as a path segment, so rowId 7 gives
                                      // CONTENT_URI/7.
                                      Uri deleteUri = RoutesFeedContract.Entry.CONTENT_URI.buildUpon()
                                              .appendPath(Integer.toString(rowId)).build();
                                      // Goes into the per-bind batch, which also holds any update
                                      // a successful upload added earlier in this bind.
                                      batch.add(ContentProviderOperation.newDelete(deleteUri).build());
                                      final ArrayList<ContentProviderOperation> geoBatch = new ArrayList<>();
                                      // Delete the geopoints of this route as well
                                      Cursor c = contentResolver.query(
                                              GeopointsFeedContract.Entry.CONTENT_URI,
                                              GEO_PROJECTION,
                                              null,
                                              null,
                                              null);
                                      while (c.moveToNext()) {
                                          if (c.getString(c.getColumnIndex("route_id")).equals(routeId)) {
                                              int idGeo = c.getInt(COLUMN_ID);
                                              Uri deleteGeoUri = GeopointsFeedContract.Entry.CONTENT_URI.buildUpon()
                                                      .appendPath(Integer.toString(idGeo)).build();
                                              geoBatch.add(ContentProviderOperation.newDelete(deleteGeoUri).build());
                                          }

                                      }
                                      c.close();

                                      // The two batches go to two provider authorities and are not
                                      // applied together. If the routes batch throws, the
                                      // geopoints batch in the same try is skipped.
                                      try {
                                          mContext.getContentResolver()
                                                  .applyBatch("com.raltarix.metal.walkandthecity.routes", batch);
                                          mContext.getContentResolver()
                                                  .applyBatch("com.raltarix.metal.walkandthecity.geopoints", geoBatch);
                                      } catch (RemoteException | OperationApplicationException e) {
                                          e.printStackTrace();
                                      }
                                      // Announces the change on both table URIs so observers of
                                      // them, such as the loaders' cursors, can reload the list
                                      // and counts.
                                      mContext.getContentResolver()
                                              .notifyChange(RoutesFeedContract.Entry.CONTENT_URI, null, false);
                                      mContext.getContentResolver()
                                              .notifyChange(GeopointsFeedContract.Entry.CONTENT_URI, null, false);
                                  }
                              })
                              .create();
                    alertDialog.show();
                }
            });

            // Runs the upload flow for this row: licence dialog unless skipped, then sign-in
            // check, then connectivity check, then the background task.
            holder.upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                        // A new licence dialog is built on each click, and its custom view carries
                        // the "don't show again" checkbox.
                        final AlertDialog alertDialogLicence = new AlertDialog.Builder(MyRoutesListActivity.this).create();

                        View eulaLayout = LayoutInflater.from(MyRoutesListActivity.this).inflate(R.layout.dialog_check, null);
                        // An absent key defaults to "NOT checked", so the dialog appears until the
                        // user has ticked the box and pressed OK.
                        final SharedPreferences getPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        // Whether the licence message should be skipped
                        String skipMessage = getPrefs.getString("skipMessageRoutes", "NOT checked");
                        final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);

                        alertDialogLicence.setView(eulaLayout);
                        alertDialogLicence.setTitle("Warning");
                        alertDialogLicence.setMessage("By submitting your data (e.g photos, walking routes, comments etc) " +
                                "you will contribute to our application's dataset. To that end, you agree to share your " +
                                "data under a European Union Public Licence V1.1.");
                        // OK saves the checkbox as "checked" or "NOT checked". Only "checked"
                        // skips the dialog on later clicks. It then takes the same sign-in and
                        // connectivity path as the skip branch below.
                        alertDialogLicence.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String checkBoxResult = "NOT checked";
                                        if (dontShowAgain.isChecked())
                                            checkBoxResult = "checked";

                                        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("skipMessageRoutes", checkBoxResult);
                                        // Commit the edits!
                                        editor.apply();

                                        // start the upload
                                        alertDialogLicence.dismiss();

                                        // token is inherited. While it is null, the user is
                                        // offered the login screen instead of an upload.
                                        if (token == null) {
                                            AlertDialog alertDialog = new AlertDialog.Builder(MyRoutesListActivity.this)
                                                    .setTitle("Warning")
                                                    .setMessage("You need to sign in in order to upload data. Would you like to login now?")
                                                    .setNegativeButton("No", null)
                                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            Intent intentLogin = new Intent(mContext, LoginActivity.class);
                                                            startActivity(intentLogin);
                                                        }
                                                    })
                                                    .create();
                                            alertDialog.show();
                                        } else {

                                            // Already on the UI thread inside a click handler, so
                                            // runOnUiThread runs this at once and the progress
                                            // view appears before the network check.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    setRefreshActionButtonState(true);

                                                }
                                            });
                                            // Check if there's internet connection
                                            ConnectivityManager cm =
                                                    (ConnectivityManager) getApplicationContext().getSystemService(
                                                            Context.CONNECTIVITY_SERVICE);
                                            // getActiveNetworkInfo returns null when there is no
                                            // default network, which counts as offline.
                                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                            boolean isConnected =
                                                    activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                                            if (isConnected) {
                                                // After starting the task, the row shows "uploading"
                                                // and hides and disables the button, so this holder
                                                // can't start a second upload until the result
                                                // resets it.
                                                new addRoute().execute();
                                                holder.uploadOk.setText(R.string.uploading);
                                                holder.upload.setVisibility(View.INVISIBLE);
                                                holder.upload.setEnabled(false);
                                                View vg = findViewById(R.id.myroutes_list);
                                                vg.invalidate();
                                            } else {
                                                Toast.makeText(getApplicationContext(), "No internet connection",
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                }


                        );
                        // Cancel only closes the dialog. The checkbox state is not saved and
                        // nothing is uploaded.
                        alertDialogLicence.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialogLicence.dismiss();
                            }
                        });
                        // Any stored value other than exactly "checked" shows the dialog.
                        // Otherwise it goes straight to the sign-in and connectivity checks,
                        // repeating the OK handler's logic.
                        if (!skipMessage.equals("checked")) {
                            alertDialogLicence.show();
                        } else {
                            // Same login prompt as the OK handler. The login screen is opened with
                            // the activity's stored context.
                            if (token == null) {
                                AlertDialog alertDialog = new AlertDialog.Builder(MyRoutesListActivity.this)
                                        .setTitle("Warning")
                                        .setMessage("You need to sign in in order to upload data. Would you like to login now?")
                                        .setNegativeButton("No", null)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                Intent intentLogin = new Intent(mContext, LoginActivity.class);
                                                startActivity(intentLogin);
                                            }
                                        })
                                        .create();
                                alertDialog.show();
                            } else {

                                // Runs immediately because this click handler is already on the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        setRefreshActionButtonState(true);
                                    }
                                });
                                // Check if there's internet connection
                                ConnectivityManager cm =
                                        (ConnectivityManager) getApplicationContext().getSystemService(
                                                CONNECTIVITY_SERVICE);
                                // A null result means no active network, so the toast is shown and
                                // no task starts.
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                boolean isConnected =
                                        activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                                if (isConnected) {
                                    // Same start-and-mark sequence as in the OK handler: task
                                    // first, then the row shows "uploading" with the button
                                    // hidden.
                                    new addRoute().execute();
                                    holder.uploadOk.setText(R.string.uploading);
                                    holder.upload.setVisibility(View.INVISIBLE);
                                    holder.upload.setEnabled(false);
                                    View vg = findViewById(R.id.myroutes_list);
                                    vg.invalidate();
                                } else {
                                    Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
                                }
                            }
                        }

               }

                // A local class created anew for each upload click, capturing the bound row's
                // values, locations, batch and holder. It returns null and reports every outcome
                // by posting dialogs and view changes through runOnUiThread from doInBackground.
                class addRoute extends AsyncTask<String, Void, Integer> {
                    @Override
                    protected Integer doInBackground(String... params) {
                        //do your request in here so that you don't interrupt the UI thread

                        // Success is judged only by this upload's own status.
                        response = 0;
                        // Download and convert the token
                        try {
                            // Fetches a token only when none is held, and takes the whole response
                            // body as the token string. Both launch paths check for a token before
                            // starting this task.
                            try {
                                if (token == null) {
                                    URL urltoken = new URL("https://routes-server.example/walkandthecity/services/session/token");
                                    HttpURLConnection urlConnectionToken = (HttpURLConnection) urltoken.openConnection();
                                    InputStream in = new BufferedInputStream(urlConnectionToken.getInputStream());
                                    token = convertStreamToString(in);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // handle error
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AlertDialog alertDialog = new AlertDialog.Builder(MyRoutesListActivity.this).create();
                                        alertDialog.setTitle("Warning");
                                        alertDialog.setMessage("No Internet Connection");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }
                                });

                            }
                        } finally {
                            // Builds and sends the node whether or not the token block threw.
                            String hasGeoLine = "";
                            // A LINESTRING needs at least two points, so routes with fewer omit
                            // the location field. Each point is written as "longitude latitude".
                            // Two points at lat 40.1, lng 22.9 and lat 40.2, lng 23.0 give
                            // "LINESTRING (22.9 40.1, 23.0 40.2)".
                            if (locations.size()>=2) {
                                ArrayList<String> points = new ArrayList<>();
                                for (LatLng location : locations) {
                                    String point = String.valueOf(location.longitude) + " " + String.valueOf(location.latitude);
                                    points.add(point);
                                }
                                String lineCoordinates = TextUtils.join(", ", points);
                                hasGeoLine = "\"field_route_location\":{\"und\":[{\"geom\":\"LINESTRING ("+lineCoordinates+")\"}]},";
                            }
                            // Values 0 and 1 each map to a fixed target id. Any other value leaves
                            // the fragment empty, and the field is omitted.
                            String liveOrTouristTid = "";
                            switch (liveOrTourist) {

                                case 0:
                                    liveOrTouristTid = "\"field_do_you_live_in_this_city_o\":{\"und\":{\"target_id\":\"20\"}},";
                                    break;

                                case 1:
                                    liveOrTouristTid = "\"field_do_you_live_in_this_city_o\":{\"und\":{\"target_id\":\"19\"}},";
                                    break;
                            }

                            // Code 0 and any unmatched code add nothing. Codes 1 to 5 map to
                            // target ids in descending order.
                            String frequencyTid = "";
                            switch (frequency) {

                                case 0:
                                    frequencyTid = "";
                                    break;

                                case 1:
                                    frequencyTid = "\"field_how_often_do_you_choose_to\":{\"und\":{\"target_id\":\"25\"}},";
                                    break;

                                case 2:
                                    frequencyTid = "\"field_how_often_do_you_choose_to\":{\"und\":{\"target_id\":\"24\"}},";
                                    break;

                                case 3:
                                    frequencyTid = "\"field_how_often_do_you_choose_to\":{\"und\":{\"target_id\":\"23\"}},";
                                    break;

                                case 4:
                                    frequencyTid = "\"field_how_often_do_you_choose_to\":{\"und\":{\"target_id\":\"22\"}},";
                                    break;

                                case 5:
                                    frequencyTid = "\"field_how_often_do_you_choose_to\":{\"und\":{\"target_id\":\"21\"}},";
                                    break;
                            }

                            // Codes 0 to 8 each map to their own target id, and any other code
                            // omits the field. Every non-empty fragment ends with a comma because
                            // more fields always follow.
                            String purposeTid = "";
                            switch (purpose) {

                                case 0:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"26\"}},";
                                    break;

                                case 1:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"27\"}},";
                                    break;

                                case 2:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"28\"}},";
                                    break;

                                case 3:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"29\"}},";
                                    break;

                                case 4:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"30\"}},";
                                    break;

                                case 5:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"31\"}},";
                                    break;

                                case 6:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"32\"}},";
                                    break;

                                case 7:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"33\"}},";
                                    break;

                                case 8:
                                    purposeTid = "\"field_select_the_purpose_of_the_\":{\"und\":{\"target_id\":\"34\"}},";
                                    break;
                            }

                            // Builds the JSON by concatenation. Only the title and body pass
                            // through JSONObject.quote, which adds quotes and escapes. Ratings are
                            // scaled by 20 and rounded, so 3.5 gives "70". Speed gets the same 3.6
                            // factor as the display, and time/1000 is integer division, so
                            // 3,725,000 ms gives "3725". Floats are joined with Float.toString, so
                            // unlike the on-screen text they do not depend on the locale.
                            String query = "{\"type\":\"route\", \"title\": " + JSONObject.quote(name) + ", " + hasGeoLine +
                                    "\"field_field_rate_1\":{\"und\":[{\"rating\":\"" + Math.round(rate_1 * 20) + "\"}]}," +
                                    "\"field_field_rate_2\":{\"und\":[{\"rating\":\"" + Math.round(rate_2 * 20) + "\"}]}," +
                                    "\"field_field_rate_3\":{\"und\":[{\"rating\":\"" + Math.round(rate_3 * 20) + "\"}]}," +
                                    "\"field_field_rate_4\":{\"und\":[{\"rating\":\"" + Math.round(rate_4 * 20) + "\"}]}," +
                                    "\"field_field_rate_5\":{\"und\":[{\"rating\":\"" + Math.round(rate_5 * 20) + "\"}]}," +
                                    "\"field_field_rate_6\":{\"und\":[{\"rating\":\"" + Math.round(rate_6 * 20) + "\"}]}," +
                                    "\"field_field_rate_7\":{\"und\":[{\"rating\":\"" + Math.round(rate_7 * 20) + "\"}]}," +
                                    "\"field_field_rate_8\":{\"und\":[{\"rating\":\"" + Math.round(rate_8 * 20) + "\"}]}," +
                                    "\"field_field_rate_9\":{\"und\":[{\"rating\":\"" + Math.round(rate_9 * 20) + "\"}]}," +
                                    liveOrTouristTid +
                                    frequencyTid +
                                    purposeTid +
                                    "\"field_distance\":{\"und\":[{\"value\":\"" + distance + "\"}]},\"field_speed\":{\"und\":[{\"value\":\"" + speed * 3.6f + "\"}]}," +
                                    "\"field_time\":{\"und\":[{\"value\":\"" + time / 1000 + "\"}]},\"body\":{\"und\":[{\"value\":" +
                                    JSONObject.quote(description) + "}]},\"field_walkability_score\":{\"und\":[{\"value\":\"" + walkScore + "\"}]}}";
                            Log.d("query", query);
                            try {
                                // Streams a POST with chunked encoding (0 picks the default chunk
                                // size) and sends the CSRF token header. The session cookie is
                                // added only when both its name and id are known.
                                URL urlPost = new URL("https://routes-server.example/walkandthecity/api/node.json");
                                HttpURLConnection urlConnectionPost = (HttpURLConnection) urlPost.openConnection();
                                urlConnectionPost.setDoOutput(true);
                                urlConnectionPost.setChunkedStreamingMode(0);
                                urlConnectionPost.setRequestProperty("Content-Type", "application/json");
                                urlConnectionPost.setRequestProperty("X-CSRF-Token", token);
                                if ((sessionID != null) && (sessionName != null)) {
                                    urlConnectionPost.setRequestProperty("Cookie", sessionName + "=" + sessionID);
                                }

                                OutputStream outNode = new BufferedOutputStream(urlConnectionPost.getOutputStream());
                                // The writer uses the platform default charset. Closing it flushes
                                // and closes the request body before the status is read.
                                Writer writerNode = new OutputStreamWriter(outNode);

                                writerNode.write(query);
                                writerNode.flush();
                                writerNode.close();

                                // The status is read first: HttpURLConnection throws from
                                // getInputStream when the server returns an error status, so that
                                // case goes to the catch below with this request's status kept.
                                response = urlConnectionPost.getResponseCode();
                                // The body is read only for logging. For an error status, the
                                // status read above has already been kept.
                                InputStream inNode = new BufferedInputStream(urlConnectionPost.getInputStream());
                                String log = convertStreamToString(inNode);
                                Log.i("oeoooooooo", String.valueOf(response));
                                Log.i("oeoooooooo", log);
                            } catch (Exception e) {
                                // handle error
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final AlertDialog alertDialog = new AlertDialog.Builder(MyRoutesListActivity.this).create();
                                        alertDialog.setTitle("Warning");
                                        alertDialog.setMessage("Upload failed, please try again");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }
                                });
                            }

                            // Only an exact 200 counts as success. Any other status, including 0
                            // when no status was obtained, takes the failure branch.
                            if (response == 200) {
                                Log.i("idy???", String.valueOf(rowId));
                                Uri existingUri = RoutesFeedContract.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(rowId)).build();
                                // Marks the row uploaded by its item URI. The update goes into the
                                // per-bind batch, so a delete queued earlier in this bind is
                                // applied with it.
                                batch.add(ContentProviderOperation.newUpdate(existingUri)
                                        .withValue("uploaded", "1")
                                        .build());
                                try {
                                    mContext.getContentResolver()
                                            .applyBatch("com.raltarix.metal.walkandthecity.routes", batch);
                                } catch (RemoteException | OperationApplicationException e) {
                                    e.printStackTrace();
                                }
                                // Announces the change so observers of the routes URI can reload
                                // and show the row as uploaded.
                                mContext.getContentResolver()
                                        .notifyChange(RoutesFeedContract.Entry.CONTENT_URI, null, false);
                                // View and dialog work must run on the UI thread, since this code
                                // runs in doInBackground.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        setRefreshActionButtonState(false);
                                        holder.upload.setVisibility(View.INVISIBLE);
                                        holder.upload.setEnabled(false);
                                        holder.delete.setEnabled(true);
                                        // findViewById on a view returns the view itself when its
                                        // own id matches, so this finds the RecyclerView to
                                        // redraw.
                                        View vg = recyclerView.findViewById(R.id.myroutes_list);
                                        vg.invalidate();
                                        // Built with mContext, which is this activity, so the
                                        // dialog attaches to its window.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                                        alertDialog.setTitle("Warning");
                                        alertDialog.setMessage("Upload Succesful!");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                    }
                                });
                            } else {
                                // On failure the upload button is shown and enabled again and the
                                // progress indicator is stopped.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reports the failure, then gives the row its upload offer
                                        // back and stops the refresh progress.
                                        final AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                                        alertDialog.setTitle("Warning");
                                        alertDialog.setMessage("Upload failed, please try again");
                                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                        alertDialog.show();
                                        holder.uploadOk.setText("");
                                        holder.upload.setVisibility(View.VISIBLE);
                                        holder.upload.setEnabled(true);
                                        holder.delete.setEnabled(true);
                                        setRefreshActionButtonState(false);
                                    }
                                });
                            }
                        }

                        // The Integer result is unused, since every outcome has already been
                        // posted to the UI thread.
                        return null;
                    }
                }
            });

            // Opens ItemDetailActivity with the route's title, collected points, raw speed,
            // distance, milliseconds and walk score in the extras. Speed is passed without the 3.6
            // factor used for display.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    Intent intent = new Intent(context, ItemDetailActivity.class);
                    Bundle saveBundle = new Bundle();
                    saveBundle.putString("title",name);
                    // Stored as a Serializable under "route_locations", so the receiving screen
                    // must read it back under that key and type.
                    saveBundle.putSerializable("route_locations", locations);
                    saveBundle.putFloat("route_speed", speed);
                    saveBundle.putFloat("route_distance", distance);
                    saveBundle.putLong("route_time", time);
                    saveBundle.putFloat("route_walk_score", walkScore);
                    intent.putExtras(saveBundle);
                    context.startActivity(intent);
                }
            });
        }
    }
}
