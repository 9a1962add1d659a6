/*
 * Static getters and setters over the one preferences store returned by
 * AppContext.getPreferences(), holding recording, audio, video, clip-folder and UI settings. Most
 * numeric settings are kept as decimal strings and turned back into ints with Integer.parseInt on
 * each read. A stored value that is not a number therefore throws NumberFormatException, except in
 * the two volume getters, which fall back to 100. Every write uses apply(), which updates the
 * in-memory values at once and saves them to disk in the background. setDefaultSettings writes the
 * defaults first, then compares the two force flags with the values held by BBJni and
 * reinitializes the native library if either changed.
 */
package com.zenrilin.voiprecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.zenrilin.av.AudioRouteState;
import com.zenrilin.av.MediaUtils;
import com.zenrilin.base.AppContext;

import java.util.UUID;

public class AppSettings {
    /**
     * Each key below has one fixed value type, set by its setter and expected by its getter: for
     * example PREF_RECORDING_TYPE holds a decimal string, while PREF_VIDEO_DELAY_SECONDS holds an
     * int. Reading a key with the wrong typed getter throws ClassCastException, so a new accessor
     * must use the same type as the existing one.
     */
    public static final String PREF_RECORDING_TYPE = "pref_item_recording_type";
    public static final String PREF_BUTTONS_ON_NOTIFICATION = "pref_item_buttons_on_notification";
    public static final String PREF_BUTTONS_ON_FLOAT_VIEW = "pref_item_buttons_on_float_view";
    public static final String PREF_SCREEN_RECORDING_FLOAT_VIEW = "pref_item_screen_recording_float_view";
    public static final String PREF_NEED_CHANGE_PROCESS_PRIORITY = "pref_item_need_change_process_priority";

    public static final String PREF_AUDIO_SOURCE = "pref_item_audio_source";
    public static final String PREF_AUDIO_WHEN_SPEAKER_ON = "pref_item_audio_when_speaker_on";
    public static final String PREF_AUDIO_MICROPHONE_VOLUME = "pref_item_audio_microphone_volume";
    public static final String PREF_AUDIO_SYSTEM_INTERNAL_VOLUME = "pref_item_audio_system_internal_volume";
    public static final String PREF_AUDIO_MICROPHONE_USAGE = "pref_item_audio_microphone_usage";
    public static final String PREF_AUDIO_FILE_FORMAT = "pref_item_audio_file_format";
    public static final String PREF_AUDIO_SAMPLING_RATE = "pref_item_audio_sampling_rate";
    public static final String PREF_AUDIO_STEREO = "pref_item_audio_stereo";
    public static final String PREF_AUDIO_BITRATE = "pref_item_audio_bitrate";
    public static final String PREF_AUDIO_RECORD_FORCE_MICROPHONE = "pref_item_audio_record_force_microphone";
    public static final String PREF_AUDIO_RECORD_FORCE_SYSTEM_INTERNAL = "pref_item_audio_record_force_system_internal";

    public static final String PREF_VIDEO_ORIENTATION = "pref_item_video_orientation";
    public static final String PREF_VIDEO_RESOLUTION = "pref_item_video_resolution";
    public static final String PREF_VIDEO_BITRATE = "pref_item_video_bitrate";
    public static final String PREF_VIDEO_FPS = "pref_item_video_fps";
    public static final String PREF_VIDEO_DELAY_SECONDS = "pref_item_video_delay_seconds";

    public static final String PREF_THEME = "pref_item_theme";
    public static final String PREF_NOTIFICATION_ICON = "pref_item_notification_icon";

    /**
     * Written only through the private setUserId, which getUserId calls the first time it finds no
     * usable id.
     */
    static public final String PREF_USER_ID = "pref_item_user_id";

    public static final String PREF_LANGUAGE = "pref_item_language";

    public static final String PREF_BBRECSERVER2_ENABLED = "pref_item_bbrecserver2_enabled";

    public static final String PREF_REC_S30S = "pref_item_rec_s30s";
    public static final String PREF_RANK = "pref_item_rank";
    public static final String PREF_RANK_STAR_COUNT = "pref_item_rank_star_count";
    public static final String PREF_TROUBLESHOOTING = "pref_item_troubleshooting";
    public static final String PREF_DUMP_SYSTEM_LOG = "pref_item_dump_system_log";
    public static final String PREF_SET_DEFAULT_SETTINGS = "pref_item_set_default_settings";
    public static final String PREF_PRIVACY_POLICY = "pref_item_privacy_policy";
    public static final String PREF_TRANSLATION = "pref_item_translation";
    public static final String PREF_TRANSLATORS = "pref_item_translators";
    public static final String PREF_CAT_OTHERS = "pref_cat_others";
    public static final String PREF_CAT_AUDIO = "pref_cat_audio";
    public static final String PREF_CAT_VIDEO = "pref_cat_video";
    public static final String PREF_CAT_GENERAL = "pref_cat_general";

