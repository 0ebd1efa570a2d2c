/*
 * Robolectric tests for the navigation shell that the screens share through BaseActivity. They
 * cover the launcher's drawer, header and signed-out state, which screen each drawer entry opens
 * and which entry that screen checks, the About links and version, and the badges counting rows
 * not yet uploaded. ENTRIES and SCREENS are parallel arrays: the entry at index i opens the screen
 * at index i and is also the menu item at position i.
 */
package com.raltarix.metal.walkandthecity;

import static com.raltarix.metal.walkandthecity.TestSupport.feature;
import static com.raltarix.metal.walkandthecity.TestSupport.route;
import static com.raltarix.metal.walkandthecity.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    private static final int[] ENTRIES = {R.id.nav_map, R.id.nav_myRoutes, R.id.nav_myFeatures,
            R.id.nav_about, R.id.nav_walkability, R.id.nav_data_privacy};
    private static final Class<?>[] SCREENS = {MainActivity.class, MyRoutesListActivity.class,
            MyFeatureListActivity.class, AboutActivity.class, Walkability.class, DataPrivacy.class};

    private static Menu menu(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launcherOpensTheShell() {
        // Building MainActivity with the package's launch intent runs it as the launcher would
        // start it.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.raltarix.metal.walkandthecity");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertNotNull(main.getSupportActionBar());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Six entries, with Map, at index 0, checked by MainActivity.
        assertEquals(6, menu(main).size());
        assertTrue(menu(main).getItem(0).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sign_in_button).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sign_out_button).getVisibility());
        // With no stored session, both counts are empty strings.
        assertEquals("", main.countRoutes);
        assertEquals("", main.countFeatures);
        // Signed out, the map marker is the walk icon, its corners left transparent.
        assertEquals(Color.TRANSPARENT, main.myPhotoB.getPixel(0, 0));

        // The whole menu lies below the account header.
        shadowOf(main.getMainLooper()).idle();
        // The looper was idled above so that layout has run; the Map entry is then found by its
        // visible text.
        ArrayList<View> map = new ArrayList<>();
        drawer.findViewsWithText(map, "Map", View.FIND_VIEWS_WITH_TEXT);
        int[] entry = new int[2], header = new int[2];
        map.get(0).getLocationInWindow(entry);
        View headerView = (View) main.findViewById(R.id.accountImage).getParent();
        headerView.getLocationInWindow(header);
        // The y values are window coordinates, and the entry's top must not lie above the header's
        // bottom edge.
        assertTrue(entry[1] >= header[1] + headerView.getHeight());
    }

    @Test
    public void drawerOpensEachScreenWithItsEntryChecked() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing Map on the launcher starts nothing and keeps it open.
        menu(main).performIdentifierAction(R.id.nav_map, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());

        // The loop starts at 1 because Map is the launcher's own entry.
        for (int i = 1; i < ENTRIES.length; i++) {
            menu(main).performIdentifierAction(ENTRIES[i], 0);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(SCREENS[i].getName(), started.getComponent().getClassName());
            // The launcher stays open under each screen it starts.
            assertFalse(main.isFinishing());

            // Each screen is built from the exact intent the drawer sent.
            Activity screen = Robolectric.buildActivity(SCREENS[i].asSubclass(Activity.class), started)
                    .setup().get();
            for (int j = 0; j < ENTRIES.length; j++) {
                // Only the screen's own entry is checked, where i equals j.
                assertEquals(i == j, menu(screen).getItem(j).isChecked());
            }
            // Its own entry only closes the drawer.
            menu(screen).performIdentifierAction(ENTRIES[i], 0);
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertFalse(screen.isFinishing());
        }

        // A secondary screen finishes itself before starting the next one, and Map reveals the
        // launcher below it.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        menu(about).performIdentifierAction(R.id.nav_walkability, 0);
        assertTrue(about.isFinishing());
        assertEquals(Walkability.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        Activity walkability = Robolectric.buildActivity(Walkability.class).setup().get();
        menu(walkability).performIdentifierAction(R.id.nav_map, 0);
        assertTrue(walkability.isFinishing());
        assertNull(shadowOf(walkability).getNextStartedActivity());
    }

    @Test
    public void aboutShowsBothLinksAndTheVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        for (int id : new int[]{R.id.text_about_webiste_link, R.id.text_about_webiste_link_geochoros}) {
            Spanned text = (Spanned) ((TextView) about.findViewById(id)).getText();
            // Each link text must hold exactly one URLSpan.
            assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        }
        assertEquals("1.0", ((TextView) about.findViewById(R.id.app_ver)).getText().toString());
    }

    @Test
    public void badgesCountWhatIsNotUploaded() throws Exception {
        // Two routes are not uploaded and one is; the only feature is uploaded.
        route("r1", "One", 10, 0);
        route("r2", "Two", 10, 0);
        route("r3", "Three", 10, 1);
        feature("f1", "Done", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The badges are the action views of the drawer items.
        final TextView routes = (TextView) MenuItemCompat.getActionView(menu(main).findItem(R.id.nav_myRoutes));
        final TextView features = (TextView) MenuItemCompat.getActionView(menu(main).findItem(R.id.nav_myFeatures));

        // The counts are filled in asynchronously, so the badge is awaited; r1 and r2 make 2.
        until(() -> "2".equals(routes.getText().toString()));
        // With nothing left to upload, the badge is empty rather than 0.
        assertEquals("", features.getText().toString());

        // A new row reloads the count.
        feature("f2", "New", 0);
        // The badge follows the new row without the activity being rebuilt.
        until(() -> "1".equals(features.getText().toString()));
    }
}
