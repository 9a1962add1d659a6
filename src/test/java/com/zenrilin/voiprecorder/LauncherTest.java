/*
 * Checks the launcher activity's three ways out under Robolectric. With every permission granted,
 * it starts the main screen at its root destination. Without them it waits and asks for the
 * permissions from its right button, and once they are allowed it starts the main screen and
 * finishes. Its left button instead shows an error toast and finishes without starting anything.
 * grantAll is shared with the other test classes, which call it before building a screen that
 * looks at permissions.
 */
package com.zenrilin.voiprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Grants on the shadow application only; the refresh after it updates AppHelper's cached
     * state, so code built later sees the grant.
     */
    static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
        // As a process started after the grant reads them.
        AppHelper.refreshPermissionState(true);
    }

    @Test
    public void launcherWithPermissionsOpensTheRootScreenFirst() {
        grantAll();
        // setup() runs create, start and resume, so the launcher has already chosen whether to
        // move on when get() returns.
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        // The launcher tells the main screen where to start in its "dest" extra.
        assertEquals(ActivityMain.DEST_ROOT, next.getIntExtra("dest", 0));
    }

    @Test
    public void grantAsksForTheMissingPermissionsThenOpensTheApp() {
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Nothing was granted in this test, so the launcher must stay on screen.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        launcher.findViewById(R.id.buttonRight).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));

        // The phone's part: the user allows them all.
        grantAll();
        // A new int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as allowed.
        int[] results = new int[request.requestedPermissions.length];
        // The answer arrives through the launcher's own callback, with the request code it chose
        // when asking.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void notNowGoesOnWithoutThemAndSaysSo() {
        ActivityLauncher launcher = Robolectric.buildActivity(ActivityLauncher.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Declining is expected to finish the launcher and start no other screen.
        launcher.findViewById(R.id.buttonLeft).performClick();
        assertEquals(launcher.getString(R.string.launcher_perm_error), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
