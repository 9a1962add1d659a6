/*
 * Collects static Android helpers for files and paths, strings and numbers, device and package
 * facts, thread priority, and calls into a native library. The static initializer tries to load
 * that library once and records failure in nativeUnavailable. Every wrapper around jniCmd checks
 * that flag first and returns a fixed fallback when it is set. Several getters cache their first
 * answer in static fields, using -1, 0 or null to mean "not yet computed", so the resource id
 * passed on the first call decides all later results. Many methods reach the app through
 * AppContext.getContext() and catch errors, returning null, empty, zero or false instead of
 * throwing.
 */
package com.zenrilin.base;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.system.Os;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * All members are static and share the cached fields below; only the two storage getters marked
 * synchronized lock while reading or writing them.
 */
public class BBBaseFunc {
    // -------------------------------------------------------------------------
    // Static State
    // -------------------------------------------------------------------------

    private static native Object jniCmd(int op, Object obj1, Object obj2, Object obj3, Object obj4, int int1, int int2, int int3, int int4, long longArg, float floatArg);

    public static final String TAG = "SAMPLEWORKS";
    private static final Random RANDOM = new Random();
    /**
     * Set in the static initializer when loading fails; while it is true, no jniCmd call is made
     * and each wrapper returns its fallback value.
     */
    private static boolean nativeUnavailable;

    static {
        nativeUnavailable = false;
        try {
            // Loads the native library by its base name; the platform maps it to a file such as
            // libbbbasefunc.so in the app's native library directory.
            System.loadLibrary("bbbasefunc");
        } catch (UnsatisfiedLinkError | Exception unused) {
            nativeUnavailable = true;
        }
    }

    // -------------------------------------------------------------------------
    // Static Helpers
    // -------------------------------------------------------------------------