    /**
     * The drive keys hold decimal strings and the folder keys hold raw strings; each _OLD key
     * keeps the same type as its current counterpart.
     */
    public static final String PREF_CLIP_SAVE_DRIVE = "pref_item_clip_save_drive";
    public static final String PREF_CLIP_SAVE_FOLDER = "pref_item_clip_save_folder";
    public static final String PREF_CLIP_SAVE_DRIVE_OLD = "pref_item_clip_save_drive_old";
    public static final String PREF_CLIP_SAVE_FOLDER_OLD = "pref_item_clip_save_folder_old";
    public static final String PREF_CLIP_SAVE_FOLDER2_SAF_URI_OLD = "pref_item_clip_save_folder2_saf_uri_old";
    public static final String PREF_CLIP_SAVE_FOLDER2_APP = "pref_item_clip_save_folder2_app";
    public static final String PREF_CLIP_SAVE_FOLDER2_SAF_URI = "pref_item_clip_save_folder2_saf_uri";
    public static final String PREF_CLIP_SAVE_FOLDER2_SAF = "pref_item_clip_save_folder2_saf";
    /**
     * Both LVP keys hold ints, read and written with getInt and putInt.
     */
    public static final String PREF_LVP_CHECKSUM = "pref_item_lvp_checksum";
    public static final String PREF_LVP_TIME = "pref_item_lvp_time";

    public static final String PREF_PARAMETERS_OSAPI = "pref_item_parameters_osapi";
    public static final String PREF_PARAMETERS_OSFIN = "pref_item_parameters_osfin";
    public static final String PREF_SYS_BOOT_TIME = "pref_item_sys_boot_time";
    public static final String PREF_SEND_LOG_FILES = "pref_item_send_log_files";

    public static final String PREF_FLOATVIEW_POS_LANDSCAPE = "pref_item_floatview_pos_landscape";
    public static final String PREF_FLOATVIEW_POS_PORTRAIT = "pref_item_floatview_pos_portrait";
    /**
     * Delays in milliseconds: 1000 for the short one and 2000 for the long one.
     */
    static public final int DELAY_SHORT_MS = 1000;
    static public final int DELAY_LONG_MS = 2000;

