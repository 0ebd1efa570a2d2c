/*
 * Exercises sign-in end to end under Robolectric: the login form is submitted, then the tests
 * check that token, session_id and session_name land in the "settings" preferences and that
 * MainActivity's drawer reflects them. Network work runs on real threads, so every check after a
 * click polls with TestSupport.until instead of asserting at once. A session is stored either
 * through LoginActivity or written straight into the preferences, and a freshly built MainActivity
 * is expected to restore it on start. Sign-out is checked against both the preferences and the
 * activity's own token field.
 */
package com.raltarix.metal.walkandthecity;

import static com.raltarix.metal.walkandthecity.TestSupport.signIn;
import static com.raltarix.metal.walkandthecity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; the file name must match the one the app writes, or every
     * preference assertion here reads null.
     */
    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    /**
     * The name waited for is the account's display name, not the login name ("walker" shows as
     * "Wanda Walker"); the button checks run only after that name appears, so they see the final
     * drawer state.
     */
    private static void awaitSignedIn(final MainActivity main, final String name) throws Exception {
        until(() -> name.equals(((TextView) main.findViewById(R.id.accountName)).getText().toString()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_out_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
    }

    /**
     * Returns without waiting, because each caller waits for a different outcome: finishing on
     * success, a field error on refusal. The intent is the one MainActivity started in one test
     * and null in the other.
     */
    private static LoginActivity submit(Intent intent, String name, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click only starts the credential check; its result arrives later on the main looper.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void signInFromTheDrawerKeepsTheSessionAndShowsTheAccount() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sign_in_button).performClick();
        // getNextStartedActivity hands back the intent the drawer's button fired, so LoginActivity
        // runs as if launched from the drawer.
        final LoginActivity login = submit(shadowOf(main).getNextStartedActivity(), "walker", "walk123");
        // LoginActivity finishing is the sign of an accepted sign-in.
        until(login::isFinishing);

        assertNotNull(settings().getString("token", null));
        assertNotNull(settings().getString("session_id", null));
        assertTrue(settings().getString("session_name", "").startsWith("SESS"));
        // The return trip to MainActivity must carry FLAG_ACTIVITY_CLEAR_TOP, so that an existing
        // MainActivity in the task takes the intent and the activities above it close.
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // A new MainActivity built from that intent has to find the stored session by itself and
        // show the account.
        awaitSignedIn(Robolectric.buildActivity(MainActivity.class, back).setup().get(), "Wanda Walker");
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingKept() throws Exception {
        final LoginActivity login = submit(null, "walker", "wrong");
        final EditText password = login.findViewById(R.id.login_password);
        // The error is set only after the asynchronous check fails, so it is polled for; the
        // activity must still be open and no token stored.
        until(() -> password.getError() != null);
        assertTrue(!login.isFinishing());
        assertNull(settings().getString("token", null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storedSessionIsRestoredOnStart() throws Exception {
        // Stores the session first, so MainActivity finds it at setup.
        signIn("walker", "walk123");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitSignedIn(main, "Wanda Walker");
        final ImageView picture = main.findViewById(R.id.accountImage);
        // The profile picture and the map icon load asynchronously and are waited for together.
        until(() -> picture.getDrawable() != null && main.icon != null);
        // The map icon is the picture cropped to a circle: its corner is left transparent.
        Bitmap circle = main.myPhotoB;
        assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0));
        // The centre pixel must be fully opaque (alpha 255), proving the crop kept the inside of
        // the circle.
        assertEquals(255, Color.alpha(circle.getPixel(circle.getWidth() / 2, circle.getHeight() / 2)));

        // An account without a picture keeps the walk icon for the map.
        signIn("stroller", "stroll123");
        final MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitSignedIn(other, "Sam Stroller");
        assertNotNull(other.icon);
        assertNull(((ImageView) other.findViewById(R.id.accountImage)).getDrawable());
    }

    @Test
    public void staleStoredSessionKeepsTheSignedOutDrawer() throws Exception {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so MainActivity sees the stale session at setup.
        settings().edit().putString("token", "stale").putString("session_id", "gone")
                .putString("session_name", "SESSgone").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A task queued behind the reconnect ends after it; the server knew no user (uid 0).
        final boolean[] done = {false};
        // execute() runs AsyncTasks one at a time in submission order, so this empty task's
        // onPostExecute can mark the end of the reconnect only if the app started that with
        // execute() too.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        until(() -> done[0]);
        // The first message logged under tag "user" is the uid the server reported for the stale
        // session.
        assertEquals("0", ShadowLog.getLogsForTag("user").get(0).msg);
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sign_out_button).getVisibility());
    }

    @Test
    public void signOutEndsTheSessionAndShowsTheSignedOutDrawer() throws Exception {
        signIn("walker", "walk123");
        // The controller is kept so the same activity instance can be checked after the click.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitSignedIn(controller.get(), "Wanda Walker");
        controller.get().findViewById(R.id.sign_out_button).performClick();

        // Sign-out finishes asynchronously, so the token removal is polled; the drawer update is
        // polled separately because it may land later.
        until(() -> settings().getString("token", null) == null);
        until(() -> controller.get().findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.sign_out_button).getVisibility());
        // The activity's own token must be cleared as well, not only the preference.
        assertNull(controller.get().token);
    }
}
