/*
 * Lets the user browse the device's folder tree in a dialog-sized window and returns the chosen
 * folder, encoded through RecordingStorage, under KEY_RESULT. onCreate reads the launch extras,
 * clamps the top, start and default paths, wires the buttons and starts the first scan. Each
 * navigation changes currentPath and calls startFolderScan, whose FolderLoadTask rebuilds the
 * shared itemNames and itemIcons lists off the UI thread before FolderAdapter draws them. Paths
 * starting with "/data" get special handling: browsing there reveals only the chain of folders
 * leading to the storage root, and picking such a folder needs an extra confirmation. OK and
 * Cancel both go through confirmSelection, which sets the activity result.
 */
package com.zenrilin.voiprecorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.ListDialogFragment;
import com.zenrilin.base.StorageTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityFolderPicker extends BaseActivity {
    //input
    public static final String KEY_SHOW_DEFAULT_BUTTON ="sbd";
    public static final String KEY_SHOW_NEW_BUTTON ="sbn";
    public static final String KEY_SHOW_HIDDEN ="dhf";
    public static final String KEY_SHOW_FILES="dfa";
    public static final String KEY_REQUIRE_WRITABLE="mus";
    public static final String KEY_TOP_PATH="top";
    public static final String KEY_START_PATH="sta";;
    public static final String KEY_DEFAULT_PATH="def";;

    /**
     * Result extra key. confirmSelection stores the encode() string of a RecordingStorage built
     * from currentPath here, on both OK and Cancel.
     */
    public static final String KEY_RESULT="result";

    private  boolean showDefaultButton = false;
    private  boolean showNewButton = false;
    private  boolean showHiddenFolders = false;
    private  boolean showFiles = false;
    /**
     * Defaults to true, and stays true when the extra is absent, so OK rejects unwritable folders
     * unless the caller passes false.
     */
    private  boolean requireWritable = true;

    /**
     * Fallback for an empty, missing or non-folder top path. It is also the one folder where an
     * empty listing is replaced by the storage paths.
     */
    private  String rootPath = "/";
    private  String topPath = rootPath;
    private  String startPath = rootPath;
    private  String defaultPath = null;

    /**
     * Both are set in onCreate before the first scan. childNameOf, parentOf, confirmSelection and
     * the new-folder check compare currentPath against them by string prefix and length.
     */
    private  String privatePathPrefix = null;
    private  String storageRoot = null;

    private String currentPath = rootPath;
    /**
     * Parallel lists: entry i of itemIcons is the icon resource for the name at entry i of
     * itemNames. itemNames is also the adapter's backing list, so both lists must change together.
     */
    private List<String> itemNames = new ArrayList<>();
    private List<Integer> itemIcons = new ArrayList<>();

    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView selectedFolderView;
    private ProgressBar progressBar;

    //Display folder content in listbox
    private class FolderLoadTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            //Run this in the worker thread
            String folderPath = currentPath;
            // Runs on the worker thread. onPreExecute has already detached the adapter, so the
            // ListView does not read the lists while they grow here.
            addFolderEntries(folderPath);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            //back in UI thread
            hideListProgress();
            selectedFolderView.setText(currentPath);
            // Reattaching the adapter makes the ListView read the refilled lists from the start.
            listView.setAdapter(adapter);
        }

        @Override
        protected void onPreExecute() {
            //Back in UI thread
            listView.setAdapter(null);
            itemNames.clear();
            itemIcons.clear();
            // The up-level row is always first, and the item click handler recognises it by this
            // text.
            itemNames.add(getString(R.string.directorychooser_uplevel)); //uplevel
            itemIcons.add(R.drawable.ic_black_24dp_arrow_upward);
            showListProgress();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            //Back in UI thread
        }
    }

    /**
     * Holds the last scan started. startFolderScan checks its status, so only one scan runs at a
     * time.
     */
    private FolderLoadTask loadTask=null;

    /**
     * Tinted drawables built on the first up row and the first folder row. Every later row reuses
     * them, so wrapping and tinting happen once per activity.
     */
    private Drawable upIcon = null;
    private Drawable folderIcon = null;

    private class FolderAdapter extends ArrayAdapter<String> {
        public FolderAdapter(Context context, int viewResourceId, List<String> items) {
            super(context, viewResourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ArrayAdapter inflates the row and sets its text. The left icon is then picked from
            // the itemIcons entry at the same position.
            View ret=super.getView(position, convertView, parent);
            if (ret instanceof TextView) {
                Integer icon = itemIcons.get(position);
                if (icon == R.drawable.ic_black_24dp_folder) {
                    TextView t= (TextView)ret;

                    if (folderIcon!=null) {
                        t.setCompoundDrawablesWithIntrinsicBounds(folderIcon, null, null, null);
                    } else {
                        // For the first folder row, the icon is set by resource id, read back as a
                        // drawable, wrapped, tinted with the theme's colorGreen and cached for
                        // later rows.
                        t.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                        Drawable[] drawables = t.getCompoundDrawables();
                        folderIcon = drawables[0]; //left icon
                        folderIcon = DrawableCompat.wrap(folderIcon);
                        int colorSettings = AppHelper.getThemeColor(ret.getContext(), R.attr.colorGreen);
                        DrawableCompat.setTint(folderIcon, colorSettings);
                    }
                } else if (icon == R.drawable.ic_black_24dp_arrow_upward) {
                    TextView t= (TextView)ret;

                    if (upIcon!=null) {
                        t.setCompoundDrawablesWithIntrinsicBounds(upIcon, null, null, null);
                    } else {
                        t.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                        Drawable[] drawables = t.getCompoundDrawables();
                        upIcon = drawables[0]; //left icon
                        upIcon = DrawableCompat.wrap(upIcon);
                        int colorSettings = AppHelper.getThemeColor(ret.getContext(), R.attr.colorGreen);
                        DrawableCompat.setTint(upIcon, colorSettings);
                    }
                } else {
                    ((TextView)ret).setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
                }
            }
            return ret;
        }
    }

    protected void hideListProgress() {
        progressBar.setVisibility(View.GONE);
    }

    protected void showListProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the activity is started from the recents history, the picker is skipped: the main
        // activity opens at its home destination and this one finishes before any layout is set.
        boolean appLaunched= (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (appLaunched) {
            ActivityMain.launch(this, ActivityMain.DEST_HOME, false);
            finish();
            return;
        }
        setContentView(R.layout.activity_folder_picker);
        this.setFinishOnTouchOutside(false);

        // In portrait the window takes 90% of the width and 80% of the height. In landscape it
        // takes 70% of the width, capped at 1.5 times the height, and 90% of the height. On a
        // 2400x1000 screen, 70% gives 1680, which is above 1500, so the width becomes 1500 and the
        // height 900.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        if (width < height) {
            wlp.width = width * 9 / 10;
            wlp.height = height * 8 / 10;
        } else {
            wlp.width = width * 7 / 10;
            if (wlp.width > height * 3 / 2) {
                wlp.width = height * 3 / 2;
            }
            wlp.height = height * 9 / 10;
        }
        getWindow().setAttributes(wlp);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showDefaultButton= extras.getBoolean(KEY_SHOW_DEFAULT_BUTTON, false);
            showNewButton= extras.getBoolean(KEY_SHOW_NEW_BUTTON, false);
            showHiddenFolders= extras.getBoolean(KEY_SHOW_HIDDEN, false);
            showFiles= extras.getBoolean(KEY_SHOW_FILES, false);
            requireWritable= extras.getBoolean(KEY_REQUIRE_WRITABLE, true);
            // If the extras exist but a key is missing, getString returns null. The checks below
            // replace that null with the fallback.
            topPath = extras.getString(KEY_TOP_PATH);
            startPath = extras.getString(KEY_START_PATH);
            defaultPath = extras.getString(KEY_DEFAULT_PATH);
        }

        // The top path must be an existing directory, or it becomes "/". The start path must be an
        // existing directory, or it becomes the top.
        if (topPath==null || topPath.length()==0) {
            topPath=rootPath;
        } else {
            File f=new File(topPath);
            if (!f.exists() || !f.isDirectory()) {
                topPath=rootPath;
            }
        }

        if (startPath==null || startPath.length()==0) {
            startPath=topPath;
        } else {
            File f=new File(startPath);
            if (!f.exists() || !f.isDirectory()) {
                startPath=topPath;
            }
        }

        // Compared as strings: the start path must begin with the top path's characters, otherwise
        // browsing starts at the top.
        if (!startPath.startsWith(topPath)) {
            startPath=topPath;
        }

        // A default path outside the top is dropped, which also hides the default button below.
        if (defaultPath!=null && defaultPath.length()>0 && !defaultPath.startsWith(topPath)) {
            defaultPath=null;
        }

        listView = findViewById(R.id.listView);
        selectedFolderView = findViewById(R.id.textSelectedFolder);
        progressBar = findViewById(R.id.progressBar);

        Button buttond = findViewById(R.id.buttonDefaultFolder);
        Button buttonn = findViewById(R.id.buttonNewFolder);
        Button buttonOk;
        Button buttonCancel;

        // Before Honeycomb, OK sits on the left. From Honeycomb on, Cancel is on the left and OK
        // on the right.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) {
            buttonOk = findViewById(R.id.buttonLeft);
            buttonCancel = findViewById(R.id.buttonRight);
        } else { //reverse
            buttonCancel = findViewById(R.id.buttonLeft);
            buttonOk = findViewById(R.id.buttonRight);
        }

        View.OnClickListener folderClick=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(v.getId());
            }
        };
        View.OnClickListener okClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK closes only when confirmSelection returns true. For a "/data" folder it
                // returns false, and the confirmation dialog's positive button finishes the
                // activity instead.
                if (confirmSelection(true)) {
                    finish();
                }
            }
        };

        View.OnClickListener cancelClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel always finishes. confirmSelection(false) skips every check and stores the
                // current path with RESULT_CANCELED.
                confirmSelection(false);
                finish();
            }
        };

        // The default button appears only if the caller asked for it and a default path survived
        // the clamping above.
        if (!showDefaultButton || defaultPath==null || defaultPath.length()==0) {
            buttond.setVisibility(View.GONE);
        } else {
            buttond.setOnClickListener(folderClick);
        }
        if (!showNewButton) {
            buttonn.setVisibility(View.GONE);
        } else {
            buttonn.setOnClickListener(folderClick);
        }

        buttonOk.setText(getString(R.string.general_ok));
        buttonOk.setOnClickListener(okClick);

        buttonCancel.setText(getString(R.string.general_cancel));
        buttonCancel.setOnClickListener(cancelClick);

        AdapterView.OnItemClickListener listItemClick= new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayAdapter<String> adapter=(ArrayAdapter<String>)listView.getAdapter();
                String sub=adapter.getItem(position);

                String options[] = {
                        getString(R.string.directorychooser_uplevel), //0
                };

                String uptext = options[0];
                if (sub.equals(uptext)) {

                    // Going up does nothing at the top path. parentOf handles "/data" paths, and
                    // other paths fall back to File.getParent.
                    if (!currentPath.equals(topPath)) {
                        String parentPath = parentOf(currentPath);
                        if (parentPath != null) {
                            currentPath = parentPath;
                        } else {
                            currentPath = new File(currentPath).getParent();
                        }
                        startFolderScan();
                    }
                } else {
                    // Rows hold names relative to currentPath. Only rows that are directories on
                    // disk navigate, so file rows do nothing.
                    String newfolder = BBBaseFunc.joinPath(currentPath, sub);
                    File f = new File(newfolder);
                    if (f.isDirectory()) {
                        currentPath = newfolder;
                        startFolderScan();
                    }
                }
            }
        };
        listView.setVerticalScrollBarEnabled(false);
        listView.setOnItemClickListener(listItemClick);
        listView.setTextFilterEnabled(true);
        setTitle(R.string.directorychooser_choosefolder);

        adapter = new FolderAdapter(this, R.layout.activity_folder_picker_row, itemNames);
        listView.setAdapter(adapter);

        privatePathPrefix = "/data";
        // The storage root is created up front if missing, so the folder chain that childNameOf
        // reveals under "/data" exists on disk.
        storageRoot = PathConstants.REC_DIR_ABS_PATH;

        currentPath = startPath;

        File pathToRec= new File(storageRoot);
        if (!pathToRec.exists()) {
            pathToRec.mkdirs();
        }
        startFolderScan();

        // Paired with unlockOrientation(1) in onDestroy. The new-folder dialog uses a separate
        // token, 2.
        lockOrientation(1);
    }

    @Override
    protected void onDestroy() {
        unlockOrientation(1);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Disable back button
        if(keyCode == event.KEYCODE_BACK)
        {
            // Together with setFinishOnTouchOutside(false), this makes the window close through OK
            // or Cancel, and each of them sets a result before finishing.
            return true;   //consumed , do not react
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startFolderScan() {
        // An AsyncTask instance can run only once, so each scan needs a new task. A request made
        // while a scan is running is dropped.
        if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new FolderLoadTask();
            String[] params = {};
            loadTask.execute(params);
        }
    }

    private void addFolderEntries(String parent) {
        //just one entry
        String child = childNameOf(parent);
        // A non-null child means parent is a "/data" path above the storage root. Only the next
        // folder toward the root is listed, and the real directory contents are not read.
        if (child != null) {
            int icon = R.drawable.ic_black_24dp_folder;
            itemNames.add(child);
            itemIcons.add(icon);
        } else {
            List<String> folders = new ArrayList<>();
            List<String> files = new ArrayList<>();

            boolean cancelDraw = false;

            //All folders and files
            File f = new File(parent);
            if (f.exists() && f.isDirectory()) {
                try {
                    File all[]=f.listFiles();
                    // An empty or unreadable root listing falls back to
                    // BBBaseFunc.getStoragePaths().
                    if ((all==null || all.length==0) && parent.equals(rootPath)) {
                        String roots[] = BBBaseFunc.getStoragePaths();
                        if (roots!=null && roots.length>0) {
                            all = new File[roots.length];
                            for (int i=0; i<roots.length; i++) {
                                all[i]=new File(BBBaseFunc.joinPath(rootPath, roots[i]));
                            }
                        }
                    }
                    // Hidden folders are listed only with showHiddenFolders. Files are listed only
                    // with showFiles and when not hidden; the first 50 names are kept, and any
                    // further file sets cancelDraw. If the listing is still null here, the loop
                    // throws, and the catch keeps whatever was gathered.
                    for (File d : all) {
                        if (d.isDirectory()) {
                            if (!d.isHidden() || (d.isHidden() && showHiddenFolders)) {
                                folders.add(d.getName());
                            }
                        } else if (!d.isHidden() && showFiles){
                            if (files.size() < 50) {
                                files.add(d.getName());
                            } else {
                                cancelDraw = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }

                // String.compareTo orders by UTF-16 code units, so the order is case-sensitive:
                // "Zeta" sorts before "alpha".
                Comparator<String> cp = new Comparator<String>() {
                    @Override
                    public int compare(String l, String r) {
                        return l.compareTo(r);
                    }
                };
                Collections.sort(folders, cp);
                Collections.sort(files, cp);
                // The "..." marker is appended after sorting, so it stays last and shows that more
                // than 50 files exist.
                if (cancelDraw) {
                    files.add("...");
                }
            }

            // Folders come first, then files. Files get the transparency icon, which getView sets
            // untinted by resource id.
            int icon = R.drawable.ic_black_24dp_folder;
            for (int x = 0; x < folders.size(); x++) {
                itemNames.add(folders.get(x));
                itemIcons.add(icon);
            }

            icon = R.drawable.ic_black_24dp_transparency;
            for (int x = 0; x < files.size(); x++) {
                itemNames.add(files.get(x));
                itemIcons.add(icon);
            }
        }
    }

    private String childNameOf(String parent) {
        String ret = null;
        // Example with a storage root of "/data/a/b": for parent "/data" (length 5), indexOf('/',
        // 6) is 7, so the result is "a". For "/data/a" (length 7), no slash follows index 8, so
        // the result is "b". A parent as long as the root or longer gives null.
        if (parent != null && parent.startsWith(privatePathPrefix)) {
            if (parent.length() < storageRoot.length()) {
                int slashChild = storageRoot.indexOf('/', parent.length() + 1);
                if (slashChild > parent.length() + 1) {
                    ret = storageRoot.substring(parent.length() + 1, slashChild);
                } else {
                    ret = storageRoot.substring(parent.length() + 1);
                }
            }
        }

        return ret;
    }

    private String parentOf(String child) {
        String ret = null;
        // With a storage root of "/data/a/b": "/data/a/b/c" is longer than the root and goes
        // through File.getParent. "/data/a" has its last slash at 5, which is not below the prefix
        // length, so it gives "/data". "/data" has its last slash at 0, so it gives "/". Paths
        // outside "/data" return null.
        if (child != null && child.startsWith(privatePathPrefix)) {
            if (child.length() > storageRoot.length()) {
                ret = new File(child).getParent();
            } else {
                int slash = child.lastIndexOf('/');
                if (slash >= privatePathPrefix.length()) { //inclusive
                    ret = child.substring(0, slash);
                } else {
                    ret = "/";
                }
            }
        }

        return ret;
    }

    private boolean confirmSelection(boolean ok) {
        boolean ret=true;

        if (ok) {
            if (currentPath.startsWith(privatePathPrefix)) {
                if (requireWritable) {
                    // Above the storage root the folder is refused with an error. At or below the
                    // root the user must accept a warning, whose positive button sets the result
                    // and finishes. ret is false in both cases, so the OK handler does not finish
                    // now. Without requireWritable, "/data" paths pass with no check.
                    if (currentPath.length() < storageRoot.length()) {
                        String msg = getString(R.string.directorychooser_badfolder_error).replace("%s", '"' + currentPath + '"');
                        new AlertDialogFragment()
                                .setMessage(msg)
                                .show(getSupportFragmentManager(), "dlg");
                    } else {
                        AlertDialogFragment.AlertClickListener onYes = new AlertDialogFragment.AlertClickListener() {
                            @Override
                            public void onClick(int whichButton) {
                                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                    StorageTask s = new RecordingStorage(0, currentPath, null);
                                    Intent result = new Intent();
                                    result.putExtra(KEY_RESULT, s.encode());
                                    setResult(Activity.RESULT_OK, result);
                                    finish();
                                }
                            }
                        };
                        String msg = getString(R.string.directorychooser_privfolder_warn);
                        new AlertDialogFragment()
                                .setTwoButtons(true)
                                .setOnClickListener(onYes)
                                .setMessage(msg)
                                .show(getSupportFragmentManager(), "dlg");
                    }
                    ret = false;
                }
            } else {
                File f = new File(currentPath);
                // && binds tighter than ||, so writability is tested only when requireWritable is
                // set, while existence and being a directory are always required.
                if (!f.exists()
                        || !f.isDirectory()
                        || (!f.canWrite()) && requireWritable) {
                    String msg = getString(R.string.directorychooser_badfolder_error).replace("%s", '"' + currentPath + '"');
                    new AlertDialogFragment()
                            .setMessage(msg)
                            .show(getSupportFragmentManager(), "dlg");
                    ret = false;
                }
            }
        }

        if (ret) {
            // Reached on Cancel and on every accepted OK. The same encoded path is returned either
            // way, and only the result code differs.
            StorageTask fStorage=new RecordingStorage(0, currentPath, null);

            Intent result=new Intent();
            result.putExtra(KEY_RESULT, fStorage.encode());
            setResult((ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED), result);
        }

        return ret;
    }

    private synchronized void handleButtonClick(int id) {
        switch (id) {
            // The default folder is created with mkdirs when missing. If that fails, the view does
            // not change.
            case R.id.buttonDefaultFolder:
                File f=new File(defaultPath);
                boolean ok=f.exists() || f.mkdirs();
                if (ok) {
                    currentPath=defaultPath;
                    startFolderScan();
                }
                break;
            default:
                // Any other button id is the new-folder button. It first asks for confirmation
                // naming currentPath, then opens an input dialog for the name.
                AlertDialogFragment.AlertClickListener onYes=new AlertDialogFragment.AlertClickListener() {
                    @Override
                    public void onClick(int whichButton) {
                        if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                            return;
                        }

                        ListDialogFragment.ListCallback onDismiss=new ListDialogFragment.ListCallback() {
                            @Override
                            public void onClick(int whichButton, ArrayList<Object> viewsOrValues) {
                                if (whichButton==DialogInterface.BUTTON_POSITIVE) {
                                    EditText uiName=(EditText)viewsOrValues.get(0);
                                    String name = uiName.getText().toString().trim();
                                    // A name that is empty after trimming does nothing. mkdir
                                    // creates a single level, and an existing folder of that name
                                    // counts as success. Creation is refused in "/data" folders
                                    // above the storage root.
                                    if (name.length() > 0) {
                                        boolean ok=false;
                                        if (currentPath!=null && currentPath.startsWith(privatePathPrefix) && currentPath.length()< storageRoot.length()) {
                                            //Bad folder
                                        } else {
                                            String full=BBBaseFunc.joinPath(currentPath, name);
                                            File folder = new File(full);
                                            ok = folder.exists() || folder.mkdir();
                                        }
                                        if (ok) {
                                            startFolderScan();
                                        } else {
                                            String msg = getString(R.string.directorychooser_newfolder_error);
                                            new AlertDialogFragment()
                                                    .setMessage(msg)
                                                    .show(getSupportFragmentManager(), "dlg");
                                        }
                                    }
                                }

                                // This runs for every button of the input dialog, so it always
                                // balances the lockOrientation(2) in onBind.
                                unlockOrientation(2);
                            }

                            @Override
                            public void onBind(View view, ArrayList<Object> viewsOrValues) {
                                lockOrientation(2);

                                TextView uiMsg = view.findViewById(R.id.textCaption);
                                uiMsg.setText(R.string.directorychooser_newfolder_name);

                                EditText uiName=view.findViewById(R.id.editInput);
                                uiName.setText("");
                                uiName.requestFocus();
                                // onClick reads the name field back from index 0 of this list.
                                viewsOrValues.add(uiName);
                            }
                        };
                        new ListDialogFragment()
                                .setNegativeButtonEnabled(true)
                                .setLayoutResId(R.layout.dialog_custom_edit)
                                .setListener(onDismiss).show(getSupportFragmentManager(), "dlg");
                    }
                };

                String msg = getString(R.string.directorychooser_newfolder_confirm).replace("%s", '"' + currentPath + '"');
                new AlertDialogFragment()
                        .setTwoButtons(true)
                        .setOnClickListener(onYes)
                        .setMessage(msg)
                        .show(getSupportFragmentManager(), "dlg");
                break;
        }
    }
}
