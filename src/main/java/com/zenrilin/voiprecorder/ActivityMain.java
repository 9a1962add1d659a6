/*
 * Hosts the drawer-based navigation screen and a record button that drives RecordService. Callers
 * open it through launch, passing a DEST_ code and a force flag. onCreate and onNewIntent read
 * those extras and, unless force is set, redirect to the root or about screen depending on
 * settings, native library and purchase state, then select the matching drawer item. A static
 * instance field, set in onCreate and cleared in onDestroy, lets the static helpers reach the live
 * activity. From onResume to onStop it listens for recording session events to refresh the button.
 * In onStop it shows floating buttons unless another screen was opened expecting a result.
 */
package com.zenrilin.voiprecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.voiprecorder.base.ModeHolder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

public class ActivityMain extends BaseMenuActivity {
    /**
     * Set in onCreate and cleared in onDestroy. Null means there is no live main screen;
     * markExpectingResult, closeInstance and the DEST_EXIT case of launch check for it.
     */
    public static ActivityMain instance = null;

    /**
     * Codes carried in EXTRA_DEST. navigateToDestination maps 1 to 5 onto drawer items and
     * finishes on 9. DEST_NONE or any other value causes no navigation.
     */
    public static final int DEST_NONE = 0;
    public static final int DEST_HOME = 1;
    public static final int DEST_ROOT = 2;
    public static final int DEST_SETTINGS = 3;
    public static final int DEST_SPECIAL_SETTINGS = 4;
    public static final int DEST_ABOUT = 5;
    public static final int DEST_EXIT = 9;

    public static final String EXTRA_DEST = "dest";
    public static final String EXTRA_FORCE = "force";
    public static final String EXTRA_PREV = "prev";

    private AppBarConfiguration appBarConfiguration;
    private NavigationView navigationView;
    private FloatingActionButtonRecord recordButton;
    private RecordService.SessionListener recordStateListener;
    private NavController navController;
    /**
     * Set through markExpectingResult before another screen is opened for a result, and cleared on
     * every resume. While it is true, onStop skips showing the floating buttons.
     */
    private boolean expectingResult = false;

    /**
     * True unless the destination is DEST_EXIT, when the bbrecserver2 setting is off, or when
     * BBJni.C() holds and the native library is not ready. Callers then replace the destination
     * with DEST_ROOT. Example: setting on and C() false gives false, so the requested destination
     * stands.
     */
    private boolean shouldRedirectToLauncher(int dest) {
        return dest != ActivityMain.DEST_EXIT
                && (!AppSettings.isBbrecserver2Enabled()
                || (BBJni.C() && !NativeLibLoader.isReady()));
    }

    /**
     * Consulted only after the root redirect is ruled out. When the setting is on, the native
     * library is ready and PurchaseVerifier.isPendingAndAcknowledged() is true, callers send the
     * user to DEST_ABOUT instead.
     */
    private boolean needsPermissionRedirect(int dest) {
        return dest != ActivityMain.DEST_EXIT
                && AppSettings.isBbrecserver2Enabled()
                && NativeLibLoader.isReady()
                && PurchaseVerifier.isPendingAndAcknowledged();
    }

    /**
     * Does nothing when no main screen exists; the flag lives on the instance and is cleared on
     * its next resume.
     */
    public static void markExpectingResult() {

        ActivityMain main = instance;
        if (main != null) {
            main.expectingResult = true;
        }
    }