    private static String lookupContactName(String number, ContentResolver contentResolver) {
        // Returns the display name of the first contact matching the number, queried through the
        // PhoneLookup filter URI with the number encoded as a path segment. A null or empty
        // number, a failed query or no match gives null.
        String name = null;
        if (number != null && number.length() > 0) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                // A query failure leaves cursor null, which the next check treats as no match.
                cursor = contentResolver.query(uri, projection, null, null, null);
            } catch (Exception unused) {
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the secure-settings Android ID, or an empty string when it can't be read, so callers
     * such as getSerialId can call length() without a null check.
     */
    private static String getAndroidId() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception unused) {
        }
        return androidId == null ? "" : androidId;
    }

    // Lowers the requested priority step by step until the system accepts one.
    private static void applyThreadPriority(int priority) {
        // Tries the requested nice value and then each larger one up to PRIORITY_LOWEST, stopping
        // at the first value the thread actually reports. For example, setIdlePriority starts at
        // PRIORITY_IDLE and settles on 6 or 7 if 5 does not take. If no value is accepted, the
        // method returns after the last attempt.
        for (int i = priority; i <= PRIORITY_LOWEST; i++) {
            try {
                android.os.Process.setThreadPriority(i);
            } catch (Exception unused) {
            }
            // Reading the priority back is what confirms success, because a rejected set call is
            // swallowed by the catch above.
            if (android.os.Process.getThreadPriority(android.os.Process.myTid()) == i) {
                return;
            }
        }
    }

    private static final boolean ENABLED = true;
    /**
     * Command codes for jniCmd; each wrapper below passes exactly one of these as op.
     */
    private static final int CMD_LICENSE_CHECK = 101;
    private static final int CMD_PLATFORM_CHECK = 102;
    private static final int CMD_TRUST_CHECK = 103;
    private static final int CMD_PROPERTY_GET = 111;
    private static final int CMD_COMMAND_EXEC = 112;
    private static final int CMD_REPORT = 121;
    private static final int CMD_CONFIGURE = 122;
    private static final int CMD_INIT = 123;

    /**
     * Thread priorities are Linux nice values: a smaller number means a higher priority, and
     * applyThreadPriority only moves toward PRIORITY_LOWEST.
     */
    private static final int PRIORITY_URGENT_AUDIO = android.os.Process.THREAD_PRIORITY_URGENT_AUDIO;
    private static final int PRIORITY_AUDIO = android.os.Process.THREAD_PRIORITY_AUDIO;
    private static final int PRIORITY_FOREGROUND = android.os.Process.THREAD_PRIORITY_FOREGROUND;
    private static final int PRIORITY_BACKGROUND = 2;
    private static final int PRIORITY_IDLE = 5;
    private static final int PRIORITY_LOWEST = 10;
    /**
     * A value of -1 means the build-number resource hasn't been read; readBuildNumber replaces it
     * on its first call with the parsed value or 0.
     */
    private static int buildNumber = -1;
    /**
     * A value of 0 means unread; readEdition sets it to 1 before reading, so a failed read caches
     * 1.
     */
    private static int edition = 0;
    /**
     * A value of 0 means not yet known; a failed lookup leaves it at 0, so the next call tries
     * again.
     */
    private static int targetSdk = 0;
    /**
     * A value of 0 means not yet known; a failed lookup leaves it at 0, so getVersionCode retries
     * on each call.
     */
    private static int versionCode = 0;
    /**
     * Null until getVersionWithBuild first runs; afterwards it holds the version name with any
     * build number appended.
     */
    private static String versionName = null;
    /**
     * Meaning of each value: 0 untested, 1 tested and not enforcing, 2 enforcing.
     */
    private static int selinuxState = 0;
    /**
     * Meaning of each value: 0 untested, 1 a test file on /sdcard couldn't be created, 2 it could,
     * so /sdcard is writable.
     */
    private static int sdcardState = 0;
    /**
     * Null until first computed; an empty string then records that no qualifying secondary volume
     * was found.
     */
    private static String secondaryStoragePath = null;

    public static void logLine(String str) {
    }

    public static void logVerbose(String str) {
    }

    /**
     * Copies each file from parent into target whose name passes all three optional filters and
     * returns how many copy calls succeeded. When recursive is true, matching subdirectories are
     * copied too and their counts are added. A null or empty filter accepts every name; null
     * directories or an unlistable parent give 0.
     */
    public static int copyFilesFiltered(File parent, File target, boolean recursive, String startsWith, String contains, String endsWith) {
        int result = 0;
        if (parent != null && target != null) {
            if (!target.exists()) {
                // Creates target and any missing parents so the copies below have a directory to
                // write into; recursive calls create nested targets the same way.
                target.mkdirs();
            }
            File[] files = parent.listFiles();
            if (files != null) {
                int count = 0;
                for (File file : files) {
                    String name = file.getName();
                    // A subdirectory's own name must pass the filters before it is descended into.
                    // For example, with endsWith ".txt" a folder named "logs" is skipped even if
                    // it holds .txt files.
                    if (name != null && !name.equals(".") && !name.equals("..") && ((startsWith == null || startsWith.length() <= 0 || name.startsWith(startsWith)) && ((contains == null || contains.length() <= 0 || name.contains(contains)) && (endsWith == null || endsWith.length() <= 0 || name.endsWith(endsWith))))) {
                        File targetFile = new File(target.getAbsolutePath() + File.separator + name);
                        if (file.isFile()) {
                            // Existing target files are replaced, since copyFile is called with
                            // overwrite true.
                            if (copyFile(file, targetFile, true)) {
                                count++;
                            }
                        } else if (file.isDirectory() && recursive) {
                            count += copyFilesFiltered(file, targetFile, recursive, startsWith, contains, endsWith);
                        }
                    }
                }
                result = count;
            }
        }
        return result;
    }

    /**
     * Left-pads the number with zeros to exactly length characters, e.g. padInt(7, 3) gives "007";
     * padString describes how longer numbers are cut.
     */
    public static String padInt(int value, int length) {
        return padString(String.valueOf(value), '0', length);
    }

    /**
     * Joins two path parts with one slash and normalizes the result to start with '/' and not end
     * with one, unless it is just "/". Examples: ("a", "b") gives "/a/b", ("/x/", "y") gives
     * "/x/y", (null, null) gives "/" and ("/p/", "") gives "/p".
     */
    public static String joinPath(String parent, String child) {
        String result = parent;
        if (result == null || result.length() <= 0) {
            result = child;
        } else if (child != null && child.length() > 0) {
            if (result.charAt(result.length() - 1) == '/') {
                result = result + child;
            } else {
                result = result + "/" + child;
            }
        }
        // Both parts null leaves result null, and the root path is used instead.
        if (result == null) {
            result = "/";
        }
        if (result.charAt(0) != '/') {
            result = "/" + result;
        }
        // Strips one trailing slash, so "/d/" becomes "/d" while "/" stays "/".
        return (result.length() > 1 && result.charAt(result.length() - 1) == '/') ? result.substring(0, result.length() - 1) : result;
    }

    public static int getSentinelTwo() {
        return 2;
    }

    /**
     * Draws from the shared RANDOM, giving a value in [0, bound). The bound must be positive, or
     * Random.nextInt throws IllegalArgumentException.
     */
    public static int nextRandomBounded(int bound) {
        return RANDOM.nextInt(bound);
    }

    public static void setFilePermissions(String path, String modeStr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Parses modeStr as base 8, so "755" becomes 493 (7*64 + 5*8 + 5), the int Os.chmod
            // expects.
            int mode = Integer.valueOf(modeStr, 8);
            try {
                Os.chmod(path, mode);
            } catch (Exception ignored) {
            }
        } else {
            // Before Lollipop there is no Os.chmod, so a shell chmod goes through execCommand; the
            // path is quoted so spaces in it survive the shell.
            execCommand("chmod " + modeStr + " \"" + path + "\"");
        }
    }

    public static boolean copyFileByPath(String srcPath, String dstPath) {
        // Copies with overwrite enabled; copyFileByPathOption rejects null or empty paths first.
        return copyFileByPathOption(srcPath, dstPath, true);
    }

    public static int nextRandomInt() {
        return RANDOM.nextInt();
    }

    // Compares byte sums and XORs of two files; a file that can't be read matches nothing.
    public static boolean compareFileChecksums(String pathA, String pathB) {
        // Totals are built from signed bytes, so a byte 0xFF adds -1. Order does not matter: files
        // {1, 2, 3} and {3, 2, 1} both give sum 6 and XOR 0, and compare equal.
        long sumA = 0;
        byte xorA = 0;
        long sumB = 0;
        byte xorB = 0;
        // One 32 KB buffer is reused for both files; only the first len bytes of each read are
        // counted, so leftover bytes from an earlier read never enter the totals.
        byte[] buf = new byte[32768];

        try {
            FileInputStream in = new FileInputStream(pathA);
            while (true) {
                int len = in.read(buf);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    sumA += buf[i];
                    xorA ^= buf[i];
                }
            }
            in.close();

            in = new FileInputStream(pathB);
            while (true) {
                int len = in.read(buf);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    sumB += buf[i];
                    xorB ^= buf[i];
                }
            }
            in.close();
        } catch (Exception e) {
            // Any open or read error on either file makes the result false.
            return false;
        }

        return sumA == sumB && xorA == xorB;
    }

    /**
     * Reports an emulator when a kernel or hardware property or a Build field matches one of a few
     * names. Each test checks for the exact name, the name followed by '_' as a prefix, or '_'
     * followed by the name as a suffix. For example, hardware "goldfish_arm" matches but
     * "goldfishx" does not.
     */
    public static boolean isEmulator() {
        String qemu = getSystemProperty("ro.kernel.qemu");
        String hardware = getSystemProperty("ro.hardware");
        // Missing properties become empty strings so the string tests below can't throw.
        String qemuVal = (qemu != null) ? qemu : "";
        String hardwareVal = (hardware != null) ? hardware : "";
        
        if (qemuVal.equals("1") || hardwareVal.equals("goldfish") || hardwareVal.startsWith("goldfish_") || hardwareVal.endsWith("_goldfish") || 
               Build.BOARD.equals("goldfish") || Build.BOARD.startsWith("goldfish_") || Build.BOARD.endsWith("_goldfish")) {
            return true;
        }

        String device = Build.DEVICE;
        if (device.equals("generic") || device.startsWith("generic_") || device.endsWith("_generic")) {
            return true;
        }

        String product = Build.PRODUCT;
        if (product.equals("sdk") || product.startsWith("sdk_") || product.endsWith("_sdk")) {
            return true;
        }

        String model = Build.MODEL;
        if (model.equals("sdk") || model.startsWith("sdk_") || model.endsWith("_sdk")) {
            return true;
        }

        return false;
    }

    /**
     * Builds length pad characters followed by value and keeps the last length characters, which
     * left-pads short values and cuts long ones from the left. Examples: ("42", '0', 5) gives
     * "0000042" and then "00042"; ("123456", '0', 3) gives "456". A null or empty value gives just
     * length pad characters.
     */
    public static String padString(String value, char pad, int length) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < length; i++) {
            sb.append(pad);
        }
        if (value != null && value.length() > 0) {
            sb.append(value);
        }
        return sb.substring(sb.length() - length);
    }

    /**
     * Splits with StringTokenizer, where any single character in delimiters separates tokens and
     * runs of delimiters produce no empty tokens: ("a,,b;c", ",;") gives ["a", "b", "c"]. Null or
     * empty input, or input with no tokens, gives null.
     */
    public static String[] splitTokens(String str, String delimiters) {
        String[] result = null;
        if (str != null && str.length() > 0 && delimiters != null && delimiters.length() > 0) {
            StringTokenizer tokenizer;
            int count;
            try {
                tokenizer = new StringTokenizer(str, delimiters);
                count = tokenizer.countTokens();
                if (count <= 0) {
                    return result;
                }
                result = new String[count];
            } catch (Exception e) {
                return result;
            }
            for (int i = 0; i < count; i++) {
                try {
                    result[i] = tokenizer.nextToken();
                } catch (Exception e) {
                    break;
                }
            }
        }
        return result;
    }

    // Splits on a separator string, returning at most 64 parts.
    public static String[] splitByString(String str, String separator) {
        // Unlike splitTokens, the separator is matched as a whole string and empty parts are kept:
        // ("a,b,", ",") gives ["a", "b", ""] and (",a", ",") gives ["", "a"]. Null or empty
        // arguments return null.
        if (str == null || str.length() <= 0 || separator == null || separator.length() <= 0) {
            return null;
        }
        // Part boundaries are stored as start and end offsets in fixed arrays of 64, which is why
        // the loop stops once count reaches 64; any text after that is dropped.
        int[] starts = new int[64];
        int[] ends = new int[64];
        int pos = 0;
        int count = 0;
        while (pos < str.length()) {
            int index = str.indexOf(separator, pos);
            if (index >= 0) {
                starts[count] = pos;
                ends[count] = index;
                if (++count == 64) {
                    break;
                }
                pos = index + separator.length();
                // When a separator ends the string, an empty final part is added here, because the
                // loop condition would otherwise end without one. Tracing "a,b,": parts [0,1) and
                // [2,3) are found, pos becomes 4, which equals the length, and [4,4) is appended.
                if (pos == str.length()) {
                    starts[count] = str.length();
                    ends[count] = str.length();
                    if (++count == 64) {
                        break;
                    }
                }
            } else {
                // With no more separators, the rest of the string from pos is the last part, and
                // pos jumps to the end to finish the loop.
                starts[count] = pos;
                ends[count] = str.length();
                if (++count == 64) {
                    break;
                }
                pos = str.length();
            }
        }
        if (count == 0) {
            return new String[]{str};
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = str.substring(starts[i], ends[i]);
        }
        return result;
    }

    /**
     * Returns the app's external files directory on the second storage volume, but only when the
     * root of that volume (the part before "/Android/data/") refuses a test file. Otherwise the
     * result is empty. The answer is computed once and cached in secondaryStoragePath.
     */
    public static String getSecondaryStoragePath() {
        if (secondaryStoragePath == null) {
            String path = "";
            // The cache is set to empty before testing, so when no volume qualifies, later calls
            // return empty without repeating the test.
            secondaryStoragePath = "";
            File[] dirs = AppContext.getContext().getExternalFilesDirs(null);
            // getExternalFilesDirs lists the primary volume first; index 1 is the first secondary
            // volume, and that entry may be null when the volume is unavailable.
            if (dirs != null && dirs.length >= 2) {
                if (dirs[1] != null) {
                    path = dirs[1].getAbsolutePath();
                }
                int index = path.indexOf("/Android/data/");
                // Example: "/storage/ABCD-1234/Android/data/pkg/files" gives a positive index and
                // a test file "/storage/ABCD-1234/bbrec<millis>.tmp"; the time in the name makes a
                // clash with an existing file unlikely.
                if (index > 0) {
                    boolean isWritable = false;
                    String testPath = path.substring(0, index) + File.separator + "bbrec" + System.currentTimeMillis() + ".tmp";
                    File testFile = new File(testPath);
                    // A leftover file with the same name counts as writable if it can be deleted.
                    if (testFile.exists()) {
                        isWritable = testFile.delete();
                    } else {
                        try {
                            isWritable = testFile.createNewFile();
                        } catch (Exception unused) {
                            isWritable = false;
                        }
                        // Removes the test file so the check leaves nothing behind.
                        testFile.delete();
                    }
                    // Only a volume whose root can't be written is recorded; a writable root
                    // leaves the cached value empty.
                    if (!isWritable) {
                        secondaryStoragePath = path;
                    }
                }
            }
        }
        return secondaryStoragePath;
    }

    public static boolean isOldSdk() {
        // True when either the app targets a level below N or the device runs below N.
        return (getTargetSdk() < Build.VERSION_CODES.N) || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N);
    }

    public static boolean isPlatformApp() {
        boolean result = false;
        // Returns false when the library is unavailable or the command returns anything other than
        // 1; the cast expects this command to return an Integer.
        if (!nativeUnavailable && ((Integer) jniCmd(CMD_PLATFORM_CHECK, null, null, null, null, 0, 0, 0, 0, 0, 0)).intValue() == 1) {
            result = true;
        }
        return result;
    }

    public static String getSystemProperty(String key) {
        // Asks the native library first; when that gives null or empty, it calls the hidden
        // android.os.SystemProperties.get(String) by reflection. The result is null or empty if
        // both fail.
        String result = queryNative(key);
        if (result == null || result.length() == 0) {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                result = (String) clazz.getMethod("get", String.class).invoke(clazz, key);
            } catch (Exception e) {
                // Ignore
            }
        }
        return result;
    }

    public static int getDefaultDensity() {
        // Picks a fixed density by platform level: 560 dpi on O and later, 400 on N_MR1, and XHIGH
        // (320) below that.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            return DisplayMetrics.DENSITY_560;
        }
        if (sdkInt >= Build.VERSION_CODES.N_MR1) {
            return DisplayMetrics.DENSITY_400;
        }
        return DisplayMetrics.DENSITY_XHIGH;
    }

    public static int hashLong(long value) {
        // Combines the last two decimal digits (i) with the three before them (i2). Example
        // 1234567: i = 67, i2 = 34567 / 100 = 345, and the result is 67 + 345 + 67*345 = 23527.
        // Negative inputs give negative parts, because Java's % keeps the sign.
        int i = (int) (value % 100);
        int i2 = (int) ((value % 100000) / 100);
        return i + i2 + (i * i2);
    }

    public static void printBanner() {
        logLine("==============================");
    }

    public static boolean isEdition3(int resId) {
        // Compares the cached edition digit; readEdition reads resId only on its first call.
        return readEdition(resId) == 3;
    }

    public static int getFileDescriptorInt(ParcelFileDescriptor pfd) {
        return pfd != null ? pfd.getFd() : -1;
    }

    public static int getFdFromField(FileDescriptor fd) {
        int fieldValue = -1;
        // Reads the private "descriptor" field of FileDescriptor by reflection, and only below P.
        // At P and later, for a null fd, or on any reflection failure, the result is -1.
        if (fd != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Class<?> clazz = fd.getClass();
            try {
                Field field = clazz.getDeclaredField("descriptor");
                field.setAccessible(true);
                fieldValue = (Integer) field.get(fd);
            } catch (Exception e) {
                fieldValue = -1;
            }
        }
        return fieldValue;
    }

    public static String colorToHex(boolean quoted, int color) {
        // Writes a fixed "#00" and then red, green and blue as two lowercase hex digits each,
        // dropping the input's alpha: 0xFF336699 gives "#00336699", wrapped in double quotes when
        // quoted is true.
        String result = "#00" +
                String.format("%02x", Color.red(color)) +
                String.format("%02x", Color.green(color)) +
                String.format("%02x", Color.blue(color));
        if (quoted) {
            result = "\"" + result + "\"";
        }
        return result;
    }

    public static String getOperatorCode() {
        // Finds the MCC+MNC operator code as a digit string, trying in order: the CDMA home
        // operator property on CDMA phones, the configuration's mcc and mnc on others, the SIM
        // operator when the SIM is ready, then the network operator. An exception keeps whatever
        // value was found so far, possibly null.
        String result = null;
        try {
            TelephonyManager manager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                result = getSystemProperty("ro.cdma.home.operator.numeric");
            } else {
                Configuration config = AppContext.getContext().getResources().getConfiguration();
                int mcc = config.mcc;
                int mnc = config.mnc;
                // In the configuration, a plain 0 mnc means undefined, and MNC_ZERO marks an
                // explicit zero; it is mapped back to 0 for formatting.
                if (mnc == Configuration.MNC_ZERO) {
                    mnc = 0;
                }
                if (mcc != 0) {
                    // Pads both parts to three digits: mcc 310 and mnc 26 give "310026". An mcc of
                    // 0 means unknown, so no code is built from the configuration.
                    result = String.format(Locale.ENGLISH, "%03d%03d", mcc, mnc);
                }
            }
            if (result == null || result.length() == 0) {
                if (manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    result = manager.getSimOperator();
                }
            }
            if (result == null || result.length() == 0) {
                result = manager.getNetworkOperator();
            }
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    public static void setIdlePriority() {
        applyThreadPriority(PRIORITY_IDLE);
    }

    public static boolean extractRawResource(int resId, String destDir, String destName) {
        // Copies a raw resource to destDir/destName, replacing any existing file. Returns false
        // when the directory can't be created or any open, read or write fails.
        File destDirFile = new File(destDir);
        destDirFile.mkdirs();
        String destPath = destDir + File.separator + destName;
        File destFile = new File(destPath);
        if (destFile.exists()) {
            destFile.delete();
        }
        // mkdirs returns false when the directory already exists, so existence is checked
        // separately here.
        boolean isDirExists = destDirFile.exists();
        boolean result = false;
        if (!isDirExists) {
            return false;
        }
        byte[] buffer = new byte[32768];
        try (InputStream in = AppContext.getContext().getResources().openRawResource(resId);
             FileOutputStream out = new FileOutputStream(destPath)) {
            int len;
            do {
                len = in.read(buffer);
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
            } while (len != -1);
            
            // len is -1 only after a read reached the end of the stream, so only a complete copy
            // sets this; an exception skips it.
            if (len == -1) {
                result = true;
            }
        } catch (Exception e) {
            // Ignore, result remains false
        }
        return result;
    }

    public static String findContactName(boolean enabled, String number, ContentResolver contentResolver) {
        String result;
        // Looks up a name only when enabled is true and number is non-empty; otherwise returns
        // null.
        if (enabled && number != null && number.length() > 0) {
            result = lookupContactName(number, contentResolver);
            if (result == null || result.length() == 0) {
                // Retry with the part after the last '*' or '#'
                int cut = number.lastIndexOf('*');
                int hash = number.lastIndexOf('#');
                if (cut <= hash) {
                    cut = hash;
                }
                if (cut >= 0 && cut < number.length()) {
                    String sub = number.substring(cut + 1);
                    if (sub != null) {
                        if (sub.length() > 0) {
                            result = lookupContactName(sub, contentResolver);
                        }
                    }
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    public static boolean isTrustedEnv() {
        boolean result = false;
        // True only when the native library is loaded and the trust command returns 1.
        if (!nativeUnavailable && ((Integer) jniCmd(CMD_TRUST_CHECK, null, null, null, null, 0, 0, 0, 0, 0, 0)).intValue() == 1) {
            result = true;
        }
        return result;
    }

    public static long getFirstInstallTime() {
        // Reads PackageInfo.firstInstallTime by reflection; returns 0 if the package lookup or the
        // field read fails.
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        long result = 0;
        try {
            String packageName = AppContext.getContext().getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            result = PackageInfo.class.getField("firstInstallTime").getLong(packageInfo);
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    public static String getInstallId() {
        // Joins install time, model, app uid and manufacturer with no separators: time 12345,
        // model "X1", uid 10123 and manufacturer "acme" give "12345X110123acme".
        long installTime = getFirstInstallTime();
        int uid = getAppUid();
        return installTime + Build.MODEL + uid + Build.MANUFACTURER;
    }

    public static long getApkLastModified() {
        // Uses the modification time of the installed APK at sourceDir; a failed lookup gives 0,
        // the same value File.lastModified gives for a missing file.
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        long result = 0;
        try {
            String sourceDir = packageManager.getApplicationInfo(AppContext.getContext().getPackageName(), 0).sourceDir;
            result = new File(sourceDir).lastModified();
        } catch (Exception e) {
            // Ignore
        }
        return result;
    }

    /**
     * Deletes children depth-first before the directory itself, because File.delete fails on a
     * non-empty directory. A plain file passed in lists no children and is deleted directly.
     */
    public static void deleteRecursive(File file) {
        if (file != null) {
            File[] children = file.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isFile()) {
                        children[i].delete();
                    } else if (children[i].isDirectory()) {
                        deleteRecursive(children[i]);
                    }
                }
            }
            file.delete();
        }
    }

    public static void sendReport(String message, int resourceId) {
        // Sends the message to native together with the OS release, the version string with build
        // number, a fixed tag and fixed int arguments; nothing is sent when the library is
        // unavailable.
        if (!nativeUnavailable) {
            jniCmd(CMD_REPORT, Build.VERSION.RELEASE, getVersionWithBuild(resourceId), "BBSL", message, 256, 3, 0, 0, 0, 0);
        }
    }

    public static boolean isAuthorized() {
        // Defaults to true: the result is false only when the library is loaded and its license
        // command returns a value other than 1.
        boolean result = true;
        if (!nativeUnavailable && ((Integer) jniCmd(CMD_LICENSE_CHECK, null, null, null, null, 0, 0, 0, 0, 0, 0)).intValue() != 1) {
            result = false;
        }
        return result;
    }

    public static void initNative() {
        // Runs the native init command; does nothing when the library failed to load.
        if (!nativeUnavailable) {
            jniCmd(CMD_INIT, null, null, null, null, 0, 0, 0, 0, 0, 0);
        }
    }

    public static int execCommand(String command) {
        // Runs the command through the native library and returns its integer result. Gives -1
        // when the library is unavailable or the command is null or empty.
        if (nativeUnavailable) {
            return -1;
        }
        return command != null && command.length() > 0
                ? ((Integer) jniCmd(CMD_COMMAND_EXEC, command, null, null, null, 0, 0, 0, 0, 0, 0)).intValue() : -1;
    }

    public static synchronized String getStoragePath() {
        // On Q and below, returns the external storage path, or "/sdcard" when a test file can be
        // created there; above Q it returns null. The test runs once per process and its outcome
        // is kept in sdcardState. Making the method synchronized keeps two first callers from
        // testing at the same time.
        String result = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            result = Environment.getExternalStorageDirectory().getPath();
            String storageLetter = File.separator + "sdcard";
            if (sdcardState == 0) {
                // The state is set to 1 before testing, so a failed test is not retried.
                sdcardState = 1;
                String testPath = storageLetter + File.separator + "bb" + System.currentTimeMillis() + ".tmp";
                File testFile = new File(testPath);
                boolean createdSuccessfully = false;
                try {
                    createdSuccessfully = testFile.createNewFile();
                } catch (Exception ignored) {
                }
                // Delete runs even when creation failed; deleting a file that doesn't exist just
                // returns false.
                testFile.delete();
                if (createdSuccessfully) {
                    sdcardState = 2;
                }
            }
            if (sdcardState == 2) {
                result = storageLetter;
            }
        }
        return result;
    }

    public static void applyActivityTitle(Activity activity) {
        // Sets the activity title from its manifest label resource. If the lookup fails or the
        // label isn't a resource (labelRes 0), the title is left unchanged.
        ActivityInfo activityInfo = null;
        try {
            PackageManager pm = activity.getPackageManager();
            activityInfo = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (Exception ignored) {
        }

        if (activityInfo != null) {
            int labelResId = activityInfo.labelRes;
            if (labelResId != 0) {
                activity.setTitle(labelResId);
            }
        }
    }

    public static boolean copyFileByPathOption(String srcPath, String dstPath, boolean overwrite) {
        // Null or empty paths return false without touching the file system; otherwise the work is
        // delegated to copyFile.
        if (srcPath != null && srcPath.length() > 0 && dstPath != null && dstPath.length() > 0) {
            return copyFile(new File(srcPath), new File(dstPath), overwrite);
        }
        return false;
    }

    public static ArrayList<String> listFileNames(String dirPath, String prefix, String suffix) {
        // Lists names in dirPath that carry the given prefix and suffix and returns each with both
        // removed: with prefix "rec_" and suffix ".wav", "rec_01.wav" yields "01". Null or empty
        // filters match every name, and an unreadable directory gives an empty list.
        ArrayList<String> result = new ArrayList<>();
        if (dirPath != null) {
            File dir = new File(dirPath);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (name != null) {
                        if ((prefix == null || prefix.length() == 0 || name.startsWith(prefix)) &&
                                (suffix == null || suffix.length() == 0 || name.endsWith(suffix))) {
                            int start = (prefix == null) ? 0 : prefix.length();
                            // A null affix counts as length 0, the same as an empty one, so
                            // substring then keeps that end of the name intact.
                            int end = name.length() - ((suffix == null) ? 0 : suffix.length());
                            String core = name.substring(start, end);
                            result.add(core);
                        }
                    }
                }
            }
        }
        return result;
    }

    public static Bitmap loadBitmap(int resId) {
        // Decodes a drawable resource and returns null when decoding fails; on success,
        // prepareToDraw lets the bitmap be readied for drawing before first use.
        Bitmap bitmap = BitmapFactory.decodeResource(AppContext.getContext().getResources(), resId);
        if (bitmap != null) {
            bitmap.prepareToDraw();
        }
        return bitmap;
    }

    public static String padLong(long value, int length) {
        // Zero-pads like padInt; a negative value keeps its '-' after the zeros, so (-5, 4) gives
        // "00-5".
        return padString(String.valueOf(value), '0', length);
    }

    public static String getNativeLibraryDir() {
        return AppContext.getContext().getApplicationInfo().nativeLibraryDir;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static String formatDuration(int seconds, boolean includeHours) {
        // Without hours, minutes are not capped at 59: 3725 seconds gives "01:02:05" with hours
        // and "62:05" without.
        int h = includeHours ? (seconds / 3600) : 0;
        int m = (seconds - h * 3600) / 60;
        int s = seconds - h * 3600 - m * 60;
        if (includeHours) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", h, m, s);
        } else {
            return String.format(Locale.ENGLISH, "%02d:%02d", m, s);
        }
    }

    public static void printDashLine() {
        logLine("------------------------------");
    }

    public static void setLowestPriority() {
        applyThreadPriority(PRIORITY_LOWEST);
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static boolean isEdition2(int resId) {
        return readEdition(resId) == 2;
    }

    public static boolean isMainThread() {
        // True when called on the thread that owns the main Looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static String formatFileSize(long size) {
        // Uses KB below 1048576 bytes and MB from there, with one decimal place: 500 gives
        // "0.5KB", 1536 gives "1.5KB" and 1048576 gives "1.0MB". DecimalFormat uses the default
        // locale, so the decimal separator follows it.
        int unit = 0; // 0:KB, 1:MB
        double value;
        if (size >= 1048576) {
            value = size / 1048576.0;
            unit = 1;
        } else {
            value = size / 1024.0;
        }
        DecimalFormat df = new DecimalFormat("#0.0");
        String formatted = df.format(value);
        return (unit != 0) ? formatted + "MB" : formatted + "KB";
    }

    public static boolean isDarkMode(Context context) {
        // Compares only the night bits of uiMode, so other mode flags don't affect the result.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isNetworkConnected(int networkType) {
        boolean result = false;
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        // A negative networkType asks for the active network; otherwise the value is passed to
        // getNetworkInfo as a ConnectivityManager network type. Missing info gives false.
        if (networkType < 0) {
            info = manager.getActiveNetworkInfo();
        } else {
            info = manager.getNetworkInfo(networkType);
        }
        if (info != null && info.isConnected()) {
            result = true;
        }
        return result;
    }

    public static String getSerialId() {
        String result;
        // Returns "" when the device looks like an emulator and the native trust check doesn't
        // pass; otherwise returns the Android ID.
        if (isEmulator() && !isTrustedEnv()) {
            result = "";
        } else {
            result = getAndroidId();
            if (result.length() >= 4) {
                // Pads with zeros and trims to exactly 16 characters: "abc12" becomes
                // "abc1200000000000". IDs shorter than 4 characters, including the empty fallback,
                // are returned unchanged.
                result = (result + "0000000000000000").substring(0, 16);
            }
        }
        return result;
    }

    public static boolean isNewSdkOrSamsung() {
        // True from API 21 up (above KITKAT_WATCH), or on API 18 to 20 when the manufacturer is
        // "Samsung", ignoring case.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.MANUFACTURER.equalsIgnoreCase("Samsung"));
    }

    // Reads the first digit 1-9 found in the raw resource.
    public static int readEdition(int resourceId) {
        // Only the first call reads the resource. edition is set to 1 first, so an unreadable
        // resource, or one without any digit 1 to 9, caches 1. Example: contents "ed-2.0" give 2.
        if (edition == 0) {
            edition = 1;
            byte[] buffer = new byte[4];
            int bytesRead = 0;
            try {
                InputStream is = AppContext.getContext().getResources().openRawResource(resourceId);
                // available() is taken as the size of the raw resource, and the whole buffer is
                // filled with one read call.
                int length = is.available();
                buffer = new byte[length];
                is.read(buffer);
                is.close();
                bytesRead = length;
            } catch (Exception ignored) {
            }

            int i = 0;
            // Skips every byte outside '1'..'9', so '0' and letters are passed over.
            while (i < bytesRead && (buffer[i] < '1' || buffer[i] > '9')) {
                i++;
            }

            if (i < bytesRead) {
                edition = buffer[i] - '0';
            }
        }
        return edition;
    }

    public static int getAppUid() {
        // Returns the app's Linux uid from ApplicationInfo, or 0 on failure.
        int uid = 0;
        try {
            uid = AppContext.getContext().getPackageManager().getApplicationInfo(AppContext.getContext().getPackageName(), 0).uid;
        } catch (Exception ignored) {
        }
        return uid;
    }

    public static void configureNative(String key, boolean option1, boolean option2) {
        // A null key becomes "" before the call; the two flags are passed as 1 or 0, and nothing
        // is sent without the library.
        if (key == null) {
            key = "";
        }
        if (!nativeUnavailable) {
            jniCmd(CMD_CONFIGURE, key, null, null, null, option1 ? 1 : 0, option2 ? 1 : 0, 0, 0, 0, 0);
        }
    }

    public static String getOsInfo(String extra) {
        // Builds "RELEASE || FINGERPRINT (code)" and appends " ## extra" when extra is non-empty.
        // When the fingerprint is empty, both the fingerprint and the operator part are left out.
        String info = Build.VERSION.RELEASE;
        String fingerprint = Build.FINGERPRINT;
        String operatorCode = getOperatorCode();
        String operator = (operatorCode == null || operatorCode.length() <= 0) ? "" : " (" + operatorCode + ")";
        if (fingerprint != null && fingerprint.length() != 0) {
            info = info + " || " + fingerprint + operator;
        }
        return (extra == null || extra.length() <= 0) ? info : info + " ## " + extra;
    }

    public static int dpToPx(Context context, float dp) {
        // Multiplies by density and adds 0.5 before truncating, which rounds non-negative values
        // to the nearest pixel: density 2.0 and 10.3 dp give 21.1, so 21 px.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public static int pxToDp(Context context, float px) {
        // Inverse of dpToPx with the same rounding: 21 px at density 2.0 gives 10.5 + 0.5, so 11
        // dp.
        return (int) ((px / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    public static String formatDate(long timestamp, boolean isEnglish) {
        // Formats as "yyyy-MM-dd HH:mm:ss" in the default time zone. isEnglish forces the English
        // locale; otherwise AppContext.getLocale() supplies it.
        Date date = new Date(timestamp);
        Locale locale = isEnglish ? Locale.ENGLISH : AppContext.getLocale();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        return format.format(date);
    }

    public static int getTargetSdk() {
        // Caches the target SDK level; a failed lookup leaves 0 and is retried on the next call.
        if (targetSdk == 0) {
            try {
                PackageInfo packageInfo = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
                targetSdk = packageInfo.applicationInfo.targetSdkVersion;
            } catch (Exception e) {
                // Ignore
            }
        }
        return targetSdk;
    }

    public static String md5Hash(String input) {
        // Returns the MD5 of the input's bytes in the platform default charset as 32 lowercase hex
        // digits. Null or empty input gives "", and a missing MD5 provider returns the input
        // unchanged.
        if (input == null || input.length() <= 0) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] hash = digest.digest();
            StringBuffer result = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Integer.toHexString drops leading zeros, so bytes below 0x10 get a '0' first to
                // keep two digits each: 0x0A becomes "0a".
                if ((hash[i] & 0xFF) < 0x10) {
                    result.append('0');
                }
                result.append(Integer.toHexString(hash[i] & 0xFF));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            return input;
        }
    }

    public static void setForegroundPriority() {
        applyThreadPriority(PRIORITY_FOREGROUND);
    }

    public static boolean copyFile(File src, File dst, boolean overwrite) {
        // Copies src to dst in 1 KB chunks. When dst exists and overwrite is false, nothing is
        // copied but true is still returned. False means src is null or missing, dst is null, or
        // an I/O error occurred.
        if (src == null || !src.exists() || dst == null) {
            return false;
        }
        try {
            boolean doCopy = true;
            if (dst.exists()) {
                if (overwrite) {
                    dst.delete();
                } else {
                    doCopy = false;
                }
            }
            if (doCopy) {
                // try-with-resources closes both streams even when a read or write throws.
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(dst)) {
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int len = in.read(buffer);
                        if (len <= 0) {
                            break;
                        }
                        out.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSamsung() {
        // True on API 18 and later when the manufacturer is "Samsung", ignoring case.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.MANUFACTURER.equalsIgnoreCase("Samsung");
    }

    public static void setUrgentAudioPriority() {
        applyThreadPriority(PRIORITY_URGENT_AUDIO);
    }

    public static void setAudioPriority() {
        applyThreadPriority(PRIORITY_AUDIO);
    }

    public static boolean isSelinuxEnforcing() {
        // Runs getenforce once and caches whether any output line contains "enforcing", ignoring
        // case; "Permissive" output or no output caches false.
        if (selinuxState == 0) {
            // Set before running the command so a failed or empty run is not repeated.
            selinuxState = 1;
            ArrayList<String> outputLines = new ArrayList<>();
            ShellUtils.execCollect("getenforce", outputLines, 3);
            for (String line : outputLines) {
                if (line.toLowerCase().contains("enforcing")) {
                    selinuxState = 2;
                    break;
                }
            }
        }
        return selinuxState == 2;
    }

    public static ComponentName startServiceCompat(Intent intent) {
        // On O and later starts the service with startForegroundService, otherwise with
        // startService. Exceptions are logged through EventTags and give null. Any null result,
        // from an exception or from the call itself, is also written to LogFile.
        ComponentName componentName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                componentName = AppContext.getContext().startForegroundService(intent);
            } catch (Exception e) {
                EventTags.logEvent(e.getMessage());
                componentName = null;
            }
        } else {
            try {
                componentName = AppContext.getContext().startService(intent);
            } catch (Exception e2) {
                EventTags.logEvent(e2.getMessage());
            }
        }
        if (componentName == null) {
            LogFile.writeAsync("startForegroundService failed.", true);
        }
        return componentName;
    }

    public static String getDeviceInfo() {
        // Builds one line of "KEY:value" pairs separated by " | " for diagnostics. PLATFORM_APP
        // shows 32 when isPlatformApp is true and 64 otherwise. The getSystemProperty,
        // getOperatorCode and isPlatformApp calls may reach the native library several times.
        return "MANUFACTURER:" + Build.MANUFACTURER + " | " +
                "MODEL:" + Build.MODEL + " | " +
                "PRODUCT:" + Build.PRODUCT + " | " +
                "BOARD:" + Build.BOARD + " | " +
                "BRAND:" + Build.BRAND + " | " +
                "DEVICE:" + Build.DEVICE + " | " +
                "RELEASE:" + Build.VERSION.RELEASE + " | " +
                "SDK_INT:" + Build.VERSION.SDK_INT + " | " +
                "PLATFORM:" + getSystemProperty("ro.board.platform") + " | " +
                "MEDIATEK:" + getSystemProperty("ro.mediatek.platform") + " | " +
                "CMDEVICE:" + getSystemProperty("ro.cm.device") + " | " +
                "MCCMNC:" + getOperatorCode() + " | " +
                "ABIS:" + Build.CPU_ABI + "," + Build.CPU_ABI2 + " | " +
                "HARDWARE:" + Build.HARDWARE + " | " +
                "RADIOVERSION:" + Build.getRadioVersion() + " | " +
                "BOOTLOADER:" + Build.BOOTLOADER + " | " +
                "BUILD_ID:" + Build.ID + " | " +
                "BUILD_TIME_NUM:" + Build.TIME + " | " +
                "BUILD_TIME_STR:" + formatDate(Build.TIME, true) + " | " +
                "PLATFORM_APP:" + (isPlatformApp() ? 32 : 64) + " | " +
                "FINGERPRINT:" + Build.FINGERPRINT;
    }

    public static int resolveThemeData(Context context, int attrId) {
        // Resolves attrId in the theme without following references and returns the raw data word,
        // such as a color value; a null context falls back to AppContext.getContext().
        TypedValue typedValue = new TypedValue();
        if (context == null) {
            context = AppContext.getContext();
        }
        context.getTheme().resolveAttribute(attrId, typedValue, false);
        return typedValue.data;
    }

    public static int resolveThemeResourceId(Context context, int attrId) {
        // Same as resolveThemeData, but it follows references and returns the resource id the
        // attribute finally points to, or 0 when it is not a resource.
        TypedValue typedValue = new TypedValue();
        if (context == null) {
            context = AppContext.getContext();
        }
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.resourceId;
    }

    public static String getDeviceName() {
        // Prefixes the model with the manufacturer unless the model already starts with it,
        // ignoring case, then upper-cases the first letter: "acme" and "X1" give "Acme X1", while
        // "acme" and "Acme X1" stay "Acme X1".
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.length() > 0 && !model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            model = manufacturer + " " + model;
        }
        if (model.length() > 1) {
            return Character.toUpperCase(model.charAt(0)) + model.substring(1);
        }
        return model;
    }

    public static int[] getScreenSize(boolean includeDecor) {
        // Returns {width, height, densityDpi, rotation}; all four are 0 when no display is
        // available.
        int[] result = new int[]{0, 0, 0, 0};
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = null;
        try {
            display = wm.getDefaultDisplay();
        } catch (Exception ignored) {
        }
        if (display != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            result[2] = metrics.densityDpi;
            int rotation = display.getRotation();
            result[3] = rotation;
            
            if (includeDecor) {
                Point size = new Point();
                // getRealSize gives the full display size, including system decorations, in the
                // current orientation.
                display.getRealSize(size);
                result[0] = size.x;
                result[1] = size.y;
            } else {
                // Without decor, width and height are swapped at 90 or 270 degrees, so the pair
                // follows the display's rotation-0 orientation: a 2000x1000 app area at
                // ROTATION_90 reports 1000x2000.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                    result[0] = metrics.widthPixels;
                    result[1] = metrics.heightPixels;
                } else {
                    result[0] = metrics.heightPixels;
                    result[1] = metrics.widthPixels;
                }
            }
        }
        return result;
    }

    public static boolean isChinaCarrier() {
        // Checks whether the operator code starts with "460"; a null code gives false.
        String op = getOperatorCode();
        return op != null && op.startsWith("460");
    }

    public static String getVersionWithBuild(int resourceId) {
        // On the first call it builds and caches the package version name, appending the
        // resource's build number when it is positive: "1.4" and build 57 give "1.4.57". Later
        // calls return the cached string whatever resourceId is passed.
        if (versionName == null) {
            try {
                PackageInfo info = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
                versionName = info.versionName;
            } catch (Exception e) {
                // Ignore
            }
            int buildNo = readBuildNumber(resourceId);
            if (buildNo > 0) {
                versionName += "." + buildNo;
            }
        }
        return versionName;
    }

    public static int getVersionCode() {
        // Caches the manifest versionCode; 0 means unknown and is looked up again on the next
        // call.
        if (versionCode == 0) {
            try {
                PackageInfo info = AppContext.getContext().getPackageManager().getPackageInfo(AppContext.getContext().getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (Exception e) {
                // Ignore
            }
        }
        return versionCode;
    }

    public static boolean extractAsset(String assetName, String destDir, String destName) {
        // Works like extractRawResource but reads the asset named assetName; true is returned only
        // after a complete copy.
        File destDirFile = new File(destDir);
        destDirFile.mkdirs();
        String destPath = destDir + File.separator + destName;
        File destFile = new File(destPath);
        if (destFile.exists()) {
            destFile.delete();
        }
        boolean isDirExists = destDirFile.exists();
        boolean result = false;
        if (!isDirExists) {
            return false;
        }
        byte[] buffer = new byte[32768];
        try (InputStream in = AppContext.getContext().getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(destPath)) {
            int len;
            do {
                len = in.read(buffer);
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
            } while (len != -1);

            if (len == -1) {
                result = true;
            }
        } catch (Exception e) {
            // Ignore, result remains false
        }
        return result;
    }

    public static void setBackgroundPriority() {
        applyThreadPriority(PRIORITY_BACKGROUND);
    }

    public static String queryNative(String key) {
        // Returns the native command's string result for key, or null when the library is
        // unavailable.
        if (nativeUnavailable) {
            return null;
        }
        return (String) jniCmd(CMD_PROPERTY_GET, key, null, null, null, 0, 0, 0, 0, 0, 0);
    }

    public static long getUptimeSeconds() {
        // Subtracting the time since boot from the current wall-clock time gives the moment the
        // device booted, in seconds since the epoch; the result shifts if the wall clock is
        // adjusted.
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000;
    }

    public static boolean isBatteryOptimizationIgnored() {
        // Before M there is no battery-optimization exemption, so true is returned; from M on,
        // PowerManager is asked about this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String pkgName = AppContext.getContext().getPackageName();
            return AppContext.getPowerManager().isIgnoringBatteryOptimizations(pkgName);
        }
        return true;
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

    // Reads the first non-empty line of the raw resource as a number.
    public static int readBuildNumber(int resourceId) {
        // First call only: skips blank lines, parses the first non-blank trimmed line as an int
        // and caches it. A missing resource or non-numeric text caches 0. Example: "\n  57 \n"
        // gives 57.
        if (buildNumber == -1) {
            buildNumber = 0;
            String line = null;
            try {
                InputStream is = AppContext.getContext().getResources().openRawResource(resourceId);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                do {
                    line = reader.readLine();
                    if (line != null) {
                        line = line.trim();
                    }
                } while (line != null && line.length() <= 0);
                reader.close();
                if (line != null && line.length() > 0) {
                    buildNumber = Integer.valueOf(line);
                }
            } catch (Exception ignored) {
            }
        }
        return buildNumber;
    }

    public static synchronized String getExternalFilesPath() {
        String path;
        // Above Q, returns the app-specific external files directory; at Q and below, returns an
        // empty string. If that directory can't be obtained, the process kills itself, so this
        // method never returns null.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            path = "";
        } else {
            try {
                File extDir = AppContext.getContext().getExternalFilesDir(null);
                path = extDir.getAbsolutePath();
            } catch (Exception ignored) {
                path = null;
            }
            if (path == null) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
        return path;
    }

    public static boolean isPlayStoreInstalled() {
        boolean result;
        // Loads the label of the fixed package com.android.vending; NameNotFoundException, meaning
        // the package is absent, gives false.
        try {
            PackageManager pm = AppContext.getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo("com.android.vending", 1);
            String label = (String) info.applicationInfo.loadLabel(pm);
            result = label != null;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    public static boolean isAndroid11Plus() {
        boolean result = false;
        int targetSdk = getTargetSdk();
        int sdkInt = Build.VERSION.SDK_INT;
        // True only when the device runs R or later and the app also targets R or later.
        if ((sdkInt >= Build.VERSION_CODES.R) && (targetSdk >= Build.VERSION_CODES.R)) {
            result = true;
        }
        return result;
    }

    // Returns 0 if the file sums are empty or unreadable, 2 if they match the asset, else 1.
    public static int compareAssetChecksum(String assetName, String filePath) {
        // Sums and XORs the signed bytes of the asset and then of the file, as in
        // compareFileChecksums. An empty or missing file, or an asset that fails to open, leaves
        // both file totals at 0 and returns 0.
        long assetSum = 0;
        byte assetXor = 0;
        long fileSum = 0;
        byte fileXor = 0;
        byte[] buf = new byte[32768];

        try {
            InputStream in = AppContext.getContext().getAssets().open(assetName);
            while (true) {
                int len = in.read(buf);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    assetSum += buf[i];
                    assetXor ^= buf[i];
                }
            }
            in.close();

            FileInputStream fis = new FileInputStream(filePath);
            while (true) {
                int len = fis.read(buf);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    fileSum += buf[i];
                    fileXor ^= buf[i];
                }
            }
            fis.close();
        } catch (Exception e) {
        }

        if (fileSum == 0 && fileXor == 0) {
            return 0;
        }
        return assetSum == fileSum && assetXor == fileXor ? 2 : 1;
    }

    public static String[] getStoragePaths() {
        int sdkInt = Build.VERSION.SDK_INT;
        // Only API levels above M and up to Q get a result; all others return null.
        if (sdkInt <= Build.VERSION_CODES.M || sdkInt > Build.VERSION_CODES.Q) {
            return null;
        }
        
        String path1 = getStoragePath();
        String secondary = getSecondaryStoragePath();
        String path2 = null;
        
        if (secondary == null || secondary.length() == 0) {
            File[] dirs = AppContext.getContext().getExternalFilesDirs(null);
            if (dirs != null && dirs.length >= 2 && dirs[1] != null) {
                path2 = dirs[1].getAbsolutePath();
            }
        } else {
            path2 = secondary;
        }
        
        int index = 1;
        // Takes the first path segment as the volume name: "/storage/emulated/0" gives "storage"
        // and "/sdcard" gives "sdcard".
        while (index < path1.length() && path1.charAt(index) != '/') {
            index++;
        }
        String volume1 = path1.substring(1, index);
        
        if (path2 == null || path2.length() == 0) {
            // The result is "/data" followed by one or two volume names, for example {"/data",
            // "sdcard", "storage"}.
            return new String[]{"/data", volume1};
        }
        
        index = 1;
        while (index < path2.length() && path2.charAt(index) != '/') {
            index++;
        }
        String volume2 = path2.substring(1, index);
        
        return new String[]{"/data", volume1, volume2};
    }

    // Returns 0 if the file sums are empty or unreadable, 2 if they match the resource, else 1.
    public static int compareResourceChecksum(int resId, String filePath) {
        // Works like compareAssetChecksum with a raw resource as the reference: identical bytes
        // give 2 and a non-empty file that differs gives 1. Resource {5, 6} and file {6, 5} also
        // give 2, since order affects neither sum nor XOR.
        long resSum = 0;
        byte resXor = 0;
        long fileSum = 0;
        byte fileXor = 0;
        byte[] buf = new byte[32768];

        try {
            InputStream in = AppContext.getContext().getResources().openRawResource(resId);
            while (true) {
                int len = in.read(buf);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    resSum += buf[i];
                    resXor ^= buf[i];
                }
            }
            in.close();

            FileInputStream fis = new FileInputStream(filePath);
            while (true) {
                int len = fis.read(buf);
                if (len < 0) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    fileSum += buf[i];
                    fileXor ^= buf[i];
                }
            }
            fis.close();
        } catch (Exception e) {
        }

        if (fileSum == 0 && fileXor == 0) {
            return 0;
        }
        return resSum == fileSum && resXor == fileXor ? 2 : 1;
    }
}
