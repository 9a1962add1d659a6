/*
 * Dialog-style screen that moves every recording file from a chosen source folder into the active
 * recording storage, showing progress and then a final count. onCreate sizes the window, reads the
 * message, the initial source and whether the source may be changed, and wires the buttons.
 * Tapping the source opens a folder picker whose choice returns through onActivityResult. The OK
 * button validates the source and starts MoveFileTask, whose background step runs moveAllFiles
 * while the UI thread shows progress and, at the end, a result dialog. The back key is consumed
 * throughout.
 */
package com.zenrilin.voiprecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.StorageTask;

import java.util.ArrayList;

public class ActivityMoveFile extends BaseActivity {
    /**
     * Extra keys read in onCreate: an optional message, the path of the initial source folder, and
     * whether the source may be changed (true when absent).
     */
    public static final String EXTRA_MESSAGE = "mdt";
    public static final String EXTRA_INITIAL_FROM = "iff";
    public static final String EXTRA_ALLOW_CHANGE_SOURCE = "acf";
    private static final int REQUEST_CODE_PICK_FOLDER = 1;

    private TextView messageText = null;
    private TextView fromLabel = null;
    private TextView fromText = null;
    private TextView toLabel = null;
    private TextView toText = null;
    private TextView processText = null;
    private ProgressBar progressBar = null;
    private Button cancelButton = null;
    private Button positiveButton = null;
    private Button negativeButton = null;

    /**
     * Created anew on each OK press. moveAllFiles reports progress through it, so it must be
     * assigned before the task executes.
     */
    private MoveFileTask moveTask = null;
    /**
     * Set by the cancel button on the UI thread and polled by moveAllFiles before each file. Once
     * set, the loop stops and the task returns -2.
     */
    private boolean cancelRequested = false;
    private RecordingStorage sourceFolder = null;
    private RecordingStorage targetFolder = null;
    private boolean allowChangeSource = true;
    /**
     * Number of files StorageTask.moveFile reported as moved in the current run. It is reset at
     * the start of moveAllFiles and shown in the result dialog.
     */
    private int movedCount = 0;

    /**
     * Executed without arguments; doInBackground runs moveAllFiles off the UI thread and hands its
     * status to onPostExecute.
     */
    private class MoveFileTask extends AsyncTask<String,Integer,Integer> {
        @Override protected Integer doInBackground(String... weight) {
            return moveAllFiles();
        }

        @Override protected void onPostExecute(Integer result) {
            // -2 (cancelled) closes at once. 0 (loop completed) and -1 (nothing listed) both show
            // the moved count, which is 0 in the -1 case, and close when that dialog is dismissed.
            if( result == -2 )
            {
                finishAfterMove();
            }
            else
            {
                AlertDialogFragment.AlertDismissListener listener = new AlertDialogFragment.AlertDismissListener()
                {
                    @Override
                    public void onDismiss() {
                        finishAfterMove();
                    }
                };

                // The %d placeholder is replaced as plain text; for example, 12 moved files put 12
                // in its place.
                String msg = getString( R.string.movefile_msg_moved_filecount ).replace( "%d", movedCount + "" );
                new AlertDialogFragment().setTwoButtons( false ).setMessage(msg).setOnDismissListener( listener ).show(getSupportFragmentManager(), "dlg");
            }
        }

        /**
         * Values arrive as total, current and color from reportProgress. Example: file 3 of 10
         * shows "3 / 10" and the bar at 3 with max 10. The color is multiplied into the bar's
         * drawable.
         */
        @Override protected void onProgressUpdate(Integer... progress) {
            processText.setText( progress[ 1 ] + " / " + progress[ 0 ] );
            progressBar.setProgress(progress[1]);
            progressBar.setMax(progress[0]);
            progressBar.getProgressDrawable().setColorFilter(progress[2], PorterDuff.Mode.MULTIPLY);
        }

        /**
         * Called from the worker thread. publishProgress delivers the three values to
         * onProgressUpdate on the UI thread.
         */
        public void reportProgress( int numFile, int current, int color )
        {
            publishProgress( numFile, current, color );
        }

