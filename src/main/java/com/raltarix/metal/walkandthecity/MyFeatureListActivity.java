/*
 * Lists the user's locally stored features from the feed provider in a RecyclerView and lets each
 * one be viewed, deleted or uploaded to a remote JSON web service. Three cursor loaders start in
 * onCreate: loader 0 feeds the list, while loaders 2 and 3 count rows not yet uploaded in the
 * routes and feed providers, and those counts are passed on through initializeCountDrawer. The
 * adapter shares the activity's mCursor and mContext fields and binds one row per cursor position.
 * Each bind attaches listeners that capture that row's column values. An upload passes an optional
 * licence dialog, a sign-in check and a connectivity check. An AsyncTask then posts the photo,
 * posts a node that points at the returned fid, and finally marks the row uploaded in the
 * provider.
 */
package com.raltarix.metal.walkandthecity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Base64;
import android.util.JsonReader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.raltarix.metal.walkandthecity.provider.FeedContract;
import com.raltarix.metal.walkandthecity.provider.RoutesFeedContract;
import com.raltarix.metal.walkandthecity.ui.ItemDetailActivity;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class MyFeatureListActivity extends BaseActivity {

    /**
     * Name of the private SharedPreferences file that holds the skipMessageFeatures flag, which
     * decides whether the licence dialog is shown before an upload.
     */
    private static final String PREFS_NAME = "alert_check";
    /**
     * Columns for loaders 0 and 3. Only the position of _id matters: it must stay first because
     * rows read it at COLUMN_ID 0, while every other column is looked up by name with
     * getColumnIndex.
     */
    private final String[] PROJECTION = new String[] {
            "_id",
            "entry_id",
            "title",
            "body",
            "latitude",
            "longitude",
            "type",
            "type_id",
            "imgsrc",
            "img",
            "uploaded"
    };
    /**
     * Columns for loader 2, whose cursor is used only for its row count.
     */
    private final String[] PROJECTION_ROUTES = new String[] {
            "_id",
            "entry_id",
            "uploaded"
    };
    /**
     * Rebuilt each time loader 0 delivers a cursor, and set on the list again by onLoaderReset.
     */
    private FoisAdapter adapter;
    /**
     * Assigned by the FoisAdapter constructor, not by the activity itself. The delete and upload
     * handlers use it to reach the content resolver and to start the login screen.
     */
    private Context mContext;
    /**
     * Also assigned by the FoisAdapter constructor, so it always holds the cursor from the latest
     * delivery of loader 0. Every bind and getItemCount read from it.
     */
    private Cursor mCursor;
    private Menu mOptionsMenu;
    /**
     * Row count of the list cursor, refreshed each time loader 0 delivers.
     */
    public int items = 0;
    /**
     * Index of _id in PROJECTION. Each row's provider URI, for both delete and update, is built
     * from the value at this index.
     */
    public static final int COLUMN_ID = 0;
    /**
     * Body of the node POST response for the latest upload. The upload task clears it at the start
     * and treats a non-null value at the end as success.
     */
    private String log_check = null;
    private RecyclerView recyclerView;

    /**
     * Reads a whole stream into one string. The \A delimiter matches only at the start of input,
     * so the first token runs to the end of the stream. An empty stream has no token and gives the
     * empty string. Bytes are decoded with the platform default charset.
     */
    static String convertStreamToString(java.io.InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A root is given to inflate, so the layout is attached to the content_main frame and
        // inflate returns that frame. The list is therefore looked up inside v.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_main);
        View v = getLayoutInflater().inflate(R.layout.activity_myfeature_list, contentFrameLayout);
        // Loader 0 supplies the list, while loaders 2 and 3 only supply counts. Each result comes
        // back to onLoadFinished, keyed by these same ids.
        getSupportLoaderManager().initLoader(0, null, this);
        getSupportLoaderManager().initLoader(2, null, this);
        getSupportLoaderManager().initLoader(3, null, this);
        // Marks the third drawer entry as the current screen.
        navigationView.getMenu().getItem(2).setChecked(true);
        recyclerView = (RecyclerView) v.findViewById(R.id.myfeature_list);
    }

    @Override
    public @NonNull
    Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 returns feed entries whose type text contains "features" anywhere, uploaded or
        // not. For example, both "features" and "my_features" match the LIKE pattern.
        if (id == 0) {
            return new CursorLoader(this, FeedContract.Entry.CONTENT_URI, PROJECTION,
                    "(type LIKE '%features%')",
                      null, null);
        }
        // Loader 2 returns route rows still waiting for upload. Only its count is used.
        if (id ==2) {
            return new CursorLoader(this, RoutesFeedContract.Entry.CONTENT_URI, PROJECTION_ROUTES,
                    "(uploaded = 0)", null, null);
        }
        // Loader 3 returns feed rows of any type whose uploaded value is 0, so its count is not
        // limited to features.
        if (id == 3) {
            return new CursorLoader(this, FeedContract.Entry.CONTENT_URI, PROJECTION,
                    "(uploaded = 0)", null, null);
        }
        // Any other id gets no loader; onCreate requests only 0, 2 and 3.
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 0:
                // The cursor is moved to its first row before binding, though onBindViewHolder
                // moves it to each position again.
                cursor.moveToFirst();
                // Building the adapter also stores this cursor in mCursor and this activity in
                // mContext. A new load therefore replaces the data that existing rows and later
                // binds read.
                adapter = new FoisAdapter(this, cursor);
                recyclerView.setAdapter(adapter);
                // mCursor was set by the adapter constructor just above, so items now matches the
                // list cursor's row count.
                try { items = mCursor.getCount();
                } catch (NullPointerException ignored) {
                }
                break;
            case 2:
                // Count of routes with uploaded = 0, kept as text.
                countRoutes = String.valueOf(cursor.getCount());
                break;
            case 3:
                // Count of feed rows of any type with uploaded = 0, kept as text.
                countFeatures = String.valueOf(cursor.getCount());
                break;
        }
        // Called after every loader result, whichever loader finished, with whatever counts have
        // arrived so far.
        initializeCountDrawer();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Sets the existing adapter on the list again. That adapter keeps reading mCursor until
        // loader 0 delivers a new cursor.
        recyclerView.setAdapter(adapter);
    }

    /*
     * Enables and disables the "refresh" menu item action based on the value of
     * the refreshing variable
     *
     * @param refreshing
     *            true if the feed is currently being refreshed, false if the
     *            feed is not currently being refresh.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setRefreshActionButtonState(boolean refreshing) {
        // Does nothing until onCreateOptionsMenu has stored the menu, and also does nothing if the
        // inflated menu has no menu_refresh item.
        if (mOptionsMenu != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            MenuItem refreshItem = mOptionsMenu
                    .findItem(R.id.menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    // A progress layout set as the action view shows a spinner in place of the
                    // refresh icon. Passing null restores the plain item.
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * Creates this Activity's menu by inflating the XML menu description.
     *
     * @param menu
     *            The Menu displayed by this Activity.
     * @return Success.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_features, menu);
        // Kept so that setRefreshActionButtonState can find the refresh item later. The upload
        // flow turns the spinner on before each upload and off when it ends.
        mOptionsMenu = menu;
        return true;
    }

    /**
     * When pressing the "Back" button, this Activity will terminate itself.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Binds one feature per cursor row. It holds no cursor of its own: it reads the activity's
     * mCursor, so getItemCount and every bind follow whichever cursor was stored last.
     */
    public class FoisAdapter extends RecyclerView.Adapter<FoisAdapter.FoiHolder> {

        /**
         * Writes into the outer activity's fields rather than into fields of the adapter.
         */
        FoisAdapter(Context context, Cursor cursor) {
            mContext = context;
            mCursor = cursor;
        }
        /**
         * Caches the views of one row. mView is the whole row and receives the click that opens
         * the detail screen.
         */
        class FoiHolder extends RecyclerView.ViewHolder{
            final View mView;
            TextView foiName, uploadOk, foiBody;
            Button delete;
            Button upload;
            ImageView foiPhoto;
            FoiHolder(View itemView) {
                super(itemView);
                mView = itemView;
                foiPhoto = (ImageView) itemView.findViewById(R.id.my_feature_list_image);
                foiName = (TextView)  itemView.findViewById(R.id.my_feature_list_title);
                foiBody = (TextView)  itemView.findViewById(R.id.my_feature_list_body);
                uploadOk = (TextView) itemView.findViewById(R.id.my_feature_list_uploadOk);
                delete = (Button) itemView.findViewById(R.id.my_features_list_delete);
                upload = (Button) itemView.findViewById(R.id.my_features_list_upload);
            }
        }

        @Override
        public FoiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so the layout parameters on the row's root in XML are
            // not resolved against the RecyclerView.
            View view = LayoutInflater.from(mContext).inflate(R.layout.myfeature_list_content, null);
            return new FoiHolder(view);
        }

        @Override
        public int getItemCount() {
            // Follows mCursor, so after a new load the count is that of the newest cursor.
            return mCursor.getCount();
        }

        @Override
        public void onBindViewHolder(final FoiHolder holder, final int position) {
            // Every column read below depends on this move. The cursor is shared and will be moved
            // again by other binds, so the values are copied into finals here for listeners that
            // run later.
            mCursor.moveToPosition(position);
            // The provider row id (_id), used to build the delete and update URIs for this row.
            final int rowId = mCursor.getInt(COLUMN_ID);
            // List of provider operations for this bound row. The delete and upload handlers
            // append to it and pass it to applyBatch.
            final ArrayList<ContentProviderOperation> batch = new ArrayList<>();
            final String lat = mCursor.getString(mCursor.getColumnIndex("latitude"));
            final String lon = mCursor.getString(mCursor.getColumnIndex("longitude"));
            final String id = mCursor.getString(mCursor.getColumnIndex("entry_id"));
            final String name = mCursor.getString(mCursor.getColumnIndex("title"));
            // type_id is sent as the target_id of the feature type in the node JSON.
            final int type = mCursor.getInt(mCursor.getColumnIndex("type_id"));
            String body = mCursor.getString(mCursor.getColumnIndex("body"));
            final String img = mCursor.getString(mCursor.getColumnIndex("img"));
            final int uploaded = mCursor.getInt(mCursor.getColumnIndex("uploaded"));
            holder.foiName.setText(name);
            holder.foiBody.setText(body);
            // The uploaded column holds 0 or 1. At 1 the upload button is hidden and disabled, and
            // the row shows the finished text. A reused holder may come from an uploaded row, so
            // at 0 the upload is offered again.
            if (uploaded == 1) {
                holder.uploadOk.setText(R.string.upload_ok);
                holder.upload.setVisibility(View.INVISIBLE);
                holder.upload.setEnabled(false);
                // Asks the whole list view to redraw after the row's state changes.
                View vg = findViewById(R.id.myfeature_list);
                vg.invalidate();
            } else {
                holder.uploadOk.setText("");
                holder.upload.setVisibility(View.VISIBLE);
                holder.upload.setEnabled(true);
            }
            final String imageUri = "file://" +  mCursor.getString(mCursor.getColumnIndex("img"));
            // The photo is loaded only for rows that have a title. For a row without a title, the
            // image view is not touched by this bind.
            if (name != null) {
                Glide
                    .with(MyFeatureListActivity.this)
                    .load(imageUri)
                    .into(holder.foiPhoto);
            }

            // Delete asks for confirmation first. Nothing changes if No is chosen or the dialog is
            // dismissed.
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog alertDialog = new AlertDialog.Builder(MyFeatureListActivity.this)
                            .setTitle("Warning")
                            .setMessage("Delete feature: " + name)
                            .setNegativeButton("No", null)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    // The row is addressed by _id (rowId, read from COLUMN_ID 0,
                                    // which matches "_id" being first in PROJECTION), not by
                                    // entry_id.
                                    Uri deleteUri = FeedContract.Entry.CONTENT_URI.buildUpon()
                                            .appendPath(Integer.toString(rowId)).build();
                                    batch.add(ContentProviderOperation.newDelete(deleteUri)
                                            .build());
                                    try {
                                        // The authority string selects the provider that receives
                                        // the batch. A failure is only printed, and the steps
                                        // below still run.
                                        mContext.getContentResolver().applyBatch("com.raltarix.metal.walkandthecity", batch);
                                    } catch (RemoteException | OperationApplicationException e) {
                                        e.printStackTrace();
                                    }

                                    // Inform the views bound to this ContentProvider that the data has changed and needs refreshing, using:
                                    mContext.getContentResolver().notifyChange(FeedContract.Entry.CONTENT_URI, null, false);
                                    // The photo file is removed after the row, through its
                                    // canonical path. The result is only logged.
                                    File file = new File(img);
                                    boolean isDeleted = false;
                                    try {
                                        isDeleted = file.getCanonicalFile().delete();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("deleted?", String.valueOf(isDeleted));
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            });
            /*.............uploadListener........... */
            holder.upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)  {
                    final AlertDialog alertDialogLicence = new AlertDialog.Builder(MyFeatureListActivity.this).create();

                    LayoutInflater factory = LayoutInflater.from(MyFeatureListActivity.this);
                    // dialog_check holds the skip checkbox, whose state becomes the saved "don't
                    // show again" choice.
                    final View eulaLayout = factory.inflate(R.layout.dialog_check, null);

                    SharedPreferences settings_check = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    // Any stored value other than the exact text "checked", including the default
                    // "NOT checked", causes the dialog to be shown.
                    String skipMessage = settings_check.getString("skipMessageFeatures", "NOT checked");

                    CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);

                    alertDialogLicence.setView(eulaLayout);
                    alertDialogLicence.setTitle("Warning");
                    alertDialogLicence.setMessage("By submitting your data (e.g photos, walking routes, comments etc) " +
                            "you will contribute to our application's dataset. " +
                            "To that end, you agree to share your data under a European Union Public Licence V1.1.");
                    // OK both accepts the licence and proceeds. The checkbox state is saved first,
                    // so the next tap can skip the dialog.
                    alertDialogLicence.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {

                            String checkBoxResult = "NOT checked";

                            if (dontShowAgain.isChecked()) {
                                checkBoxResult = "checked";
                            }

                            SharedPreferences settings_check = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor_check = settings_check.edit();

                            // store checkBox result in pref
                            editor_check.putString("skipMessageFeatures", checkBoxResult);
                            // apply updates the in-memory preferences at once and writes to disk
                            // later, so the next read already sees the value.
                            editor_check.apply();

                            // if button is clicked, close the custom dialog
                            alertDialogLicence.dismiss();

                            // Without a token, the user is offered the login screen instead of an
                            // upload.
                            if (token == null) {
                                AlertDialog alertDialog = new AlertDialog.Builder(MyFeatureListActivity.this)
                                        .setTitle("Warning")
                                        .setMessage("You need to sign in in order to upload data. Would you like to login now?")
                                        .setNegativeButton("No", null)
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                Intent intentLogin = new Intent(mContext, LoginActivity.class);
                                                startActivity(intentLogin);
                                            }
                                        })
                                        .create();
                                alertDialog.show();
                            } else {
                                // The click already runs on the UI thread, so runOnUiThread runs
                                // this at once and the spinner shows before the task starts.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        setRefreshActionButtonState(true);
                                    }
                                });

                                // The device counts as connected when an active network exists and
                                // is connected or connecting. A connecting network can still fail,
                                // and the task then reports the failure.
                                ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                boolean isConnected = (activeNetwork != null)
                                        && (activeNetwork.isConnectedOrConnecting());
                                if (isConnected) {
                                    // A new task object is created for each tap. The row is shown
                                    // as uploading, and its button is hidden and disabled while
                                    // the task runs.
                                    new addFeature().execute();
                                    holder.uploadOk.setText(R.string.uploading);
                                    holder.upload.setVisibility(View.INVISIBLE);
                                    holder.upload.setEnabled(false);
                                    View vg = findViewById(R.id.myfeature_list);
                                    vg.invalidate();
                                } else {
                                    Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                    // Cancel only closes the dialog; the checkbox choice is not saved.
                    alertDialogLicence.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialogLicence.dismiss();
                        }
                    });
                    // With the skip flag saved, the same steps as the OK button run at once,
                    // without any dialog.
                    if (skipMessage.equals("checked")) {

                        if (token == null) {
                            AlertDialog alertDialog = new AlertDialog.Builder(MyFeatureListActivity.this)
                                    .setTitle("Warning")
                                    .setMessage("You need to sign in in order to upload data. Would you like to login now?")
                                    .setNegativeButton("No", null)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            Intent intentLogin = new Intent(mContext, LoginActivity.class);
                                            startActivity(intentLogin);
                                        }
                                    })
                                    .create();
                            alertDialog.show();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    setRefreshActionButtonState(true);
                                }
                            });

                            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                                    .getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            boolean isConnected = (activeNetwork != null)
                                    && (activeNetwork.isConnectedOrConnecting());

                            if (isConnected) {
                                new addFeature().execute();
                                holder.uploadOk.setText(R.string.uploading);
                                holder.upload.setVisibility(View.INVISIBLE);
                                holder.upload.setEnabled(false);
                                View vg = findViewById(R.id.myfeature_list);
                                vg.invalidate();
                            } else {
                                Toast.makeText(getApplicationContext(), "No internet connection", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {

                        // Otherwise the upload continues only from the dialog's OK button.
                        alertDialogLicence.show();

                    }

                }
                // Runs the upload off the UI thread in two requests. The photo goes to file.json
                // first, and a feature node pointing at it is posted only if that request returns
                // an fid. The task captures this row's values from onBindViewHolder and touches
                // the UI only through runOnUiThread. Its Integer result is unused; success is
                // signalled through log_check instead.
                class addFeature extends AsyncTask<String, Void, Integer> {

                    @Override
                    protected Integer doInBackground(String... strings) {

                        // Success is judged only by this upload's node response.
                        log_check = null;
                        // The file id from the first response. It stays null if the photo cannot
                        // be read or sent, and a null value skips the node POST.
                        String fileFid = null;

                        try {

                            // A session token is fetched with a plain GET only when none is held
                            // at this point. The whole response body becomes the token.
                            if (token == null) {
                                /*ACQUIRE TOKENS*/
                                URL urltoken = new URL("https://api.example/walkandthecity/services/session/token");
                                HttpURLConnection urlConnectionToken = (HttpURLConnection) urltoken.openConnection();
                                InputStream in = new BufferedInputStream(urlConnectionToken.getInputStream());
                                token = convertStreamToString(in);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure, the activity is recreated and a warning is shown, but
                            // the upload steps in the finally block still run.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MyFeatureListActivity.this.recreate();
                                    AlertDialog alertDialog = new AlertDialog.Builder(MyFeatureListActivity.this).create();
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
                        } finally {

                            // This finally block runs whether or not the token request worked, so
                            // the photo upload is attempted either way.
                            HttpURLConnection urlConnectionFile;
                            JsonReader readerFile;
                            try {
                                String uploadFileName = id + ".jpg";
                                // The photo is decoded and re-encoded rather than sent as the
                                // file's original bytes.
                                Bitmap bm = BitmapFactory.decodeFile(img);
                                // A missing or unreadable photo fails the upload like any I/O error.
                                if (bm == null) {
                                    throw new FileNotFoundException(img);
                                }
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // JPEG at quality 40 keeps the request body small. The bytes are
                                // then Base64 encoded without line breaks, so they fit in one JSON
                                // string.
                                bm.compress(Bitmap.CompressFormat.JPEG, 40, baos); //bm is the bitmap object
                                byte[] b = baos.toByteArray();
                                // The added quotes make this a ready JSON string value. Base64
                                // output uses only letters, digits, +, / and =, so no escaping is
                                // needed.
                                String encodedImage = "\"" + Base64.encodeToString(b, Base64.NO_WRAP) + "\"";
                                Log.i("encode", encodedImage);
                                Log.i("encode", encodedImage.replace("/9j/", ""));
                                String filejson = "{\"file\": {\"file\":" + encodedImage +
                                        ", \"filename\":\"" + uploadFileName +
                                        "\", \"filepath\":\"public://" + uploadFileName +
                                        "\"}}";
                                URL urlFile = new URL("https://api.example/walkandthecity/api/file.json");
                                urlConnectionFile = (HttpURLConnection) urlFile.openConnection();
                                urlConnectionFile.setDoOutput(true);
                                urlConnectionFile.setRequestMethod("POST");
                                // Reads time out after 10 seconds. A chunk length of 0 lets
                                // HttpURLConnection choose its default chunk size, so the body is
                                // streamed without a known length.
                                urlConnectionFile.setReadTimeout(10000);
                                urlConnectionFile.setChunkedStreamingMode(0);
                                urlConnectionFile.setRequestProperty("Content-Type", "application/json");
                                // Both requests carry the token as X-CSRF-Token. When both session
                                // values are set, they also send a Cookie of the form
                                // sessionName=sessionID.
                                urlConnectionFile.setRequestProperty("X-CSRF-Token", token);
                                if (sessionID != null && sessionName != null) {

                                    urlConnectionFile.setRequestProperty("Cookie", sessionName + "=" + sessionID);
                                }
                                OutputStreamWriter writer = new OutputStreamWriter(urlConnectionFile.getOutputStream());
                                writer.write(filejson);
                                writer.flush();
                                writer.close();
                                // Reading the response also completes the request. An error status
                                // throws here, and the catch below handles it.
                                InputStream inputStream = new BufferedInputStream(urlConnectionFile.getInputStream());
                                readerFile = new JsonReader(new InputStreamReader(inputStream));
                                readerFile.beginObject();
                                // Only the top-level fid member is kept, and every other member is
                                // skipped whole. nextString also accepts a numeric fid and returns
                                // its text.
                                while (readerFile.hasNext()) {

                                    String name = readerFile.nextName();

                                    if (name.equals("fid")) {
                                        fileFid = readerFile.nextString();
                                    } else {
                                        readerFile.skipValue();
                                    }

                                }
                                readerFile.endObject();
                                Log.i("filejsonID", String.valueOf(fileFid));
                            } catch (IOException e) {
                                // Told below, with every other failure of this upload.
                                e.printStackTrace();
                            } finally {
                                if (fileFid != null) {

                                    String query =
                                            "{\"type\":\"feature\", \"title\": "
                                                    + JSONObject.quote(name) + ", " +
                                                    "\"field_feature_location\":{" +
                                                    "\"und\":[{\"geom\":\"POINT ("
                                                    + lon + " " + lat +")\"}]}," +
                                                    "\"field_feature_type\":{\"und\":{\"target_id\":\""
                                                    + String.valueOf(type) + "\"}},"
                                                    + "\"field_feature_image\":{\"und\":[{\"fid\":\""
                                                    + fileFid + "\"}, "
                                                    + "{\"uri\":\"public://" + id +".jpg\"}]}}";
                                    try {
                                        Log.i("check3", fileFid);

                                        URL urlPost = new URL("https://api.example/walkandthecity/api/node");

                                        // setDoOutput makes HttpURLConnection send this request as
                                        // a POST once its output stream is written.
                                        HttpURLConnection urlConnectionPost = (HttpURLConnection) urlPost.openConnection();
                                        urlConnectionPost.setDoOutput(true);
                                        urlConnectionPost.setChunkedStreamingMode(0);
                                        urlConnectionPost.setRequestProperty("Content-Type", "application/json");
                                        urlConnectionPost.setRequestProperty("X-CSRF-Token", token);
                                        if (sessionID != null && sessionName != null) {

                                            urlConnectionPost.setRequestProperty("Cookie", sessionName + "=" + sessionID);
                                        }
                                        OutputStream outNode = new BufferedOutputStream(urlConnectionPost.getOutputStream());
                                        Writer writerNode = new OutputStreamWriter(outNode);
                                        writerNode.write(query);
                                        writerNode.flush();
                                        writerNode.close();
                                        Log.i("Json", query);

                                        InputStream inNode = new BufferedInputStream(urlConnectionPost.getInputStream());
                                        // The response is read in full. It is stored in log_check
                                        // only if that read succeeded.
                                        String log = convertStreamToString(inNode);
                                        Log.i("check7", fileFid);
                                        Log.i("oeoooooooo", log);

                                        log_check = log;

                                    } catch (Exception f) {
                                        f.printStackTrace();
                                    }
                                }
                                // log_check is set only after the node response has been read, and
                                // HttpURLConnection throws from getInputStream on an error status.
                                // Reaching this branch therefore means the node POST returned a
                                // success status. Any exception in that POST leaves log_check
                                // null, keeps the row marked as not uploaded and is told below.
                                if (log_check != null) {

                                    Log.i("idy???", String.valueOf(rowId));
                                    Uri existingUri = FeedContract.Entry.CONTENT_URI;
                                    Uri updateIdUri = existingUri.buildUpon()
                                            .appendPath(Integer.toString(rowId)).build();
                                    // Sets uploaded to 1 for this row's _id. That removes the row
                                    // from loader 3's count and gives it the finished state the
                                    // next time it is bound.
                                    batch.add(ContentProviderOperation.newUpdate(updateIdUri)
                                            .withValue("uploaded", "1")
                                            .build());

                                    try {
                                        mContext.getContentResolver().applyBatch("com.raltarix.metal.walkandthecity", batch);
                                    } catch (RemoteException | OperationApplicationException e) {
                                        e.printStackTrace();
                                    }
                                    // Notifies observers of the feed URI so that the loaders
                                    // reading it can reload.
                                    mContext.getContentResolver().notifyChange(FeedContract.Entry.CONTENT_URI, null, false);
                                    Log.i("CHANGE???", "OKKKK");
                                    // The menu item is changed on the UI thread because this runs
                                    // on the task's background thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            setRefreshActionButtonState(false);
                                        }
                                    });
                                } else {
                                    // Any failure above, of the photo or of the node, leaves the row
                                    // not uploaded: the user is told and its upload is offered again.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog alertDialog = new AlertDialog.Builder(MyFeatureListActivity.this).create();
                                            alertDialog.setTitle("Warning");
                                            alertDialog.setMessage("Upload failed, please try again");
                                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                            alertDialog.show();
                                            setRefreshActionButtonState(false);
                                            // The holder is reset so that this row offers the
                                            // upload again.
                                            holder.uploadOk.setText("");
                                            holder.upload.setVisibility(View.VISIBLE);
                                            holder.upload.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }
                        // Returns null whatever the outcome; success is told only through
                        // log_check and the dialogs.
                        return null;}

                }
            });

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Context context = v.getContext();
                    Intent intent = new Intent(context, ItemDetailActivity.class);
                    Bundle savebundle = new Bundle();
                    savebundle.putString("title", name);
                    savebundle.putString("latitude", lat);
                    savebundle.putString("longitude", lon);
                    savebundle.putString("uri", imageUri);
                    intent.putExtras(savebundle);
                    context.startActivity(intent);
                }
            });
        }
    }
}
