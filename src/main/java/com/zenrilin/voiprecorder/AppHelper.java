/*
 * Keeps a static table of permission grant flags and answers permission queries from it, resolves
 * the directories for temporary, log and call-recording-fix data by API level, and offers helpers
 * for copying files, opening URLs, reading theme colours and building a debug string.
 * refreshPermissionState fills the flag column once per process unless forced. Every permission
 * query calls it with false first, so they all read the same cached flags. getStorageRoot caches
 * its first resolved root in a static field and is synchronized on the class. Everything is
 * static, and the shared state is the table, permissionsChecked and cachedStorageRoot.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Browser;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.core.content.ContextCompat;

import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;

import java.io.File;
import java.util.ArrayList;

public class AppHelper {
    /**
     *  App directories and permissions
     */

    // Permission lookup table
    // Columns: [0] and [1] select the permission for the pending checks, [2] granted flag,
    // [3] permission, [4] min API, [5] max API (0 = no limit)
    private static String[][] PERMISSION_TABLE = {
        {"1",   "1",    "1",    "android.permission.RECORD_AUDIO",          "0",    "0"},
        {"1",   "1",    "1",    "android.permission.MODIFY_AUDIO_SETTINGS", "0",    "0"},
        {"1",   "1",    "1",    "android.permission.WRITE_EXTERNAL_STORAGE", "0",   "29"},
        {"1",   "1",    "1",    "android.permission.FOREGROUND_SERVICE",    "28",   "0"},
        {"1",   "0",    "1",    "android.permission.ACCESS_NETWORK_STATE",  "0",    "0"},
        {"1",   "0",    "1",    "android.permission.INTERNET",              "0",    "0"},
        {"1",   "0",    "1",    "android.permission.RECEIVE_BOOT_COMPLETED", "0",   "0"},
        {"1",   "0",    "1",    "android.permission.WAKE_LOCK",             "0",    "0"},
        {"0",   "0",    "1",    "android.permission.SYSTEM_ALERT_WINDOW",   "0",    "0"},
        {"0",   "0",    "0",    "com.android.vending.BILLING",              "0",    "0"}
    };

    /**
     * Column indices into PERMISSION_TABLE for the minimum and maximum API, and the row of
     * SYSTEM_ALERT_WINDOW.
     */
    private static final int MIN_API_COLUMN = 4;
    private static final int MAX_API_COLUMN = 5;
    private static final int OVERLAY_ROW = 8;
    /**
     * Becomes true after the first refresh; from then on refreshPermissionState(false) returns at
     * once, so a permission granted later is only seen after a call with force set to true.
     */
    private static boolean permissionsChecked = false;
    /**
     * Filled by getStorageRoot only on its BBJni.D() and BBJni.C() branch; while it is non-null
     * the candidate lookups are skipped and the same root is returned.
     */
    private static String cachedStorageRoot = null;

    /**
     * Rewrites column 2 of every row, billing row included, with "1" for granted and "0"
     * otherwise; permissionsChecked is set before the loop, so an exception during the checks
     * still leaves the state marked as checked.
     */
    public static void refreshPermissionState(boolean force) {
        if (permissionsChecked && !force)
            return;

        permissionsChecked = true;
        for (int i = 0; i < PERMISSION_TABLE.length; i++) {
            int result = ContextCompat.checkSelfPermission(AppContext.getContext(),
                PERMISSION_TABLE[i][3]);    // Permission constant
            PERMISSION_TABLE[i][2] = (result == PackageManager.PERMISSION_GRANTED) ?
                "1" : "0";
        }

        // Check if can draw over other apps
        // Row 8 is SYSTEM_ALERT_WINDOW. On API 23+ its flag comes from Settings.canDrawOverlays,
        // overwriting the checkSelfPermission result. Rows 4, 5 and 8 are indexed directly
        // elsewhere, so reordering the table breaks those checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PERMISSION_TABLE[OVERLAY_ROW][2] =
                Settings.canDrawOverlays(AppContext.getContext()) ? "1" : "0";
        }
    }

    /**
     * Joins the user id and the serial id with an underscore, e.g. user id "42" and serial id "A1"
     * give "42_A1"; the empty initial value is always overwritten.
     */
    public static String getAppVersionTag() {
        String appVersionTag = "";
        appVersionTag = AppSettings.getUserId() +
                "_" + BBBaseFunc.getSerialId();
        return appVersionTag;
    }

    /**
     * Selects rows whose API range includes the running SDK and whose column 0 is "1", and
     * returns, in table order, the permission names still flagged "0"; an empty list means nothing
     * selected is missing.
     */
    public static ArrayList<String> getMissingPermissions() {
        refreshPermissionState(false);

        ArrayList<String> permissions = new ArrayList<String>();
        for (int i = 0; i < PERMISSION_TABLE.length; i++) {
            // Both bounds are inclusive and 0 disables that side: on API 28 the FOREGROUND_SERVICE
            // row (min 28) is kept, and on API 30 the WRITE_EXTERNAL_STORAGE row (max 29) is
            // skipped. Integer.valueOf throws on a non-numeric cell.
            int minApi = Integer.valueOf(PERMISSION_TABLE[i][MIN_API_COLUMN]);
            int maxApi = Integer.valueOf(PERMISSION_TABLE[i][MAX_API_COLUMN]);
            if (minApi != 0 && Build.VERSION.SDK_INT < minApi)
                continue;
            if (maxApi != 0 && Build.VERSION.SDK_INT > maxApi)
                continue;
            // Rows 8 and 9 hold "0" in this column, so the overlay and billing permissions are
            // never reported as missing by this filter.
            if (!PERMISSION_TABLE[i][0].equals("1"))
                continue;
            if (PERMISSION_TABLE[i][2].equals("0")) {  // Not granted
                permissions.add(PERMISSION_TABLE[i][3]);
            }
        }

        return permissions;
    }

    /**
     * Same filter as getMissingPermissions, joined with ", ". Returns "" when nothing is missing.
     */
    public static String getMissingPermissionsText() {
        refreshPermissionState(false);

        // The first match starts the text, so there is no leading separator, e.g. RECORD_AUDIO and
        // then INTERNET missing gives "android.permission.RECORD_AUDIO,
        // android.permission.INTERNET".
        String missing = "";
        for (int i = 0; i < PERMISSION_TABLE.length; i++) {
            int minApi = Integer.valueOf(PERMISSION_TABLE[i][MIN_API_COLUMN]);
            int maxApi = Integer.valueOf(PERMISSION_TABLE[i][MAX_API_COLUMN]);
            if (minApi != 0 && Build.VERSION.SDK_INT < minApi)
                continue;
            if (maxApi != 0 && Build.VERSION.SDK_INT > maxApi)
                continue;
            if (!PERMISSION_TABLE[i][0].equals("1"))
                continue;
            if (PERMISSION_TABLE[i][2].equals("0")) {  // Not granted
                if (missing.length() == 0)
                    missing = PERMISSION_TABLE[i][3];
                else
                    missing += ", " + PERMISSION_TABLE[i][3];
            }
        }
        return missing;
    }

    /**
     * Reads rows 4 and 5, ACCESS_NETWORK_STATE and INTERNET, by fixed index with no API filter;
     * both flags must be "1".
     */
    public static boolean hasNetworkPermissions() {
        refreshPermissionState(false);
        boolean hasPermissions = PERMISSION_TABLE[4][2].equals("1") &&
                PERMISSION_TABLE[5][2].equals("1");
        return hasPermissions;
    }

    /**
     * Uses the same API and column-0 filter as getMissingPermissions but stops at the first
     * selected row flagged "0"; the answer is true only when the scan ends without finding such a
     * row.
     */
    public static boolean hasNoPendingPermissions() {
        boolean hasNoPending = false;
        refreshPermissionState(false);

        int i = 0;
        for (i = 0; i < PERMISSION_TABLE.length; i++) {
            int minApi = Integer.valueOf(PERMISSION_TABLE[i][MIN_API_COLUMN]);
            int maxApi = Integer.valueOf(PERMISSION_TABLE[i][MAX_API_COLUMN]);
            if (minApi != 0 && Build.VERSION.SDK_INT < minApi)
                continue;
            if (maxApi != 0 && Build.VERSION.SDK_INT > maxApi)
                continue;
            if (!PERMISSION_TABLE[i][0].equals("1"))
                continue;
            if (PERMISSION_TABLE[i][2].equals("0")) // Pending ?
                break;  // Found a pending permission
        }
        // With 10 rows, i reaches 10 only when no break happened; a break on a pending row leaves
        // i below 10 and the result false.
        if (i >= PERMISSION_TABLE.length)
            hasNoPending = true;

        return hasNoPending;
    }

    /**
     * Same test as hasNoPendingPermissions, but selected by column 1: the audio, storage and
     * foreground-service rows.
     */
    public static boolean hasNoPendingRecordingPermissions() {
        boolean hasNoPending = false;
        refreshPermissionState(false);

        int i = 0;
        for (i = 0; i < PERMISSION_TABLE.length; i++) {
            int minApi = Integer.valueOf(PERMISSION_TABLE[i][MIN_API_COLUMN]);
            int maxApi = Integer.valueOf(PERMISSION_TABLE[i][MAX_API_COLUMN]);
            if (minApi != 0 && Build.VERSION.SDK_INT < minApi)
                continue;
            if (maxApi != 0 && Build.VERSION.SDK_INT > maxApi)
                continue;
            // Rows 0 to 3 pass this column. On API 30 and above the storage row falls outside its
            // range, so only the audio and foreground-service flags decide, and below API 28 the
            // foreground-service row is skipped.
            if (!PERMISSION_TABLE[i][1].equals("1"))
                continue;
            if (PERMISSION_TABLE[i][2].equals("0")) // Pending ?
                break;  // Found a pending permission
        }
        if (i >= PERMISSION_TABLE.length)
            hasNoPending = true;

        return hasNoPending;
    }

    // With root access, the first writable canonical storage root is looked up once and cached
    private static synchronized String getStorageRoot() {
        String storageRoot = null;

        // Default root when BBJni.D() and BBJni.C() are not both true: the BBBaseFunc storage path
        // up to API 29, and "sdcard" under the platform separator from API 30.
        String androidDir = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q ?
                BBBaseFunc.getStoragePath() : File.separator + "sdcard";
        // The first candidate is the canonical path of /sdcard, kept only if isDirWritable
        // confirms that a test file can be created there; any exception leaves the field null for
        // the next candidate.
        if (BBJni.D() && BBJni.C()) {
            if (cachedStorageRoot == null) {
                try {
                    File f = new File(File.separator + "sdcard");
                    cachedStorageRoot = f.getCanonicalPath();
                    if (!isDirWritable(cachedStorageRoot))
                        cachedStorageRoot = null;
                }
                catch (Exception ex) {
                }

                // The second candidate is the canonical external storage directory, put through
                // the same write test.
                if (cachedStorageRoot == null) {
                    try {
                        File externalDir = Environment.getExternalStorageDirectory();
                        cachedStorageRoot = externalDir.getCanonicalPath();
                        if (!isDirWritable(cachedStorageRoot))
                            cachedStorageRoot = null;
                    } catch (Exception ex2) {
                    }
                }

                // The last fallback is the same value androidDir holds, stored without a write
                // test, so later calls reuse it instead of retrying the candidates.
                if (cachedStorageRoot == null) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                        cachedStorageRoot = BBBaseFunc.getStoragePath();
                    else
                        cachedStorageRoot = File.separator + "sdcard";
                }
            }
            storageRoot = cachedStorageRoot;
        }
        else {
            // Use default sdcard
            storageRoot = androidDir;
        }

        return storageRoot;
    }

    /**
     * From API 30 the fixed absolute path from PathConstants is returned and persistent is
     * ignored. Below that, persistent picks getStorageRoot over the plain BBBaseFunc storage path,
     * e.g. root "/sdcard" gives "/sdcard/com.zenrilin.voiprecorder/tmp".
     */
    public static String getTmpDir(boolean persistent) {
        String tmpDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            tmpDir = PathConstants.TMP_DIR_ABS_PATH;
        else {
            String storageRoot = persistent ?
                    getStorageRoot() : BBBaseFunc.getStoragePath();
            tmpDir = storageRoot + File.separator + PathConstants.TMP_DIR_PATH;
        }
        return tmpDir;
    }

    /**
     * Makes the same choice as getTmpDir with the log paths; from API 30 this is
     * "/data/data/com.zenrilin.voiprecorder/log" on a "/" separator.
     */
    public static String getLogDir(boolean persistent) {
        String logsDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            logsDir = PathConstants.LOG_DIR_ABS_PATH;
        else {
            String storageRoot = persistent ?
                    getStorageRoot() : BBBaseFunc.getStoragePath();
            logsDir = storageRoot + File.separator + PathConstants.LOG_DIR_PATH;
        }
        return logsDir;
    }

    // On API 30+ the persistent storage root is always used
    public static String getCallRecordingFixDir(boolean persistent) {
        String callRecFixDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Special handling for Android 11
            callRecFixDir = getStorageRoot() + File.separator + "com.zenrilin.callrecordingfix";
        }
        else {
            // Below API 30 the flag picks the root, e.g. persistent false with a storage path
            // "/storage/emulated/0" gives "/storage/emulated/0/com.zenrilin.callrecordingfix".
            String storageRoot = persistent ?
                    getStorageRoot() :
                    BBBaseFunc.getStoragePath();
            callRecFixDir = storageRoot +
                    File.separator + "com.zenrilin.callrecordingfix";
        }
        return callRecFixDir;
    }

    /**
     * Tries BBBaseFunc.copyFileByPathOption first and only on failure falls back to shell
     * commands; the result is true when either the first copy or the chosen fallback reports
     * success.
     */
    public static boolean copyFile(String sourceFilePath, String destFilePath) {
        boolean result = BBBaseFunc.copyFileByPathOption(sourceFilePath, destFilePath, true);
        if (!result) {
            int cpresult = -1;
            // When BBJni.C() is true, the cp command string with two trailing "0" arguments goes
            // to BBJni.P, and only a return value of 0 counts as success.
            if (BBJni.C()) {
                String cmd = "cp \"" + sourceFilePath + "\" \"" + destFilePath + "\" 0 0";
                cpresult = BBJni.P(cmd);
            }
            else {
                // Otherwise the destination is removed first and the source is written over it
                // with cat. The execCommand results are not read, so success is judged by the
                // destination existing with non-zero length; an empty source therefore counts as a
                // failed copy and its empty output is deleted.
                String rmCmd = "rm  \"" + destFilePath + "\"";
                String cmd = "cat \"" + sourceFilePath + "\" > \"" + destFilePath + "\"";
                BBBaseFunc.execCommand(rmCmd);
                BBBaseFunc.execCommand(cmd);
                File file = new File(destFilePath);
                if (file.exists()) {
                    if (file.length() > 0)
                        cpresult = 0;
                    else
                        file.delete();
                }
            }
            result = cpresult == 0;
        }

        return result;
    }

    /**
     * Returns false without trying when the cached network-permission flags or
     * BBBaseFunc.isNetworkConnected(-1) say no; otherwise it returns true if either the targeted
     * start or the fallback start succeeded.
     */
    public static boolean openUrlInChrome(Context context, String url) {
        boolean fstSuccess = false, sndSuccess = false;
        if (!hasNetworkPermissions()) {
            return false;
        }

        if (!BBBaseFunc.isNetworkConnected(-1)) {
            return false;
        }

        // The first attempt is pinned by setPackage to one browser package, which is also passed
        // as the browser application id extra; FLAG_ACTIVITY_NEW_TASK allows starting from a
        // context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.android.chrome");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(Browser.EXTRA_APPLICATION_ID,
                "com.android.chrome");

        try {
            ActivityMain.markExpectingResult();
            context.startActivity(intent);
            fstSuccess = true;
        }
        catch (Exception ex) {
        }

        // Fall back to any app that can open the URL
        if (!fstSuccess) {
            // A fresh intent with no package or extras; an exception here too, such as no activity
            // handling the URL, leaves both flags false.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                ActivityMain.markExpectingResult();
                context.startActivity(intent);
                sndSuccess = true;
            }
            catch (Exception ex) {
            }
        }

        return fstSuccess || sndSuccess;
    }

    /**
     * Returns row 8's flag, which on API 23 and above reflects Settings.canDrawOverlays rather
     * than checkSelfPermission.
     */
    public static boolean hasOverlayPermission() {
        refreshPermissionState(false);
        return PERMISSION_TABLE[OVERLAY_ROW][2].equals("1");
    }

    /**
     * Returns false for a null or empty path and whenever BBJni.D() or BBJni.C() is false.
     * Otherwise a touch command for a test file goes to BBJni.P, and the directory counts as
     * writable only if File.exists then sees that file.
     */
    private static boolean isDirWritable(String dirPath) {
        boolean writable = false;
        if (dirPath == null || dirPath.length() <= 0) {
            return false;
        }

        if (!BBJni.D() || !BBJni.C()) {
            return false;
        }

        // The current time in milliseconds makes the name unique per call, in the form
        // "bb<millis>.tmp" inside the tested directory.
        String testFilePath = dirPath + File.separator + "bb" + System.currentTimeMillis() + ".tmp";
        String command = "touch \"" + testFilePath + "\"";
        BBJni.P(command);

        File testFile = new File(testFilePath);
        if (testFile.exists()) {
            testFile.delete();
            writable = true;
        }
        // Clean up
        command = "rm \"" + testFilePath + "\" 0";
        // The rm command is sent in both outcomes, after any Java-side delete.
        BBJni.P(command);

        return writable;
    }

    /**
     * Always uses the non-persistent tmp path; the return value of mkdirs is not checked, so a
     * directory that cannot be created is not reported.
     */
    public static void ensureTmpDir() {
        String tmpDir = AppHelper.getTmpDir(false);
        File tmpDirFile = new File(tmpDir);
        if (!tmpDirFile.exists()) {
            tmpDirFile.mkdirs();
        }
    }

    /**
     * Does the same as ensureTmpDir for the non-persistent log directory.
     */
    public static void ensureLogDir() {
        String logDir = AppHelper.getLogDir(false);
        File logDirFile = new File(logDir);
        if (!logDirFile.exists()) {
            logDirFile.mkdirs();
        }
    }

    /**
     * Returns a colour int for the theme attribute, resolving the referenced colour resource when
     * the attribute points at one.
     */
    public static int getThemeColor(Context context, @AttrRes int id) {
        TypedValue typedValue = resolveThemeAttribute(context, id);
        // A non-zero resourceId means the attribute refers to a resource, and that id is what
        // getColor resolves.
        // Otherwise data holds the colour value itself.
        if (typedValue.resourceId == 0) {
            return typedValue.data;
        }
        return ContextCompat.getColor(context, typedValue.resourceId);
    }

    /**
     * Passes true as resolveRefs, so chained references are followed to the final value; the
     * boolean result of resolveAttribute is not checked, and callers get the TypedValue as the
     * theme left it.
     */
    public static TypedValue resolveThemeAttribute(Context context,
                                                   @AttrRes int id) {
        Resources.Theme theme = context.getTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(id, typedValue, true);
        return typedValue;
    }

    public static StringBuilder newStringBuilder()
    {
        return new StringBuilder(128);
    }

    /**
     * Reads the first two counts from countFiles, so that array must have at least two entries;
     * e.g. {3, 5} gives " ACF:3 VCF:5" with a leading space.
     */
    public static String getDebugInfo() {
        String debugInfo = "";

        int[] fileCounts = RecordingStorage.getActive().countFiles();
        StringBuilder dbg = AppHelper.newStringBuilder();
        debugInfo = dbg.append(" ACF:" + fileCounts[0])
                .append(" VCF:" + fileCounts[1])
                .toString();
        return debugInfo;
    }
}