        /**
         * Locks the orientation to portrait until finishAfterMove unlocks it, then swaps the form
         * for the progress text, bar and cancel button. Because the OK button is hidden here, the
         * same run cannot be started twice.
         */
        @Override protected void onPreExecute() {
            lockOrientation( Configuration.ORIENTATION_PORTRAIT );

            messageText.setVisibility( View.GONE );
            fromLabel.setVisibility( View.GONE );
            fromText.setVisibility( View.GONE );
            toLabel.setVisibility( View.GONE );
            toText.setVisibility( View.GONE );
            processText.setVisibility( View.VISIBLE );
            progressBar.setVisibility( View.VISIBLE );
            cancelButton.setVisibility( View.VISIBLE );
            negativeButton.setVisibility( View.GONE );
            positiveButton.setVisibility( View.GONE );
            fromText.setClickable( false );
        }
    }

    /**
     * Worker-thread body. Returns -1 when the source lists nothing, -2 when cancelled, otherwise
     * 0. The target is prepared first, and both stores and the recording list are reloaded only if
     * at least one file moved. Example: 5 files, the third move fails, no cancel: progress goes
     * from 1/5 to 5/5, movedCount ends at 4, and 0 is returned.
     */
    private int moveAllFiles()
    {
        int ret = 0;

        movedCount = 0;

        targetFolder.prepare();

        // get list.
        ArrayList<String> scopedList = sourceFolder.listFiles(-1);

        // A null list and an empty list are both treated as nothing to move.
        if( scopedList != null && scopedList.size() != 0 )
        {
            for (int i = 0; i < scopedList.size(); i ++ ) {
                // Every file uses the same fixed tint.
                int color = 0xFFFFFF00;

                // Progress is published before the cancel check, so after a cancel the bar shows
                // as current a file that was never moved.
                moveTask.reportProgress(scopedList.size(), i + 1, color );

                if( cancelRequested )
                {
                    ret = -2;
                    break;
                }
                else {
                    String fnam = scopedList.get( i );

                    // A false result leaves the file uncounted and the loop carries on with the
                    // next one.
                    if( StorageTask.moveFile( sourceFolder, targetFolder, fnam, false ) )
                    {
                        movedCount ++;
                    }
                }
            }

            if( movedCount > 0 )
            {
                // Refreshed only when something changed, before all recordings are reloaded.
                sourceFolder.refresh();
                targetFolder.refresh();

                RecordingList.loadAll( true );
            }
        }
        else
        {
            ret = -1;
        }

        return ret;
    }

    private void finishAfterMove() {
        // Releases the orientation lock taken in onPreExecute before closing.
        unlockOrientation( 1 );
        finish();
    }