    /**
     * The body is empty, so a call only does what any static call does: it makes sure this class
     * is loaded and initialized.
     */
    static public void touch() {
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public static int getLvpTime() {
        return AppContext.getPreferences().getInt(PREF_LVP_TIME, 0);
    }

    /**
     * The index is stored as a decimal string so that getVideoResolution can parse it back.
     */
    public static void setVideoResolution(int index) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_VIDEO_RESOLUTION, String.valueOf(index))
                .apply();
    }

    /**
     * Only from API 29 (Q) on is the stored flag read, and it defaults to true there; on older
     * releases the result is always false, whatever is stored.
     */
    public static boolean isNeedChangeProcessPriority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return AppContext.getPreferences().getBoolean(PREF_NEED_CHANGE_PROCESS_PRIORITY, true);
        }
        return false;
    }

    public static long getSysBootTime() {
        return AppContext.getPreferences().getLong(PREF_SYS_BOOT_TIME, 0L);
    }

    public static int getNotificationIcon() {
        // Defaults to "1" when unset; a non-numeric stored value makes parseInt throw.
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_NOTIFICATION_ICON, String.valueOf(1)));
    }

    /**
     * The stored string defaults to "-1".
     */
    public static int getTheme() {
        int theme = Integer.parseInt(AppContext.getPreferences().getString(PREF_THEME, String.valueOf(-1)));
        // On API 28 (P) and below, -1 is replaced by 3. For example, an unset theme gives 3 on
        // Android 9 but -1 on Android 10; any other stored value is returned as it is.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (theme == -1) {
                theme = 3;
            }
        }
        return theme;
    }

    /**
     * Stored as a string that defaults to "0".
     */
    public static int getParametersOsapi() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_PARAMETERS_OSAPI, "0"));
    }

    /**
     * Compares the stored preference with the value BBJni reports. Because && short-circuits,
     * setForceMicrophone is called only when the two differ. The result is true only if they
     * differed and the native setter returned true; if they are equal the result is false and
     * nothing is sent to native code.
     */
    public static boolean isForceMicrophoneChanged() {
        boolean value = isAudioRecordForceMicrophone();
        return (value != BBJni.getForceMicrophone()) && BBJni.setForceMicrophone(value);
    }

    public static String getParametersOsfin() {
        return AppContext.getPreferences().getString(PREF_PARAMETERS_OSFIN, "");
    }

    /**
     * Same pattern as isForceMicrophoneChanged, but for the system-internal flag:
     * BBJni.setForceSystemInternal is called only when the stored flag and the native value
     * differ.
     */
    public static boolean isForceSystemInternalChanged() {
        boolean value = isAudioRecordForceSystemInternal();
        return (value != BBJni.getForceSystemInternal()) && BBJni.setForceSystemInternal(value);
    }

    public static int getRankStarCount() {
        return AppContext.getPreferences().getInt(PREF_RANK_STAR_COUNT, 0);
    }

    /**
     * Reads the stored id and trims surrounding whitespace from the returned copy; the stored
     * value itself is left as it is.
     */
    static public String getUserId() {
        String userId = AppContext.getPreferences().getString(PREF_USER_ID, null);
        if (userId != null) {
            userId = userId.trim();
        }

        // A missing, empty or whitespace-only id is replaced by a new random UUID, which is saved
        // so that later calls return the same id.
        if (userId == null || userId.length() == 0) {
            userId = UUID.randomUUID().toString();
            setUserId(userId);
        }

        return userId;
    }

    public static boolean isRecS30s() {
        return AppContext.getPreferences().getBoolean(PREF_REC_S30S, false);
    }

    /**
     * -1 when unset; the video FPS, video orientation, audio bitrate and sampling rate getters use
     * the same string-with-default pattern.
     */
    public static int getVideoBitrate() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_VIDEO_BITRATE, String.valueOf(-1)));
    }

    /**
     * Defaults to 1, the same value setDefaultSettings writes.
     */
    public static int getRecordingType() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_RECORDING_TYPE, String.valueOf(1)));
    }

    /**
     * Stored as an int, unlike the other video settings, which are decimal strings.
     */
    public static int getVideoDelaySeconds() {
        return AppContext.getPreferences().getInt(PREF_VIDEO_DELAY_SECONDS, 0);
    }

    public static int getVideoFps() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_VIDEO_FPS, String.valueOf(-1)));
    }

    public static int getScreenRecordingFloatView() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_SCREEN_RECORDING_FLOAT_VIEW, String.valueOf(1)));
    }

    public static int getVideoOrientationValue() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_VIDEO_ORIENTATION, String.valueOf(-1)));
    }

    /**
     * All preferences are written before the native comparison below. Since apply() updates the
     * in-memory values at once, isForceMicrophoneChanged and isForceSystemInternalChanged already
     * read the new defaults (both true).
     */
    public static void setDefaultSettings() {
        setRecordingType(1);

        setButtonsOnNotification(true);

        // Buttons on the floating view are turned on by default only when the overlay permission
        // is held.
        if (AppHelper.hasOverlayPermission()) {
            setButtonsOnFloatView(true);
        } else {
            setButtonsOnFloatView(false);
        }

        setScreenRecordingFloatView(1);
        setNeedChangeProcessPriority(true);

        setAudioSource(1);
        setAudioWhenSpeakerOn(1);
        setAudioMicrophoneVolume(100);
        setAudioSystemInternalVolume(100);
        setAudioMicrophoneUsage(1);
        setAudioFileFormat(2);
        setAudioSamplingRate(-1);
        setAudioStereo(true);
        setAudioBitrate(-1);
        setAudioRecordForceMicrophone(true);
        setAudioRecordForceSystemInternal(true);

        setVideoOrientation(-1);
        // Uses the same maximum index that getVideoResolution falls back to when the key is unset.
        setVideoResolution(MediaUtils.getMaxResolutionIndex());
        setVideoBitrate(-1);
        setVideoFps(-1);
        setVideoDelaySeconds(0);

        // The two checks are kept in separate variables so that both run. A single `a || b`
        // expression would skip the system-internal update whenever the microphone one returned
        // true.
        boolean isMicChanged = isForceMicrophoneChanged();
        boolean isSysInChanged = isForceSystemInternalChanged();
        if (isMicChanged || isSysInChanged) {
            // Runs at most once, even when both flags changed.
            NativeLibLoader.reinitialize();
        }
    }

    /**
     * Defaults to MediaUtils.getMaxResolutionIndex() when unset. The default is computed on every
     * call because it is passed as a string argument.
     */
    public static int getVideoResolution() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_VIDEO_RESOLUTION, String.valueOf(MediaUtils.getMaxResolutionIndex())));
    }

    /**
     * This setter and the other int setters that use putString store String.valueOf(value), so the
     * matching getter parses it back; for example -1 is stored as "-1".
     */
    public static void setAudioBitrate(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_BITRATE, String.valueOf(value))
                .apply();
    }

    public static void setAudioFileFormat(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_FILE_FORMAT, String.valueOf(value))
                .apply();
    }

    public static void setAudioMicrophoneUsage(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_MICROPHONE_USAGE, String.valueOf(value))
                .apply();
    }

    public static void setAudioMicrophoneVolume(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_MICROPHONE_VOLUME, String.valueOf(value))
                .apply();
    }

    /**
     * Stored as a real boolean, read by isAudioRecordForceMicrophone with a default of true.
     */
    public static void setAudioRecordForceMicrophone(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(PREF_AUDIO_RECORD_FORCE_MICROPHONE, value)
                .apply();
    }

    public static void setAudioRecordForceSystemInternal(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(PREF_AUDIO_RECORD_FORCE_SYSTEM_INTERNAL, value)
                .apply();
    }

    public static void setAudioSamplingRate(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_SAMPLING_RATE, String.valueOf(value))
                .apply();
    }

    public static void setAudioSource(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_SOURCE, String.valueOf(value))
                .apply();
    }

    public static void setAudioStereo(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(PREF_AUDIO_STEREO, value)
                .apply();
    }

    public static void setAudioSystemInternalVolume(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_SYSTEM_INTERNAL_VOLUME, String.valueOf(value))
                .apply();
    }

    public static void setAudioWhenSpeakerOn(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_AUDIO_WHEN_SPEAKER_ON, String.valueOf(value))
                .apply();
    }

    public static void setBbrecserver2Enabled(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(AppSettings.PREF_BBRECSERVER2_ENABLED, value)
                .apply();
    }

    public static void setButtonsOnFloatView(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(PREF_BUTTONS_ON_FLOAT_VIEW, value)
                .apply();
    }

    public static void setButtonsOnNotification(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(PREF_BUTTONS_ON_NOTIFICATION, value)
                .apply();
    }

    public static void setClipSaveDrive(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_CLIP_SAVE_DRIVE, String.valueOf(value))
                .apply();
    }

    /**
     * -1 when unset, matching the value setDefaultSettings writes.
     */
    public static int getAudioBitrate() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_AUDIO_BITRATE, String.valueOf(-1)));
    }

    public static void setClipSaveDriveOld(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_CLIP_SAVE_DRIVE_OLD, String.valueOf(value))
                .apply();
    }

    /**
     * Defaults to 2, matching setDefaultSettings.
     */
    public static int getAudioFileFormat() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_AUDIO_FILE_FORMAT, String.valueOf(2)));
    }

    public static void setClipSaveFolder(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_CLIP_SAVE_FOLDER, value)
                .apply();
    }

    public static int getAudioMicrophoneUsage() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_AUDIO_MICROPHONE_USAGE, String.valueOf(1)));
    }

    public static void setClipSaveFolder2App(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_CLIP_SAVE_FOLDER2_APP, value)
                .apply();
    }

    /**
     * Starts at 100 and keeps it if reading or parsing fails for any reason. For example, a stored
     * "abc" yields 100 instead of throwing; a stored "80" yields 80.
     */
    public static int getAudioMicrophoneVolume() {
        int volume = 100;
        try {
            volume = Integer.parseInt(AppContext.getPreferences().getString(PREF_AUDIO_MICROPHONE_VOLUME, String.valueOf(100)));
        } catch (Exception e) {

        }
        return volume;
    }

    public static void setClipSaveFolder2SafUri(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_CLIP_SAVE_FOLDER2_SAF_URI, value)
                .apply();
    }

    /**
     * The default of true matches the value setDefaultSettings writes, so an unset flag and a
     * reset flag read the same.
     */
    public static boolean isAudioRecordForceMicrophone() {
        return AppContext.getPreferences().getBoolean(PREF_AUDIO_RECORD_FORCE_MICROPHONE, true);
    }

    public static void setClipSaveFolder2SafUriOld(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_CLIP_SAVE_FOLDER2_SAF_URI_OLD, value)
                .apply();
    }

    public static boolean isAudioRecordForceSystemInternal() {
        return AppContext.getPreferences().getBoolean(PREF_AUDIO_RECORD_FORCE_SYSTEM_INTERNAL, true);
    }

    public static void setClipSaveFolderOld(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_CLIP_SAVE_FOLDER_OLD, value)
                .apply();
    }

    public static int getAudioSamplingRate() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_AUDIO_SAMPLING_RATE, String.valueOf(-1)));
    }

    /**
     * Stores the y position as an int; getFloatviewPosLandscape returns -1 while nothing is
     * stored.
     */
    public static void setFloatviewPosLandscape(int y) {
        AppContext.getPreferences()
                .edit()
                .putInt(PREF_FLOATVIEW_POS_LANDSCAPE, y)
                .apply();
    }

    public static int getAudioSource() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_AUDIO_SOURCE, String.valueOf(1)));
    }

    public static void setFloatviewPosPortrait(int y) {
        AppContext.getPreferences()
                .edit()
                .putInt(PREF_FLOATVIEW_POS_PORTRAIT, y)
                .apply();
    }

    /**
     * Defaults to true when unset.
     */
    public static boolean isAudioStereo() {
        return AppContext.getPreferences().getBoolean(PREF_AUDIO_STEREO, true);
    }

    public static void setLanguage(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_LANGUAGE, value)
                .apply();
    }

    /**
     * Same fallback as getAudioMicrophoneVolume: a value that cannot be read or parsed yields 100.
     */
    public static int getAudioSystemInternalVolume() {
        int volume = 100;
        try {
            volume = Integer.parseInt(AppContext.getPreferences().getString(PREF_AUDIO_SYSTEM_INTERNAL_VOLUME, String.valueOf(100)));
        } catch (Exception e) {

        }
        return volume;
    }

    public static void setLvpChecksum(int value) {
        AppContext.getPreferences()
                .edit()
                .putInt(AppSettings.PREF_LVP_CHECKSUM, value)
                .apply();
    }

    /**
     * Defaults to 1 when unset.
     */
    public static int getAudioWhenSpeakerOn() {
        return Integer.parseInt(AppContext.getPreferences().getString(AppSettings.PREF_AUDIO_WHEN_SPEAKER_ON, String.valueOf(1)));
    }

    public static void setLvpTime(int value) {
        AppContext.getPreferences()
                .edit()
                .putInt(AppSettings.PREF_LVP_TIME, value)
                .apply();
    }

    public static boolean isButtonsOnFloatView() {
        return AppContext.getPreferences().getBoolean(PREF_BUTTONS_ON_FLOAT_VIEW, true);
    }

    public static void setNeedChangeProcessPriority(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(PREF_NEED_CHANGE_PROCESS_PRIORITY, value)
                .apply();
    }

    public static boolean isButtonsOnNotification() {
        return AppContext.getPreferences().getBoolean(PREF_BUTTONS_ON_NOTIFICATION, true);
    }

    public static void setNotificationIcon(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_NOTIFICATION_ICON, String.valueOf(value))
                .apply();
    }

    /**
     * Derives the audio source and microphone usage from the stored recording type. Within each
     * group the AudioRouteState checks run in order and the first match wins. If no check in a
     * group matches, that group's preference keeps its current value.
     */
    public static void applyRecordingType() {
        int recType = getRecordingType();
        // Mic plus system maps to source 1, mic only to 2 and system only to 3.
        if (AudioRouteState.isMicAndSystemSource(recType)) {
            setAudioSource(1);
        } else if (AudioRouteState.isMicOnlySource(recType)) {
            setAudioSource(2);
        } else if (AudioRouteState.isSystemOnlySource(recType)) {
            setAudioSource(3);
        }

        // Phone microphone usage maps to 1 and headset microphone to 2.
        if (AudioRouteState.isPhoneMicUsage(recType)) {
            setAudioMicrophoneUsage(1);
        } else if (AudioRouteState.isHeadsetMicUsage(recType)) {
            setAudioMicrophoneUsage(2);
        }
    }

    public static void setParametersOsapi(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_PARAMETERS_OSAPI, String.valueOf(value))
                .apply();
    }

    /**
     * Defaults to 0 when unset; getClipSaveDriveOld uses the same default.
     */
    public static int getClipSaveDrive() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_CLIP_SAVE_DRIVE, String.valueOf(0)));
    }

    public static void setParametersOsfin(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_PARAMETERS_OSFIN, value)
                .apply();
    }

    public static int getClipSaveDriveOld() {
        return Integer.parseInt(AppContext.getPreferences().getString(PREF_CLIP_SAVE_DRIVE_OLD, String.valueOf(0)));
    }

    public static void setRankStarCount(int value) {
        AppContext.getPreferences()
                .edit()
                .putInt(AppSettings.PREF_RANK_STAR_COUNT, value)
                .apply();
    }

    /**
     * The caller supplies the default, so a caller that passes null gets null when the key is
     * unset.
     */
    public static String getClipSaveFolder(String defValue) {
        return AppContext.getPreferences().getString(PREF_CLIP_SAVE_FOLDER, defValue);
    }

    public static void setRecS30s(boolean value) {
        AppContext.getPreferences()
                .edit()
                .putBoolean(AppSettings.PREF_REC_S30S, value)
                .apply();
    }

    /**
     * Returns an empty string, not null, when unset; the SAF URI getters behave the same way.
     */
    public static String getClipSaveFolder2App() {
        return AppContext.getPreferences().getString(PREF_CLIP_SAVE_FOLDER2_APP, "");
    }

    public static void setRecordingType(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_RECORDING_TYPE, String.valueOf(value))
                .apply();
    }

    public static String getClipSaveFolder2SafUri() {
        return AppContext.getPreferences().getString(PREF_CLIP_SAVE_FOLDER2_SAF_URI, "");
    }

    public static void setScreenRecordingFloatView(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(PREF_SCREEN_RECORDING_FLOAT_VIEW, String.valueOf(value))
                .apply();
    }

    public static String getClipSaveFolder2SafUriOld() {
        return AppContext.getPreferences().getString(PREF_CLIP_SAVE_FOLDER2_SAF_URI_OLD, "");
    }

    public static void setSysBootTime(long sysTime) {
        AppContext.getPreferences()
                .edit()
                .putLong(AppSettings.PREF_SYS_BOOT_TIME, sysTime)
                .apply();
    }

    public static String getClipSaveFolderOld(String defValue) {
        return AppContext.getPreferences().getString(PREF_CLIP_SAVE_FOLDER_OLD, defValue);
    }

    public static void setTheme(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_THEME, String.valueOf(value))
                .apply();
    }

    /**
     * -1 when no position has been stored; the portrait getter uses the same default.
     */
    public static int getFloatviewPosLandscape() {
        return AppContext.getPreferences().getInt(PREF_FLOATVIEW_POS_LANDSCAPE, -1);
    }

    /**
     * Private so that only getUserId sets the id.
     */
    static private void setUserId(String value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_USER_ID, value)
                .apply();
    }

    public static int getFloatviewPosPortrait() {
        return AppContext.getPreferences().getInt(PREF_FLOATVIEW_POS_PORTRAIT, -1);
    }

    public static void setVideoBitrate(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_VIDEO_BITRATE, String.valueOf(value))
                .apply();
    }

    /**
     * Defaults to false when unset.
     */
    public static boolean isBbrecserver2Enabled() {
        return AppContext.getPreferences().getBoolean(AppSettings.PREF_BBRECSERVER2_ENABLED, false);
    }

    /**
     * Written with putInt, matching getVideoDelaySeconds, which reads with getInt.
     */
    public static void setVideoDelaySeconds(int value) {
        AppContext.getPreferences()
                .edit()
                .putInt(PREF_VIDEO_DELAY_SECONDS, value)
                .apply();
    }

    /**
     * Unlike the other accessors, this one handles a null AppContext preferences store by falling
     * back to the default shared preferences of the given context. It returns null when no
     * language is stored.
     */
    public static String getLanguage(Context context) {
        SharedPreferences pref = AppContext.getPreferences();
        if (pref == null) {
            pref = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return pref.getString(AppSettings.PREF_LANGUAGE, null);
    }

    public static void setVideoFps(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_VIDEO_FPS, String.valueOf(value))
                .apply();
    }

    /**
     * Returns 0 when nothing has been stored.
     */
    public static int getLvpChecksum() {
        return AppContext.getPreferences().getInt(AppSettings.PREF_LVP_CHECKSUM, 0);
    }

    public static void setVideoOrientation(int value) {
        AppContext.getPreferences()
                .edit()
                .putString(AppSettings.PREF_VIDEO_ORIENTATION, String.valueOf(value))
                .apply();
    }
}