    /**
     * DEST_EXIT with no live instance returns early, since there is nothing to close. Any other
     * call runs BBJni.g0, asks RecordService to start, and then starts this activity with the
     * destination and force extras. Exceptions from startActivity are caught and ignored.
     */
    public static void launch(Context context, int dest, boolean force) {

        ActivityMain main = instance;

        if (dest == DEST_EXIT && main == null) {
            return;
        }
        BBJni.g0();

        RecordService.requestStart();

        Intent intent = new Intent(context, ActivityMain.class);
        intent.putExtra(EXTRA_DEST, dest);
        intent.putExtra(EXTRA_FORCE, force);
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Finishes the live instance if there is one; otherwise does nothing.
     */
    public static void closeInstance() {

        Activity main = instance;
        if (main != null) {
            main.finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Looked up again on each call rather than taken from the navController field.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // The nav controller handles up first, and super.onSupportNavigateUp() is only used when it declines.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    /**
     * Gives the base class the record button as its floating action button.
     */
    @Override
    public FloatingActionButton getFloatingActionButton() {
        return recordButton;
    }

    @Override
    public void onStateChanged(ModeHolder oldMode, ModeHolder newMode) {
        super.onStateChanged(oldMode, newMode);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Published right after the layout is set, so from here on the static helpers can reach
        // this activity.
        ActivityMain.instance = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.recordButton = findViewById(R.id.fab);
        this.recordButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onFabClick();
            }
        });

        // Every session event triggers the same delayed refresh. The listener is added in onResume
        // and removed in onStop, so the button is refreshed only between those calls.
        recordStateListener = new RecordService.SessionListener() {
            @Override
            public void onStarted() {
                ActivityMain.this.scheduleFabRefresh();
            }

            @Override
            public void onInterrupted() {
                ActivityMain.this.scheduleFabRefresh();
            }

            @Override
            public void onFinished() {
                ActivityMain.this.scheduleFabRefresh();
            }

            @Override
            public void onResumed() {
                ActivityMain.this.scheduleFabRefresh();
            }

            @Override
            public void onPrepared()
            {
                ActivityMain.this.scheduleFabRefresh();
            }
        };

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Listing these five destinations as top-level makes the toolbar show the drawer toggle on
        // each of them instead of an up arrow.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home, R.id.nav_root, R.id.nav_settings, R.id.nav_special_settings, R.id.nav_about )
                .setOpenableLayout(drawer)
                .build();

        navigationView = findViewById(R.id.nav_view);

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // A restored activity reopens the drawer item saved in onSaveInstanceState without the
        // redirect checks. A fresh activity takes EXTRA_DEST from the intent and applies the
        // checks unless EXTRA_FORCE is set.
        int dest = DEST_NONE;
        if (savedInstanceState != null) {
            // A saved id of zero or one outside the five listed leaves dest at DEST_NONE. A zero
            // skips navigation outright; an unknown id reaches navigateToDestination, which
            // ignores it.
            if (savedInstanceState.getInt(EXTRA_PREV) != 0) {
                switch (savedInstanceState.getInt(EXTRA_PREV)) {
                    case R.id.nav_home:
                        dest = DEST_HOME;
                        break;

                    case R.id.nav_root:
                        dest = DEST_ROOT;
                        break;

                    case R.id.nav_settings:
                        dest = DEST_SETTINGS;
                        break;

                    case R.id.nav_special_settings:
                        dest = DEST_SPECIAL_SETTINGS;
                        break;

                    case R.id.nav_about:
                        dest = DEST_ABOUT;
                        break;
                }

                navigateToDestination(dest);
            }

        } else {
            Intent intent = getIntent();
            if (intent != null) {
                dest = intent.getIntExtra(EXTRA_DEST, DEST_NONE);
                boolean isForced = intent.getBooleanExtra(EXTRA_FORCE, false);

                // Example: DEST_SETTINGS with the setting off becomes DEST_ROOT. With the setting
                // on, the library ready and the purchase check true, it becomes DEST_ABOUT.
                // DEST_EXIT passes both checks unchanged.
                if (!isForced) {
                    if (shouldRedirectToLauncher(dest)) {
                        dest = DEST_ROOT;
                    } else {
                        if (needsPermissionRedirect(dest)) {
                            dest = DEST_ABOUT;
                        }
                    }
                }

                navigateToDestination(dest);
            }
        }
    }

