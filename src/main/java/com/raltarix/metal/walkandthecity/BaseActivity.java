/*
 * Provides the shared shell that other screens build on: a toolbar, a navigation drawer with a
 * sign-in header, and counters of items not yet uploaded. On creation it reads the session values
 * from the "settings" preferences. With a stored token it starts UserConnect, which checks the
 * session through LoginActivity.connect, fetches the user's JSON profile and then fills the header
 * and map icon. Without a token it draws the walk icon into myPhotoB and keeps the sign-in button
 * visible. Two cursor loaders count routes and features whose uploaded column is 0, and
 * initializeCountDrawer writes those counts beside the drawer entries. Screens inflate their
 * content into the content_main frame after calling super.onCreate.
 */
package com.raltarix.metal.walkandthecity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.raltarix.metal.walkandthecity.provider.FeedContract;
import com.raltarix.metal.walkandthecity.provider.RoutesFeedContract;
import com.raltarix.metal.walkandthecity.various.CircleTransformG;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BaseActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.OnConnectionFailedListener,
        LoaderManager.LoaderCallbacks<Cursor>{


    private String userName;
    private String userPic;
    private Button signIn;
    private Button signOut;
    private ImageView userPicture;
    private TextView userNameText;
    /**
     * Set by UserConnect from the login call and read in its onPostExecute to decide whether to
     * show the signed-in header.
     */
    private LoginActivity.User user;

    /**
     * Never shown as a screen here; it serves only to call connect from UserConnect.
     */
    private LoginActivity loginActivity = new LoginActivity();
    /**
     * Both network tasks send token as the X-CSRF-Token header and sessionName=sessionID as a
     * cookie; a null token marks the signed-out state.
     */
    public String token;
    public String sessionID;
    public String sessionName;
    protected NavigationView navigationView ;
    private SharedPreferences sp;
    /**
     * Map marker image built from the user's picture, or from the walk drawable when the profile
     * has no picture; it stays null until UserConnect finishes with a valid user.
     */
    public BitmapDescriptor icon;
    /**
     * Starts as the decoded walk drawable. It is replaced by a drawn copy when signed out, or by
     * the 100x100 circular profile image once Glide delivers it.
     */
    public Bitmap myPhotoB;

    private TextView routesCount;
    private TextView featuresCount;
    /**
     * Only the row count of each query is used, so these few columns are enough.
     */
    private static final String[] PROJECTION_ROUTES = new String[]
            {"_id", "entry_id", "uploaded"};
    private static final String[] PROJECTION_FEATURES = new String[]
            {"_id", "entry_id", "uploaded"};

    /**
     * Counts kept as display text; initializeCountDrawer turns "0" into an empty string so no
     * badge shows.
     */
    public String countRoutes = "";
    public String countFeatures = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Each session value is null until a login has stored it.
        sp = getSharedPreferences("settings", MODE_PRIVATE);
        sessionID = sp.getString("session_id", null);
        sessionName = sp.getString("session_name", null);
        token = sp.getString("token", null);

        // Must come before the findViewById calls, which search the activity_base layout.
        setContentView(R.layout.activity_base);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        myPhotoB = BitmapFactory.decodeResource(getResources(), R.drawable.ic_directions_walk_black_24px);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the toolbar's drawer button to the drawer; syncState sets the button icon to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        LayoutInflater factory = getLayoutInflater();

        // The header is inflated straight into the navigation view, so child is the navigation
        // view and the header widgets are found through it.
        final View child = factory.inflate(R.layout.nav_header_main,navigationView);

        signIn = (Button) child.findViewById(R.id.sign_in_button);
        signOut = (Button) child.findViewById(R.id.sign_out_button);
        // The header starts in the signed-out look; only UserConnect's onPostExecute shows the
        // sign-out button.
        signOut.setVisibility(View.INVISIBLE);
        signIn.setVisibility(View.VISIBLE);
        userPicture = (ImageView) child.findViewById(R.id.accountImage);
        userNameText = (TextView) child.findViewById(R.id.accountName);

        signIn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intentSignIn = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intentSignIn);
                }
            });

        signOut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The logout request runs off the main thread; after a 200 answer the activity is
                // recreated in the signed-out state.
                new UserDisconnect().execute();
            }
        });

        if (token != null){
            // The constructor writes these same three values back into the fields, so the task
            // works on exactly what was just read from preferences.
            new UserConnect(token,sessionName,sessionID).execute();}
        else{
            // Draws the drawable onto a new ARGB_8888 bitmap of its intrinsic width and height,
            // replacing the bitmap decoded earlier as myPhotoB.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_directions_walk_black_24px);
            Canvas canvas = new Canvas();
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            myPhotoB = bitmap;
            signIn.setVisibility(View.VISIBLE);
            signOut.setVisibility(View.INVISIBLE);
        }

        // Ids 2 and 3 must match the cases in onCreateLoader and onLoadFinished. initLoader reuses
        // an existing loader with the same id instead of querying again.
        getSupportLoaderManager().initLoader(2,null,this);
        getSupportLoaderManager().initLoader(3,null,this);
        // The counters are the action views of the drawer items; if an item has none, the field is
        // null and initializeCountDrawer only clears the count string.
        routesCount = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().
                findItem(R.id.nav_myRoutes));
        featuresCount = (TextView) MenuItemCompat.getActionView(navigationView.getMenu().
                findItem(R.id.nav_myFeatures));

        // This first call runs before any load has finished, so both counters show the initial
        // empty strings.
        initializeCountDrawer();

    }

    /**
     * Each case starts the chosen screen unless it is already the current one. It finishes the
     * current screen first unless that screen is MainActivity, so drawer navigation leaves
     * MainActivity underneath the new screen instead of stacking screens.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        switch(id) {

            // The map entry starts nothing; it finishes any other screen so that the activity
            // below comes back.
            case R.id.nav_map:
                // getClass compares the exact runtime class, so a subclass of one of these screens
                // would not count as a match.
                if (getClass() != MainActivity.class){
                    finish();
                }
                break;

            case R.id.nav_myRoutes:

                if (getClass() != MyRoutesListActivity.class) {

                    if (getClass() != MainActivity.class) {
                        finish();
                    }

                    Intent intentList = new Intent(this, MyRoutesListActivity.class);
                    startActivity(intentList);
                }
                break;

            case R.id.nav_myFeatures:
                if (getClass() != MyFeatureListActivity.class) {

                    if (getClass() != MainActivity.class) {
                        finish();
                    }

                    Intent intentFeatures = new Intent(this, MyFeatureListActivity.class);
                    startActivity(intentFeatures);
                }
                break;

            case R.id.nav_about:

                if (getClass() != AboutActivity.class) {
                    if (getClass() != MainActivity.class) {
                        finish();
                    }

                    Intent intentAbout = new Intent(this, AboutActivity.class);
                    startActivity(intentAbout);
                }
                break;

            case R.id.nav_walkability:

                if (getClass() != Walkability.class) {
                    if (getClass() != MainActivity.class) {
                        finish();
                    }

                    Intent intentWalkability = new Intent(this, Walkability.class);
                    startActivity(intentWalkability);
                }
                break;

            case R.id.nav_data_privacy:

                if (getClass() != DataPrivacy.class) {
                    if (getClass() != MainActivity.class) {
                        finish();
                    }

                    Intent intentDataPrivacy = new Intent(this, DataPrivacy.class);
                    startActivity(intentDataPrivacy);
                }
                break;

        }
        // The drawer closes for every id, even one no case handles; returning true shows the item
        // as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Connection failures are ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }


    /**
     * Both queries select rows with uploaded = 0, meaning items not yet sent. Any other id returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (id == 2){
            return new CursorLoader(this,
                    RoutesFeedContract.Entry.CONTENT_URI,
                    PROJECTION_ROUTES, "(uploaded = 0)", null, null);
        }
        else if (id == 3){
            return new CursorLoader(this,
                    FeedContract.Entry.CONTENT_URI,
                    PROJECTION_FEATURES, "(uploaded = 0)",null, null);

        }
        return null;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case 2:
                // Only the cursor's row count is read; its rows are never walked.
                countRoutes = String.valueOf(data.getCount());
                Log.d("Cursor 0", String.valueOf(data.getCount()));
                break;

            case 3:
                countFeatures = String.valueOf(data.getCount());
                Log.d("Cursor 1", String.valueOf(data.getCount()));
                break;

        }

        // Runs after each loader finishes, so the two counters update independently. For example,
        // 3 pending routes show "3", while 0 leaves the badge empty.
        initializeCountDrawer();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    /**
     * Empties a "0" count, then styles each counter bold in the accent color and sets its text.
     * When a counter view is missing, its string is reset to empty instead. For example,
     * countRoutes "5" shows "5", and "0" shows nothing.
     */
    public void initializeCountDrawer(){

        if (routesCount != null) {
            if (countRoutes.equals("0"))
                countRoutes = "";
            routesCount.setGravity(Gravity.CENTER_VERTICAL);
            routesCount.setTypeface(null, Typeface.BOLD);
            routesCount.setTextColor(getResources().getColor(R.color.colorAccent));
            routesCount.setText(countRoutes);
        }else{
            countRoutes = "";
        }

        if (featuresCount != null) {
            if (countFeatures.equals("0"))
                countFeatures = "";
            featuresCount.setGravity(Gravity.CENTER_VERTICAL);
            featuresCount.setTypeface(null, Typeface.BOLD);
            featuresCount.setTextColor(getResources().getColor(R.color.colorAccent));
            featuresCount.setText(countFeatures);
        }else{
            countFeatures="";
        }
    }

    /**
     * Posts a logout request with the stored session headers. It returns null on every path, so
     * onPostExecute decides from the token field instead of its argument.
     */
    class UserDisconnect extends  AsyncTask<Void, Void, Boolean>{
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                String link = "https://walkmap.example/walkandthecity/api/user/logout.json";
                URL connectionLink = new URL(link);

                HttpURLConnection conn = (HttpURLConnection) connectionLink.openConnection();
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-CSRF-Token", token);
                conn.setRequestProperty("Cookie", sessionName+"="+sessionID);

                int response = conn.getResponseCode();
                Log.d("The response is", String.valueOf(response));

                // Only a 200 response signs out; any other status keeps the token, and the session
                // id and name stay stored either way.
                if (response == 200) {

                    token = null;

                    SharedPreferences.Editor editor = sp.edit();
                    // Putting null in SharedPreferences removes the key, so the next onCreate
                    // reads null and takes the signed-out branch.
                    editor.putString("token", token);
                    editor.apply();

                }

                conn.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            return null;

        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // recreate runs onCreate again, which finds no token and rebuilds the signed-out
            // header and icon.
            if (token == null) {
                signIn.setVisibility(View.VISIBLE);
                signOut.setVisibility(View.INVISIBLE);
                recreate();
            }
        }
    }

    /**
     * Checks the stored session and loads the profile. doInBackground fills user, userName and
     * userPic, then onPostExecute updates the header and map icon on the main thread.
     */
    class UserConnect extends AsyncTask<Void, Void, Boolean> {


        /**
         * Writes straight into the outer activity's fields, so the task and the activity share one
         * set of session values.
         */
        UserConnect(String utoken, String usessionName, String usessionID) {
            token = utoken;
            sessionName = usessionName;
            sessionID = usessionID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // When uid is not "0", the session id and name returned by connect replace the
                // saved ones in preferences. The in-memory fields keep the values used for this
                // request.
                user = loginActivity.connect(token,sessionName,sessionID);
                Log.d("user", String.valueOf(user.uid));

                if (user != null) {
                    if (!user.uid.equals("0")) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("session_id",user.sessionId);
                        editor.putString("session_name",user.sessionName);
                        editor.apply();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            finally {

                // Because this block sits in finally, the profile request still runs after an
                // IOException from connect whenever user is non-null.
                if (user != null) {

                    if (!user.uid.equals("0")) {
                        try {
                            // A GET for the user's JSON resource, sent with the same token and
                            // cookie headers.
                            URL urltoken = new URL("https://walkmap.example/walkandthecity/api/user/" + user.uid + ".json");
                            HttpURLConnection urlConnectionToken = (HttpURLConnection) urltoken.openConnection();
                            urlConnectionToken.setRequestProperty("Content-Type", "application/json");
                            urlConnectionToken.setRequestProperty("X-CSRF-Token", token);
                            urlConnectionToken.setRequestProperty("Cookie", sessionName + "=" + sessionID);

                            InputStream in = new BufferedInputStream(urlConnectionToken.getInputStream());

                            String userJson = LoginActivity.convertStreamToString(in);

                            JsonReader reader = new JsonReader(new StringReader(userJson));
                            String name;

                            // Reads the profile key by key: mail is read and dropped, picture.url
                            // goes to userPic, and safe_value inside field_name.und goes to
                            // userName. Every other value is skipped so the reader stays aligned.
                            // For example,
                            // {"picture":{"url":"p"},"field_name":{"und":[{"safe_value":"n"}]}}
                            // gives userPic "p" and userName "n". If und holds several entries,
                            // the last one wins.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if (name.equals("mail")) {
                                    reader.nextString();
                                } else if (name.equals("picture") && reader.peek() != JsonToken.NULL) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String picN = reader.nextName();
                                        if (picN.equals("url")) {
                                            userPic = reader.nextString();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else if (name.equals("field_name")) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String undN = reader.nextName();
                                        if (undN.equals("und")) {
                                            reader.beginArray();
                                            while (reader.hasNext()) {
                                                reader.beginObject();
                                                while (reader.hasNext()) {
                                                    String safeN = reader.nextName();
                                                    if (safeN.equals("safe_value")) {
                                                        userName = reader.nextString();
                                                    } else {
                                                        reader.skipValue();
                                                    }
                                                }
                                                reader.endObject();
                                            }
                                            reader.endArray();
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();

                            // Saves the parsed name and picture URL; either may be null if the
                            // JSON lacked it.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("user_name", userName);
                            editor.putString("user_pic", userPic);
                            editor.apply();

                            urlConnectionToken.disconnect();

                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                }
                // Any failure of the login call ends the task quietly
                return null;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The token check is needed because the logout task clears only token, not user; a
            // uid of "0" means the server knows no user for the stored session.
            if (user != null && token != null && !user.uid.equals("0")) {
                userNameText.setText(userName);
                signIn.setVisibility(View.INVISIBLE);
                signOut.setVisibility(View.VISIBLE);
                if (userPic != null) {


                    // The first load draws the circular picture into the header image view.
                    Glide.with(BaseActivity.this).
                            load(userPic)
                            .transform(new CircleTransformG(BaseActivity.this))
                            .into(userPicture);

                    // The second load makes a 100x100 circular bitmap for the map marker. myPhotoB
                    // and icon change only when Glide calls back, after this method has returned.
                    Glide.with(BaseActivity.this)
                            .load(userPic)
                            .asBitmap()
                            .override(100, 100)
                            .transform(new CircleTransformG(BaseActivity.this))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                    myPhotoB = bitmap;
                                    icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                                }
                            });

                } else {
                    // Without a picture URL the marker uses the walk drawable, while myPhotoB
                    // keeps its earlier value.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_directions_walk_black_24dp);
                    icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                }
            }
        }
    }
}
