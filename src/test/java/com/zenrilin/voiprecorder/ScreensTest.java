/*
 * Opens the main activity at chosen destinations and checks what each screen holds. The drawer
 * walk visits home, root, settings, special settings and about, then goes back to home. The root
 * check runs on a phone without root and reads its failure dialog. The about screen is checked
 * with no billing store to connect to. openMain and openFromDrawer are shared with the other test
 * classes, which rely on openMain granting all permissions and turning on the bbrecserver2 setting
 * before it builds the activity.
 */
package com.zenrilin.voiprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The drawer's screens and what each one holds. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Both settings must be in place before the build, because setup() already creates and resumes
     * the activity; "dest" picks the first screen.
     */
    static ActivityMain openMain(int dest) {
        LauncherTest.grantAll();
        AppSettings.setBbrecserver2Enabled(true);
        return Robolectric.buildActivity(ActivityMain.class,
                new Intent().putExtra("dest", dest)).setup().get();
    }

    /** Taps a drawer item, as the user does after opening the drawer. */
    static void openFromDrawer(ActivityMain main, int itemId) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        Menu menu = drawer.getMenu();
        // performIdentifierAction returns true only when the item was found and acted on; idling
        // afterwards lets the navigation finish before the destination is read.
        assertTrue(menu.performIdentifierAction(itemId, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerOpensItsFiveScreens() {
        ActivityMain main = openMain(ActivityMain.DEST_HOME);
        NavController nav = Navigation.findNavController(main, R.id.nav_host_fragment);
        assertEquals(R.id.nav_home, nav.getCurrentDestination().getId());
        assertTrue(main.findViewById(R.id.recycler_home) instanceof RecyclerView);

        openFromDrawer(main, R.id.nav_root);
        assertEquals(R.id.nav_root, nav.getCurrentDestination().getId());
        assertNotNull(main.findViewById(R.id.buttonRoot));
        assertEquals(main.getString(R.string.nav_root), main.getSupportActionBar().getTitle().toString());

        openFromDrawer(main, R.id.nav_settings);
        assertEquals(R.id.nav_settings, nav.getCurrentDestination().getId());
        // The settings screen is found through the preference library's own list id.
        assertNotNull(main.findViewById(androidx.preference.R.id.recycler_view));

        openFromDrawer(main, R.id.nav_special_settings);
        assertEquals(R.id.nav_special_settings, nav.getCurrentDestination().getId());

        openFromDrawer(main, R.id.nav_about);
        assertEquals(R.id.nav_about, nav.getCurrentDestination().getId());
        assertNotNull(main.findViewById(R.id.buttonAction));

        openFromDrawer(main, R.id.nav_home);
        assertEquals(R.id.nav_home, nav.getCurrentDestination().getId());
    }

    @Test
    public void rootCheckWithoutRootEndsInItsFailureMessage() throws Exception {
        LauncherTest.grantAll();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class,
                new Intent().putExtra("dest", ActivityMain.DEST_ROOT).putExtra("force", true)).setup().get();
        main.findViewById(R.id.buttonRoot).performClick();
        // The result dialog comes later, so the test polls up to 300 times at 50 ms, about 15
        // seconds.
        for (int i = 0; i < 300 && main.getSupportFragmentManager().findFragmentByTag("dlg") == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        String message = SettingsJobTest.message(SettingsJobTest.dialog(main, "dlg"));
        // The message starts with a bracketed code, here -2, and quotes "Root" with the device's
        // model.
        assertTrue(message, message.startsWith("[-2] "));
        assertTrue(message, message.contains("\"Root " + Build.MODEL + "\""));
        // After the failed check the setting is found off.
        assertFalse(AppSettings.isBbrecserver2Enabled());
    }

    @Test
    public void aboutShowsTheVersionAndNoOfferWithoutAStore() {
        ActivityMain main = openMain(ActivityMain.DEST_ABOUT);
        ShadowLooper.idleMainLooper();
        TextView version = main.findViewById(R.id.textVersion);
        assertTrue(version.getText().toString(), version.getText().toString().startsWith("V"));
        // The billing library finds no store, so no subscription is offered and nothing is paid.
        assertFalse(BillingManager.getInstance().isConnected());
        assertEquals(View.GONE, main.findViewById(R.id.buttonAction).getVisibility());
        assertFalse(PurchaseVerifier.hasNativeFlag());
    }
}
