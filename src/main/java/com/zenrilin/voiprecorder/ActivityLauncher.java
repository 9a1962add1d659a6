/*
 * Gates app start-up on runtime permissions and then opens the main screen, shows the floating
 * quick buttons, or shows an installation-error dialog. onCreate records whether the intent
 * carried ACTION_LAUNCH and refreshes permission state. It then either calls
 * checkRequirementsAndProceed at once or shows a permission screen whose two buttons either
 * request the missing permissions or carry on without them. onRequestPermissionsResult and
 * onActivityResult both refresh permission state and call initAppState before the check runs
 * again, so storage and billing are reset after each permission change.
 * checkRequirementsAndProceed finishes the activity on every path except the installation-error
 * dialog, whose own listeners finish it.
 */
package com.zenrilin.voiprecorder;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;

import java.util.ArrayList;

public class ActivityLauncher extends BaseActivity {
    /**
     * A launch with this action never opens the main activity. It also checks
     * hasNoPendingPermissions instead of hasNoPendingRecordingPermissions.
     */
    public static final String ACTION_LAUNCH = "ACANP";

    /**
     * Matched in onRequestPermissionsResult for the system permission request.
     * REQUEST_CODE_SETTINGS is matched in onActivityResult after the app details settings screen
     * returns.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int REQUEST_CODE_SETTINGS = 2;

    /**
     * Set only in onCreate, when the intent action equals ACTION_LAUNCH. It selects which
     * permission check lets onCreate skip the permission screen, and it stops
     * checkRequirementsAndProceed from opening any screen.
     */
    private boolean launchedFromAction = false;
    /**
     * Assigned only when the permission screen is shown; on the direct path both buttons stay
     * null.
     */
    private Button grantButton = null;
    private Button notNowButton = null;

    /**
     * Copies the list into the String[] that requestPermissions needs. The answer arrives in
     * onRequestPermissionsResult under REQUEST_CODE_PERMISSIONS. The only caller passes a
     * non-empty list.
     */
    private void requestMissingPermissions(ArrayList<String> permissions)
    {
        String[] permArray = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            permArray[i] = permissions.get(i);
        }