    /**
     * Posts the update 5 ms later on the button's own view queue, which runs it on the UI thread
     * whatever thread the session callback came from.
     */
    private void scheduleFabRefresh() {
        FloatingActionButtonRecord fab = recordButton;
        fab.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordButton.updateRecordState();
            }
        }, 5L);
    }

    /**
     * Acts on the service state at the moment of the click: stop while recording, resume while
     * paused, otherwise start. After a resume or start in voice call mode this screen closes, but
     * a stop keeps it open.
     */
    private void onFabClick() {
        if (RecordService.isRecordingNow()) {
            RecordService.requestStop(RecordService.STOP_TYPE_MAIN_SCREEN);
        } else if (RecordService.isPausedNow()) {
            RecordService.requestResume();
            if (RecordService.isVoiceCallMode()) {
                finish();
            }
        } else {
            RecordService.requestStartWithState(RecordService.START_TYPE_MAIN_SCREEN);
            if (RecordService.isVoiceCallMode()) {
                finish();
            }
        }
    }

    @Override protected void onDestroy() {
        // Cleared before the base teardown, so the static helpers stop reaching this activity.
        ActivityMain.instance = null;
        super.onDestroy();
    }

    /**
     * Applies the same force and redirect rules as a fresh onCreate to an intent delivered to the
     * existing instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            int dest = intent.getIntExtra(EXTRA_DEST, DEST_NONE);
            boolean isForced = intent.getBooleanExtra(EXTRA_FORCE, false);

            if (!isForced) {
                if (shouldRedirectToLauncher(dest)) {
                    dest = DEST_ROOT;
                } else {
                    if (needsPermissionRedirect(dest)) {
                        dest = DEST_ABOUT;
                    }
                }
            }

            navigateToDestination(dest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        RecordService.addListener(recordStateListener);

        // Any wait for a result ends when this screen comes back, and floating buttons are
        // dismissed while it is shown.
        expectingResult = false;
        FloatingButtons.dismissCurrent();

        // if true: show app update notification.
        if (BBJni.B()) {
            // While BBJni.B() holds and the native flag is absent, the update message appears
            // again on every resume.
            if (!PurchaseVerifier.hasNativeFlag()) {
                String msg = getString(R.string.msg_update_app);
                new AlertDialogFragment().setMessage(msg).show(getSupportFragmentManager(), "dlg");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the nav graph id of the current screen; onCreate maps it back to a DEST_ code.
        outState.putInt(EXTRA_PREV, navController.getCurrentDestination().getId());
    }

    @Override
    protected void onStop() {
        RecordService.removeListener(recordStateListener);

        super.onStop();

        // Floating buttons return once this screen stops, unless it stopped because a screen was
        // opened for a result, such as app settings.
        if (!expectingResult) {
            FloatingButtons.show(3, false);
        }
    }

    /**
     * Maps a destination code to its drawer menu item and lets NavigationUI navigate as if that
     * item were tapped. DEST_EXIT finishes the activity and any other value is ignored. The
     * initial menuId is always overwritten inside the guarded branch.
     */
    private void navigateToDestination(int dest) {
        if (dest == DEST_HOME || dest == DEST_ROOT || dest == DEST_SETTINGS || dest == DEST_SPECIAL_SETTINGS || dest == DEST_ABOUT) {
            int menuId = R.id.nav_home;

            if (dest == DEST_HOME) {
                menuId = R.id.nav_home;
            } else if (dest == DEST_ROOT) {
                menuId = R.id.nav_root;
            } else if (dest == DEST_SETTINGS) {
                menuId = R.id.nav_settings;
            } else if (dest == DEST_SPECIAL_SETTINGS) {
                menuId = R.id.nav_special_settings;
            } else if (dest == DEST_ABOUT) {
                menuId = R.id.nav_about;
            }

            NavigationUI.onNavDestinationSelected(navigationView.getMenu().findItem(menuId), navController);

        } else if (dest == DEST_EXIT) {
            finish();
        }
    }
}
