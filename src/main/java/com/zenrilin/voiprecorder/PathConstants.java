/*
 * Holds constants shared across the app: relative directory paths that AppHelper joins to a
 * storage root, fixed file names, web and store addresses, key strings, small int codes with
 * aliases, and absolute paths built from File.separator. Below API 30 the relative paths are used.
 * From API 30 AppHelper returns the *_ABS_PATH variants for the tmp and log directories.
 */
package com.zenrilin.voiprecorder;

import java.io.File;

public class PathConstants {

    /**
     *  Path constants
     */

    public static final String RECORD_DIR_PATH      = "com.zenrilin.voiprecorder/rec";
    /**
     * AppHelper prepends a root and a separator, e.g. root "/sdcard" plus this gives
     * "/sdcard/com.zenrilin.voiprecorder/log".
     */
    public static final String LOG_DIR_PATH         = "com.zenrilin.voiprecorder/log";
    public static final String TMP_DIR_PATH         = "com.zenrilin.voiprecorder/tmp";
    public static final String MP3_LAME_LIB_NAME    = "libbbmp3lame.so";
    public static final String PU_JET_FILE_NAME     = "bbvoip_pu.jet";
    public static final String NP_DATA_FILE_NAME    = "bbvoip_np.dat";
    public static final String LOGS_ZIP_NAME        = "voiprecorder_logs.zip";

    public static final String ALARM_DATA_FILE_NAME     = "voiprecorder_al.dat";
    public final static String BUILT_IN_COPIED_FLAG     = "built-in_files_copied";

    public final static String LG_DAT_FILE_NAME = "voiprecorder_lg.dat";
    public final static String LG_MS2_FILE_NAME = "voiprecorder_lg.ms2";
    public final static String LG_USR_FILE_NAME = "voiprecorder_lg.usr";
    public final static String LG_STA_FILE_NAME = "voiprecorder_lg.sta";
    public final static String CP_DAT_FILE_NAME = "voiprecorder_cp.dat";

    public final static String HELP_URL =           "https://www.vendor.example/android/voip_call_recorder.html";
    public final static String TROUBLESHOOTING_URL ="https://www.vendor.example/android/voip_call_recording_troubleshooting.html";
    public final static String IAB_PLAY_URL =       "https://www.vendor.example/android/voip/play_iab.php";
    public final static String RANK_URL =           "https://www.vendor.example/android/voip/rank.php";
    public final static String PRIVACY_POLICY_URL = "https://www.vendor.example/vendor_privacy_policy.html";
    public final static String SUPPORT_EMAIL =      "service@vendor.example";
    public final static String MARKET_URL =         "market://details?id=com.zenrilin.voiprecorder";
    public final static String PLAY_STORE_URL =     "https://play.google.com/store/apps/details?id=com.zenrilin.voiprecorder";
    public final static String SUBSCRIPTIONS_URL =  "https://play.google.com/store/account/subscriptions";

    public final static String INSTALL_TIME_KEY =   "install_time";
    public final static String INSTALL_TIME_DIGEST_KEY = "install_time_digest";
    public final static String INSTANCE_ID_KEY =    "instance_id";
    public final static String DEVICE_MODEL_KEY =   "device_model";
    public final static String DEVICE_VERSION_KEY = "device_version";
    public final static String DEVICE_LANGUAGE_KEY= "device_language";
    public final static String APP_VERCODE_KEY =    "app_vercode";

    public final static int OPTION_ONE = 1;
    public final static int OPTION_TWO = 2;
    public final static int OPTION_THREE = 3;
    public final static int OPTION_FOUR = 4;

    public final static int RESULT_NONE = -1;
    public final static int RESULT_ZERO = 0;

    /**
     * Each alias holds the value of the constant it names: OPTION_ONE_ALT is 1, both OPTION_TWO
     * aliases are 2 and STATE_ONE_ALT is 1, so each alias compares equal to its target.
     */
    public final static int OPTION_ONE_ALT = OPTION_ONE;
    public final static int OPTION_TWO_ALT = OPTION_TWO;
    public final static int OPTION_TWO_ALT2 = OPTION_TWO;
    public final static int STATE_ONE = 1;
    public final static int STATE_ONE_ALT = STATE_ONE;

    // Calculated paths
    public final static String NORMAL_REC_PATH = File.separator + "data" + File.separator +
            "data/com.zenrilin.voiprecorder/files/BBRecNormal";
    /**
     * Built like NORMAL_REC_PATH from "/data", a separator and a literal tail, giving
     * "/data/data/com.zenrilin.voiprecorder/files/BBRecServer" when the separator is "/".
     */
    public final static String SERVER_REC_PATH = File.separator + "data" + File.separator +
            "data/com.zenrilin.voiprecorder/files/BBRecServer";
    /**
     * These two give "/data/local/tmp" and "/data/system" on a "/" separator.
     */
    public final static String LOCAL_TMP_PATH = File.separator + "data" + File.separator + "local/tmp";
    public final static String SYSTEM_PATH = File.separator + "data" + File.separator + "system";

    /**
     * With "/" as separator this gives "/data/data/com.zenrilin.voiprecorder/rec". Only the first
     * separator follows File.separator; the rest are literal "/".
     */
    public final static String REC_DIR_ABS_PATH = File.separator + "data" + File.separator + "data/" +
            RECORD_DIR_PATH;
    /**
     * Uses the same construction as REC_DIR_ABS_PATH and gives
     * "/data/data/com.zenrilin.voiprecorder/log"; getLogDir returns it unchanged from API 30.
     */
    public final static String LOG_DIR_ABS_PATH = File.separator + "data" + File.separator + "data/" +
            LOG_DIR_PATH;
    /**
     * Gives "/data/data/com.zenrilin.voiprecorder/tmp"; getTmpDir returns it from API 30
     * regardless of its persistent flag.
     */
    public final static String TMP_DIR_ABS_PATH = File.separator + "data" + File.separator + "data/" +
            TMP_DIR_PATH;
}