        ActivityCompat.requestPermissions(this, permArray, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * With the bbrecserver2 setting on, opens the home destination unforced, so ActivityMain may
     * still apply its redirects. With it off, opens the root destination with force set, so
     * ActivityMain navigates there without its own checks.
     */
    private void openMainActivity()
    {
        boolean enabled = AppSettings.isBbrecserver2Enabled();
        int dest = enabled ? ActivityMain.DEST_HOME : ActivityMain.DEST_ROOT;
        boolean force = !enabled;
        ActivityMain.launch(this, dest, force);
    }

    /**
     * Runs after every permission result and after returning from settings, always before the
     * requirements are checked again.
     */
    private void initAppState()
    {
        RecordingStorage.reset();
        BBApplication.initBilling();
    }

    /**
     * Decides the next step once permission handling is over. Without the recording permissions it
     * only shows a toast and finishes. With them, an ACTION_LAUNCH start just finishes. Any other
     * start goes either to the normal start-up or, when BBJni.E() is false, to the
     * installation-error dialog.
     */
    private void checkRequirementsAndProceed() {
        boolean finishActivity;
        boolean not_ready = false;

        if(AppHelper.hasNoPendingRecordingPermissions()) {
            if (!launchedFromAction) {
                if( BBJni.E() )
                {
                    // No action - show main activity.
                    // Start service before activity.
                    if( AppSettings.isBbrecserver2Enabled() && AppSettings.isButtonsOnFloatView() && AppHelper.hasOverlayPermission() && FloatingButtons.isEnabled() && !FloatingButtons.isCurrentAttached() )
                    {
                        // show quick buttons first.
                        RecordService.requestStart();
                        FloatingButtons.showDefault();
                        // Runs on the app handler 100 ms later. If the buttons are still not
                        // attached by then, it falls back to opening the main screen. The launcher
                        // itself is finished synchronously at the end of this method, before this
                        // runnable runs.
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // Verify if FloatingButtons is shown.
                                if (!FloatingButtons.isCurrentAttached()) {
                                    openMainActivity();
                                }
                            }
                        };
                        AppContext.getHandler().postDelayed(r, 100);
                    }
                    else {
                        // open main activity.
                        openMainActivity();
                    }
                }
                else
                {
                    // installation error.
                    AlertDialogFragment.AlertClickListener readyListener = new AlertDialogFragment.AlertClickListener()
                    {
                        @Override
                        public void onClick(int which) {
                            // Starts true, so every button closes the launcher. Only the
                            // network-unavailable branch clears it and leaves finishing to that
                            // message's dismiss listener.
                            boolean closeNow = true;

                            // BUTTON1 is the positive button. Any other button skips straight to
                            // closing.
                            if (which == DialogInterface.BUTTON1)
                            {
                                // The help page is opened only when the app holds the network
                                // permissions and a connection is reported. Otherwise a message is
                                // shown and the launcher closes when that message is dismissed.
                                if( !AppHelper.hasNetworkPermissions() || !BBBaseFunc.isNetworkConnected( -1 ) )
                                {
                                    // network is not available.
                                    AlertDialogFragment.AlertDismissListener dismissListener = new AlertDialogFragment.AlertDismissListener()
                                    {
                                        @Override
                                        public void onDismiss() {
                                            ActivityLauncher.this.finish();
                                        }
                                    };

                                    String msg = getString(R.string.msg_network_unavailable);
                                    new AlertDialogFragment()
                                            .setOnDismissListener( dismissListener )
                                            .setMessage(msg).show(getSupportFragmentManager(), "dlg");

                                    closeNow = false;
                                }
                                else
                                {
                                    // The anchor fragment is appended to the troubleshooting page
                                    // address before AppHelper opens it.
                                    String urlStr = "https://www.recorder-vendor.example/android/voip_call_recording_troubleshooting.html";
                                    urlStr += "#id003";

                                    AppHelper.openUrlInChrome( ActivityLauncher.this, urlStr );
                                }
                            }

                            if( closeNow ) {
                                ActivityLauncher.this.finish();
                            }
                        }
                    };

                    // Keeps the activity alive below; finishing it now would tear down this dialog
                    // before the user could answer.
                    not_ready = true;
                    String msg = getString(R.string.msg_install_error);
                    new AlertDialogFragment().setTwoButtons(true).setOnClickListener( readyListener ).setMessage(msg).show(getSupportFragmentManager(), "dlg");
                }
            }
        }
        else {
            // Reached when recording permissions are still missing, for example after the user
            // taps Not now. The activity still finishes below.
            Toast.makeText(this, R.string.launcher_perm_error, Toast.LENGTH_LONG).show();
        }

        // finish activity unless the install error dialog is shown.
        finishActivity = !not_ready;