    /**
     * Reacts only to an OK result from the folder picker with a non-empty "result" path. A path
     * that RecordingStorage cannot resolve to a directory leaves sourceFolder null, which the OK
     * button then rejects, and the shown text is not updated.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == REQUEST_CODE_PICK_FOLDER && resultCode == Activity.RESULT_OK )
        {
            // get result.
            Bundle extras = data.getExtras();

            if( extras != null ) {
                String fpath = extras.getString( "result" );

                if( fpath != null && fpath.length() > 0 )
                {
                    sourceFolder = new RecordingStorage(fpath);
                    if( sourceFolder.getDirectory() == null )
                    {
                        sourceFolder = null;
                    }

                    if( sourceFolder != null ) {
                        fromText.setText(sourceFolder.path);
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if( ( getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) != 0 )
        {
            // launched from the recent list: open the main activity instead.
            ActivityMain.launch(this, ActivityMain.DEST_HOME, false);

            // finish this activity.
            finish();
        }
        else {
            setContentView( R.layout.activity_movefile );

            setFinishOnTouchOutside( false );

            // Window sizing: in portrait the window takes 90% of the width. Otherwise it takes 70%
            // of the width, capped at 1.5 times the height. Example: 2400x1080 gives 1680, which
            // is capped to 1620. The height always wraps the content.
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();
            android.view.WindowManager.LayoutParams p = getWindow().getAttributes();

            if( width < height )
            {
                p.width = width * 9 / 10;
                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }
            else
            {
                p.width = width * 7 / 10;
                if( p.width > ( height * 3 / 2 ) )
                {
                    p.width = height * 3 / 2;
                }

                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
            }

            getWindow().setAttributes( p );
            messageText = findViewById( R.id.textMessage );
            fromLabel = findViewById( R.id.labelFrom );
            fromText = findViewById( R.id.textFrom );
            toLabel = findViewById( R.id.labelTo );
            toText = findViewById( R.id.textTo );
            processText = findViewById( R.id.textProcess );
            progressBar = findViewById( R.id.progressBar );
            cancelButton = findViewById( R.id.buttonCancel );
            negativeButton = findViewById( R.id.buttonLeft );
            positiveButton = findViewById( R.id.buttonRight );
            allowChangeSource = true;

            sourceFolder = null;
            // The destination is always the active storage. If it is null, onCreate finishes the
            // activity once setup is done.
            targetFolder = RecordingStorage.getActive();

            String msg = "";

            Bundle extras = getIntent().getExtras();
            if( extras != null )
            {
                msg = extras.getString( EXTRA_MESSAGE );
                allowChangeSource = extras.getBoolean( EXTRA_ALLOW_CHANGE_SOURCE, true );
                String fnam = extras.getString( EXTRA_INITIAL_FROM );

                // Built from the initial-source extra. If it does not resolve to a directory, the
                // source stays null.
                sourceFolder = new RecordingStorage(fnam);
                if( sourceFolder.getDirectory() == null)
                {
                    sourceFolder = null;
                }
            }

            if( msg == null || msg.length() == 0 )
            {
                messageText.setVisibility( View.GONE );
            }
            else
            {
                messageText.setText( msg );
            }

            if( sourceFolder != null ) {
                fromText.setText(sourceFolder.path);
            }

            if( targetFolder != null ) {
                toText.setText(targetFolder.path);
            }

            // Setup buttons.
            View.OnClickListener fromClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker starts at the current source when one is set, otherwise at the
                    // scoped storage path, which is also passed as its default.
                    RecordingStorage folder = RecordingStorage.getScoped();
                    String initial = folder.path;

                    if (sourceFolder != null) {
                        initial = sourceFolder.path;
                    }

                    Intent intent = new Intent(ActivityMoveFile.this, ActivityFolderPicker.class);
                    intent.putExtra("sbd", false);
                    intent.putExtra("sbn", false);
                    intent.putExtra("dhf", true);
                    intent.putExtra("dfa", true);
                    intent.putExtra("mus", false);
                    intent.putExtra("top", "/");
                    intent.putExtra("sta", initial);
                    intent.putExtra("def", folder.path);
                    startActivityForResult(intent, REQUEST_CODE_PICK_FOLDER);
                }
            };

            View.OnClickListener cancelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish this activity.
                    finish();
                }
            };

            View.OnClickListener okClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checks run in order: a source must exist, be writable and differ from
                    // the target before the task is started. The first failure shows its message
                    // and the form stays open.
                    if (sourceFolder == null || sourceFolder.getDirectory() == null) {
                        // show message for the folder selection.
                        String msg = getString(R.string.movefile_folder_empty_error);
                        new AlertDialogFragment().setTwoButtons(false).setMessage(msg).show(getSupportFragmentManager(), "dlg");
                    } else if (!sourceFolder.getDirectory().canWrite()) {
                        // show message for the folder permission.
                        String msg = getString(R.string.movefile_folder_permission_error);
                        new AlertDialogFragment().setTwoButtons(false).setMessage(msg).show(getSupportFragmentManager(), "dlg");
                    } else if (sourceFolder.isSameLocation(targetFolder)) {
                        // show message for the same folders.
                        String msg = getString(R.string.movefile_folder_same_error);
                        new AlertDialogFragment().setTwoButtons(false).setMessage(msg).show(getSupportFragmentManager(), "dlg");
                    } else {
                        // create asynctask to move all files.
                        moveTask = new MoveFileTask();
                        moveTask.execute();
                    }
                }
            };

            View.OnClickListener cancelListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelRequested = true;
                }
            };

            // With no usable initial source the user has to be able to pick one, so a false extra
            // is overridden.
            if (sourceFolder == null) {
                allowChangeSource = true;
            }

            if (allowChangeSource) {
                fromText.setOnClickListener(fromClickListener);
            }
            else
            {
                // The source field is disabled instead of given a listener, so the preset folder
                // cannot be changed.
                fromText.setEnabled( false );
            }

            positiveButton.setText( getString( R.string.general_ok ) );
            positiveButton.setOnClickListener( okClickListener );

            negativeButton.setText( getString( R.string.general_cancel ) );
            negativeButton.setOnClickListener( cancelClickListener );

            // cancelButton is visible only during a move; negativeButton closes the form before a
            // move starts.
            cancelButton.setOnClickListener( cancelListener );

            // With no active storage there is nothing to move into, so the activity closes right
            // after setup.
            if( targetFolder == null )
            {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key down in every state, so this screen closes only through its
        // buttons, when a move ends, or on the recents redirect.
        if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK )
        {
            // ignore the back key.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