        if(finishActivity)
        {
            finish();
        }
    }

    /**
     * Handles the return from the app details settings screen opened by the denial dialog.
     * resultCode is ignored. Permission state is reread, storage and billing are reset, and the
     * check runs again. Other request codes only reach the base class.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if( requestCode == REQUEST_CODE_SETTINGS )
        {
            AppHelper.refreshPermissionState( true );

            // reset and put in initialized state.
            initAppState();

            // continue to check permissions.
            checkRequirementsAndProceed();
        }
    }

    /**
     * Below API 23 (M) there are no runtime permissions, so the check always proceeds. Otherwise
     * an ACTION_LAUNCH start skips the permission screen only when no permission at all is
     * pending. Any other start skips it when no recording permission is pending.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if launched by the action.
        if( getIntent() != null && getIntent().getAction() != null )
        {
            if( getIntent().getAction().equals( ACTION_LAUNCH ) )
            {
                launchedFromAction = true;
            }
        }

        // refresh permission state.
        AppHelper.refreshPermissionState( true );

        // check permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (launchedFromAction && AppHelper.hasNoPendingPermissions()) ||
                (!launchedFromAction && AppHelper.hasNoPendingRecordingPermissions())) {
            // nothing to ask for: check requirements now.
            checkRequirementsAndProceed();
        }
        else
        {
            // The permission screen stays open until one of its two buttons is pressed.
            setContentView(R.layout.activity_launcher);

            // SDK_INT above Q means API 30 and up; both storage views are hidden and the alternate
            // strings are used.
            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.Q )
            {
                // Storage permission can be ignored in Android 11 or higher.
                ( (TextView) findViewById( R.id.textStorageHead ) ).setVisibility( View.GONE );
                ( (TextView) findViewById( R.id.textStorageDesc ) ).setVisibility( View.GONE );
                ( (TextView) findViewById( R.id.textPermDesc ) ).setText( R.string.launcher_perm_desc2 );
                ( (TextView) findViewById( R.id.textPermAskFor ) ).setText( R.string.launcher_perm_askfor2 );
            }

            // buttonLeft is the Not now button and buttonRight the grant button.
            notNowButton = findViewById( R.id.buttonLeft );
            grantButton = findViewById( R.id.buttonRight );

            // Setup buttons.
            View.OnClickListener notNowListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // keep going.
                    checkRequirementsAndProceed();
                }
            };

            // Requests only what AppHelper still reports as missing. A null or empty list does
            // nothing, so the screen stays open and Not now remains the way forward.
            View.OnClickListener grantListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // grant permission.
                    ArrayList<String> permissions = AppHelper.getMissingPermissions();

                    if (permissions != null && permissions.size() > 0) {
                        requestMissingPermissions(permissions);
                    }
                }
            };

            // Show activity.
            grantButton.setText( getString( R.string.launcher_action_grant ) );
            grantButton.setOnClickListener( grantListener );
            notNowButton.setText( getString( R.string.launcher_action_notnow ) );
            notNowButton.setOnClickListener( notNowListener );
        }
    }

    /**
     * Looks for the first permission that was denied, is not SYSTEM_ALERT_WINDOW, and for which
     * shouldShowRequestPermissionRationale returns false. One such permission is enough to offer
     * the settings dialog. Denials that still allow a rationale fall through to the normal check,
     * which may show the toast and finish.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if( requestCode == REQUEST_CODE_PERMISSIONS )
        {
            boolean denied = false;
            int i;

            // grantResults is read at the same index as permissions. An empty result array leaves
            // denied false and goes straight to the check.
            for( i = 0; i < permissions.length; i ++ )
            {
                if( grantResults[ i ] == PackageManager.PERMISSION_DENIED )
                {
                    // permission denied.
                    // show dialog to backlink application settings if a permission other than
                    // SYSTEM_ALERT_WINDOW is denied and shouldShowRequestPermissionRationale is false.
                    if( !permissions[ i ].equals( Manifest.permission.SYSTEM_ALERT_WINDOW ) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[ i ] ) )
                    {
                        denied = true;
                        break;
                    }
                }
            }

            // refresh permission state.
            AppHelper.refreshPermissionState( true );

            // reset and put in initialized state.
            initAppState();

            // handle permissions.
            if( !denied ) {
                checkRequirementsAndProceed();
            }
            else
            {
                AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The positive button opens this app's details page in system settings.
                        // markExpectingResult stops a live ActivityMain from showing floating
                        // buttons in its onStop while the user is away.
                        if (which == DialogInterface.BUTTON1) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", ActivityLauncher.this.getPackageName(), null));
                            ActivityMain.markExpectingResult();
                            try
                            {
                                // The result returns to onActivityResult under
                                // REQUEST_CODE_SETTINGS. Any exception from starting it is caught
                                // and nothing else happens.
                                ActivityLauncher.this.startActivityForResult( intent, REQUEST_CODE_SETTINGS );
                            }
                            catch( Exception e )
                            {

                            }
                        }
                    }
                };

                String msg = getString( R.string.launcher_goto_appdetail );
                new AlertDialogFragment().setTwoButtons( true ).setTitleResId( R.string.app_name ).setMessage(msg).setOnClickListener( listener ).show(getSupportFragmentManager(), "dlg");
            }
        }
        else
        {
            // Request codes this activity did not issue are left to the base class.
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
    }
}
