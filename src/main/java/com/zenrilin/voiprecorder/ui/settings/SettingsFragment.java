/*
 * Builds the recorder's settings screen and keeps each item's visibility and enabled state in line
 * with the stored settings. onCreate repairs the save-location settings before the screen is
 * built, and it snapshots the location, the theme and the native force flags. onCreatePreferences
 * inflates the items and binds one shared click listener to them. Between onResume and onPause,
 * every preference change runs updatePreferenceStates again. Folder and tree pickers report back
 * through onActivityResult. onDestroy compares the current location with the snapshot on a worker
 * thread, may offer to move existing recordings, and applies a changed theme.
 */
package com.zenrilin.voiprecorder.ui.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.zenrilin.av.AudioRouteState;
import com.zenrilin.base.AlertDialogFragment;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.CachedDocumentFile;
import com.zenrilin.base.LogFile;
import com.zenrilin.base.StorageTask;
import com.zenrilin.voiprecorder.ActivityFolderPicker;
import com.zenrilin.voiprecorder.ActivityMain;
import com.zenrilin.voiprecorder.ActivityMoveFile;
import com.zenrilin.voiprecorder.ActivityNotification;
import com.zenrilin.voiprecorder.ActivityRank;
import com.zenrilin.voiprecorder.AppHelper;
import com.zenrilin.voiprecorder.AppSettings;
import com.zenrilin.voiprecorder.BBEditTextPreference;
import com.zenrilin.voiprecorder.BBJni;
import com.zenrilin.voiprecorder.BaseActivity;
import com.zenrilin.voiprecorder.BaseMenuActivity;
import com.zenrilin.voiprecorder.NativeLibLoader;
import com.zenrilin.voiprecorder.R;
import com.zenrilin.voiprecorder.RecordingList;
import com.zenrilin.voiprecorder.RecordingStorage;
import com.zenrilin.voiprecorder.SupportLogs;
import com.zenrilin.voiprecorder.base.BasePreferenceFragment;

import java.io.File;

public class SettingsFragment extends BasePreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a
     * folder-picker result from a document-tree result.
     */
    private static final int REQUEST_FOLDER_PICKER = 1;
    private static final int REQUEST_SAF_TREE = 2;

    /**
     * Preference handles looked up by key in onCreatePreferences. updatePreferenceStates changes
     * their visibility and enabled state, and the click listener tells them apart by comparing
     * against them.
     */
    private Preference audioCategory;
    private Preference videoCategory;

    private Preference clipSaveDrive;
    private Preference clipSaveFolder;
    private Preference clipSaveFolder2App;
    private Preference clipSaveFolder2Saf;

    private Preference buttonsOnNotification;
    private Preference buttonsOnFloatView;
    private Preference screenRecordingFloatView;

    private Preference needChangeProcessPriority;
    private Preference audioSource;
    private Preference audioWhenSpeakerOn;
    private Preference microphoneVolume;
    private Preference systemInternalVolume;
    private Preference microphoneUsage;
    private Preference audioFileFormat;
    private Preference samplingRate;
    private Preference audioStereo;
    private Preference audioBitrate;

    private Preference forceMicrophone;
    private Preference forceSystemInternal;

    private Preference troubleshooting;
    private Preference dumpSystemLog;
    private Preference sendLogFiles;
    private Preference setDefaultSettings;
    private Preference privacyPolicy;
    private Preference rank;

    /**
     * Snapshot of the save location taken in onCreate. hasClipSaveFolderChanged compares the live
     * settings with it, and onDestroy uses it to rebuild the previous location when it looks for
     * files to move.
     */
    private int savedStorageMode = 0;
    private String savedFolder = null;
    private String savedFolder2Uri = null;

    /**
     * Theme value read in onCreate; onDestroy calls AppCompatDelegate only when the stored theme
     * differs from it.
     */
    private int savedNightMode;

    /**
     * Recomputes which items are shown and enabled from the stored settings. It runs from onResume
     * and after every preference change, and it can also rewrite the two button switches and reset
     * RecordingStorage.
     */
    private void updatePreferenceStates() {
        // The recording type decides which category is enabled: only audio enables the audio
        // category and shows the file-format item; only video or both hide the file-format item.
        int recordingType = AppSettings.getRecordingType();

        // Determine audio and video categories
        if (!AudioRouteState.hasVideo(recordingType)) {
            // Audio Only
            audioCategory.setEnabled(true);
            videoCategory.setEnabled(false);
            audioFileFormat.setVisible(true);

            // Determine Audio File Format
            final int audioFileFormatValue = AppSettings.getAudioFileFormat();
            // File format 3 hides sampling rate, stereo and bitrate. Format 2 shows all three. Any
            // other value shows sampling rate and stereo but not bitrate.
            if (audioFileFormatValue == 3) {
                samplingRate.setVisible(false);
                audioStereo.setVisible(false);
                audioBitrate.setVisible(false);
            } else {
                samplingRate.setVisible(true);
                audioStereo.setVisible(true);
                if (audioFileFormatValue == 2) {
                    audioBitrate.setVisible(true);
                } else {
                    audioBitrate.setVisible(false);
                }
            }
        } else if (!AudioRouteState.hasAudio(recordingType)) {
            // Video Only
            audioCategory.setEnabled(false);
            videoCategory.setEnabled(true);
            audioFileFormat.setVisible(false);
        } else {
            // Audio + Video
            audioCategory.setEnabled(true);
            videoCategory.setEnabled(true);
            audioFileFormat.setVisible(false);
        }

        // Audio source 1 shows both the microphone items and the system-internal items plus the
        // speaker item. Source 2 shows only the microphone items. Any other value shows only the
        // system-internal items.
        final int audioSourceValue = AppSettings.getAudioSource();
        if (audioSourceValue == 1) {
            microphoneVolume.setVisible(true);
            microphoneUsage.setVisible(true);
            systemInternalVolume.setVisible(true);
            forceSystemInternal.setVisible(true);
            forceMicrophone.setVisible(true);
            audioWhenSpeakerOn.setVisible(true);
        } else if (audioSourceValue == 2) {
            microphoneVolume.setVisible(true);
            microphoneUsage.setVisible(true);
            systemInternalVolume.setVisible(false);
            forceSystemInternal.setVisible(false);
            forceMicrophone.setVisible(true);
            audioWhenSpeakerOn.setVisible(false);
        } else {
            microphoneVolume.setVisible(false);
            microphoneUsage.setVisible(false);
            systemInternalVolume.setVisible(true);
            forceSystemInternal.setVisible(true);
            forceMicrophone.setVisible(false);
            audioWhenSpeakerOn.setVisible(false);
        }

        // These checks run after the source branch on purpose: a recording type with a fixed
        // source hides the selector, and a fixed microphone usage hides that item even when the
        // source branch just showed it.
        if (AudioRouteState.isAudioSourceFixed(recordingType)) {
            audioSource.setVisible(false);
        } else {
            audioSource.setVisible(true);
        }

        if (AudioRouteState.isMicrophoneUsageFixed(recordingType)) {
            microphoneUsage.setVisible(false);
        }

        // Buttons on Notification / Float View
        final boolean onNotification = AppSettings.isButtonsOnNotification();
        final boolean onFloatView = AppSettings.isButtonsOnFloatView();

        // At least one place for the recording buttons must stay on. With overlay permission, the
        // notification switch is only turned on when both are off. Without it, the notification
        // switch is forced on and the float-view switch is forced off if it was on.
        boolean resetNotification;
        boolean resetFloatView = onFloatView;
        // The permission state is refreshed first, so a permission granted or revoked while the
        // screen was away is seen here.
        AppHelper.refreshPermissionState(true);
        if (AppHelper.hasOverlayPermission()) {
            resetNotification = (onNotification == false) && (onFloatView == false);
            resetFloatView = false;
            buttonsOnNotification.setEnabled(true);
            if (onFloatView) {
                screenRecordingFloatView.setVisible(true);
            } else {
                screenRecordingFloatView.setVisible(false);
            }
        } else {
            resetNotification = (onNotification == false);
            buttonsOnNotification.setEnabled(false);
            screenRecordingFloatView.setVisible(false);
        }
        // setChecked persists the new value, which fires onSharedPreferenceChanged and so runs
        // this method again. On that nested pass the switches are already consistent, so neither
        // reset fires again.
        if (resetNotification) {
            SwitchPreference v = (SwitchPreference) buttonsOnNotification;
            v.setChecked(true);
        }
        if (resetFloatView) {
            SwitchPreference v = (SwitchPreference) buttonsOnFloatView;
            v.setChecked(false);
        }

        // Clip Save Drive
        final int sdkVersion = Build.VERSION.SDK_INT;
        // True for API 29 and below; on those versions the drive chooser is hidden unless
        // secondary storage exists.
        final boolean sdkLessThan30 = (sdkVersion <= Build.VERSION_CODES.Q);
        final String secondaryDir = BBBaseFunc.getSecondaryStoragePath();
        // An empty or null secondary path means no removable storage.
        final boolean usbAvailable = (secondaryDir != null) && (secondaryDir.length() > 0);
        final int clipSaveDriveValue = AppSettings.getClipSaveDrive();
        // Only the plain folder item remains, so the drive value is not consulted for visibility
        // here.
        if (sdkLessThan30 && (usbAvailable == false)) {
            clipSaveDrive.setVisible(false);
            clipSaveFolder.setVisible(true);
            clipSaveFolder2App.setVisible(false);
            clipSaveFolder2Saf.setVisible(false);
        } else {
            clipSaveDrive.setVisible(true);
            if (clipSaveDriveValue == 0) {
                clipSaveFolder.setVisible(true);
                clipSaveFolder2App.setVisible(false);
                clipSaveFolder2Saf.setVisible(false);
            } else if ((clipSaveDriveValue == 3) || (clipSaveDriveValue == 1)) {
                clipSaveFolder.setVisible(false);
                clipSaveFolder2App.setVisible(true);
                clipSaveFolder2Saf.setVisible(false);
            } else if (clipSaveDriveValue == 2) {
                clipSaveFolder.setVisible(false);
                clipSaveFolder2App.setVisible(false);
                clipSaveFolder2Saf.setVisible(true);
            }
        }

        // Folder App
        if (clipSaveDriveValue == 3) {
            BBEditTextPreference v = (BBEditTextPreference) clipSaveFolder2App;
            v.setText(BBBaseFunc.getExternalFilesPath());
        }
        if (clipSaveDriveValue == 1) {
            BBEditTextPreference v = (BBEditTextPreference) clipSaveFolder2App;
            v.setText(BBBaseFunc.getSecondaryStoragePath());
        }

        // Any difference from the onCreate snapshot drops the cached storage, so the next lookup
        // uses the new setting.
        if (hasClipSaveFolderChanged()) {
            RecordingStorage.reset();
        }

        // Need Change Process Priority
        if (sdkVersion <= 28) {
            needChangeProcessPriority.setVisible(false);
        }

        // Troubleshooting
        if (BBJni.isAvailable()) {
            // Enable
            dumpSystemLog.setVisible(true);
        } else {
            // Disable
            forceMicrophone.setVisible(false);
            forceSystemInternal.setVisible(false);
            dumpSystemLog.setVisible(false);
        }

        // Rank
        if (AppSettings.getRankStarCount() == 5) {
            rank.setVisible(false);
        } else {
            final boolean conditionsOk = (RecordingList.getRecordings().size() > 30) && AppHelper.hasNetworkPermissions()
                    && BBBaseFunc.isNetworkConnected(-1);
            if (conditionsOk) {
                rank.setVisible(true);
            } else {
                rank.setVisible(false);
            }
        }
    }

    /**
     * One listener serves every clickable item and picks its branch by comparing the clicked
     * preference with the stored handles. It returns true for every click, so the default handling
     * never runs.
     */
    private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.equals(clipSaveFolder)) {
                final String legacyFolder = RecordingStorage.getLegacy().path;
                final String scopedFolder = RecordingStorage.getScoped().path;

                // The folder picker gets the legacy path and the scoped path as extras, with the
                // filesystem root as the top directory. Its answer comes back in onActivityResult
                // under REQUEST_FOLDER_PICKER.
                final Intent intent = new Intent(getContext(), ActivityFolderPicker.class);

                intent.putExtra("sbd", true);
                intent.putExtra("sbn", true);
                intent.putExtra("dhf", true);
                intent.putExtra("dfa", true);
                intent.putExtra("mus", true);

                // Set file path
                final String topDir = "/";
                intent.putExtra("top", topDir);
                intent.putExtra("sta", legacyFolder);
                intent.putExtra("def", scopedFolder);

                // A failure to start the picker is swallowed, so the click simply does nothing.
                try {
                    startActivityForResult(intent, REQUEST_FOLDER_PICKER);
                } catch (Exception e) {
                }
            } else if (preference.equals(clipSaveFolder2App)) {
                // The app-folder path is computed rather than chosen, so clicking it only shows an
                // explanation.
                final String msg = getString(R.string.clip_save_drive_app_alert);
                new AlertDialogFragment().setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
            } else if (preference.equals(clipSaveFolder2Saf)) {
                // The system tree picker is used for drive 2. The main activity is told a result
                // is expected before the app leaves the foreground.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                ActivityMain.markExpectingResult();
                try {
                    startActivityForResult(intent, REQUEST_SAF_TREE);
                } catch (Exception e) {
                }
            } else if (preference.equals(troubleshooting)) {
                final AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Only which == -1, the platform's positive-button value, goes on to open
                        // the page; any other button just closes the dialog.
                        if (which == -1) {
                            try {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/android/voip_call_recording_troubleshooting.html"));
                                ActivityMain.markExpectingResult();
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                final String msg = getString(R.string.msg_read_troubleshooting);
                new AlertDialogFragment().setTwoButtons(true).setPositiveButtonText(R.string.general_ok).setNegativeButtonText(R.string.general_cancel).setOnClickListener(listener).setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
            } else if (preference.equals(dumpSystemLog)) {
                final AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == -1) {
                            // The fragment may have been detached by the time the dialog is
                            // answered, so a missing host ends the action.
                            final BaseActivity activity = getHostActivity();
                            if (activity == null) {
                                return;
                            }

                            // The progress indicator and the orientation lock are set before the
                            // worker starts, so the matching unlock later runs on the same
                            // activity configuration.
                            activity.showProgress();
                            activity.lockOrientation(1);

                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on a plain worker thread because the dump blocks. The
                                    // file name must match the one checked after the delay.
                                    BBJni.dumpLog("voiprecorder_lg.usr");

                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The host is looked up again because the activity can
                                            // be gone by the time this delayed step runs. In that
                                            // case the progress indicator and the lock are never
                                            // cleared here.
                                            final BaseMenuActivity activity = getHostActivity();
                                            if (activity == null) {
                                                return;
                                            }

                                            activity.hideProgress();
                                            activity.unlockOrientation(1);

                                            // The saved message appears only if the dump file
                                            // exists in the log directory; otherwise the progress
                                            // just closes with no message.
                                            final String dir = AppHelper.getLogDir(false);
                                            final String path = dir + File.separator + "voiprecorder_lg.usr";
                                            final File file = new File(path);
                                            if (file.exists()) {
                                                final String msg = getString(R.string.msg_file_saved);
                                                new AlertDialogFragment().setMessage(msg).show(activity.getSupportFragmentManager(), "dlg");
                                            }
                                        }
                                    };
                                    // The follow-up is posted to the app handler with a one-second
                                    // delay, so the UI work happens on the handler's thread after
                                    // the dump returns.
                                    AppContext.getHandler().postDelayed(runnable, 1000);
                                }
                            };
                            new Thread(runnable).start();
                        }
                    }
                };
                final String msg = getString(R.string.msg_dump_system_log);
                new AlertDialogFragment().setTwoButtons(true).setOnClickListener(listener).setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
            } else if (preference.equals(sendLogFiles)) {
                final AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == -1) {
                            final BaseActivity activity = getHostActivity();
                            if (activity == null) {
                                return;
                            }

                            activity.showProgress();
                            activity.lockOrientation(1);

                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Diagnostics are gathered on the worker thread; sending needs
                                    // the activity, so it waits for the posted step.
                                    SupportLogs.collectDiagnostics();
                                    final Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            final BaseActivity activity = getHostActivity();
                                            if (activity == null) {
                                                return;
                                            }

                                            activity.hideProgress();
                                            // The email hand-off happens before the orientation is
                                            // unlocked; both use the same freshly fetched
                                            // activity.
                                            SupportLogs.sendLogsByEmail(activity);

                                            activity.unlockOrientation(1);
                                        }
                                    };
                                    AppContext.getHandler().postDelayed(runnable, 1000);
                                }
                            };
                            new Thread(runnable).start();
                        }
                    }
                };
                final String msg = getString(R.string.msg_send_log_files);
                new AlertDialogFragment().setTwoButtons(true).setOnClickListener(listener).setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
            } else if (preference.equals(setDefaultSettings)) {
                final AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == -1) {
                            // Settings are reset, then the notification is rebuilt to match them,
                            // then a confirmation is shown and the main screen reopens at home.
                            AppSettings.setDefaultSettings();
                            ActivityNotification.updateNotification(false);

                            final String msg = getString(R.string.msg_set_default_settings_ok);
                            new AlertDialogFragment().setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");

                            ActivityMain.launch(getActivity(), ActivityMain.DEST_HOME, true);
                        }
                    }
                };
                final String msg = getString(R.string.msg_set_default_settings);
                new AlertDialogFragment().setTwoButtons(true).setOnClickListener(listener).setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
            } else if (preference.equals(privacyPolicy)) {
                final AlertDialogFragment.AlertClickListener listener = new AlertDialogFragment.AlertClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == -1) {
                            try {
                                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy_policy.html"));
                                ActivityMain.markExpectingResult();
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }
                };
                final String msg = getString(R.string.pref_item_privacy_policy_sum);
                new AlertDialogFragment().setTwoButtons(true).setPositiveButtonText(R.string.general_ok).setNegativeButtonText(R.string.general_cancel).setOnClickListener(listener).setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
            } else if (preference.equals(rank)) {
                // A failure to start the rating screen is ignored.
                Intent intent = new Intent(getContext(), ActivityRank.class);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
            return true;
        }
    };

    /**
     * Repairs the save-location settings before the superclass builds the screen, so the items
     * read values that are already valid. It records the snapshot used by hasClipSaveFolderChanged
     * and copies the native force flags into the settings when the library is present.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Migrate Clip Save Drive setting
        if (AppContext.getPreferences().contains("pref_item_clip_save_drive")) {
            final int clipSaveDrive = AppSettings.getClipSaveDrive();
            final int sdkVersion = Build.VERSION.SDK_INT;
            // A drive value that does not suit this API level is treated as unset. For example,
            // drive 0 on API 30 or higher, or drive 3 below API 30, removes the key, and the block
            // below then rebuilds the defaults.
            if (((sdkVersion >= Build.VERSION_CODES.R) && (clipSaveDrive == 0)) || ((sdkVersion < Build.VERSION_CODES.R) && (clipSaveDrive == 3))) {
                AppContext.getPreferences().edit().remove("pref_item_clip_save_drive").apply();
                RecordingStorage.reset();
            }
        }
        // A missing drive key, whether new or just removed, resets all settings, then picks drive
        // 3 on API 30 and higher, or drive 0 with the scoped path below that.
        if (AppContext.getPreferences().contains("pref_item_clip_save_drive") == false) {
            AppSettings.setDefaultSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppSettings.setClipSaveDrive(3);   // App specify folder
            } else {
                AppSettings.setClipSaveDrive(0);   // Internal specify folder
                AppSettings.setClipSaveFolder(RecordingStorage.getScoped().path);
            }
        }

        // First read, used only for the removable-storage check. Drive 1, or drive 2 on API 29 and
        // below, without secondary storage falls back the same way as the defaults above, and the
        // cached storage is dropped.
        savedStorageMode = AppSettings.getClipSaveDrive();
        final String secondaryDir = BBBaseFunc.getSecondaryStoragePath();
        final boolean usbAvailable = (secondaryDir != null) && (secondaryDir.length() > 0);
        if ((usbAvailable == false) &&
                ((savedStorageMode == 1) || ((savedStorageMode == 2) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                AppSettings.setClipSaveDrive(3);   // App specify folder
            } else {
                AppSettings.setClipSaveDrive(0);   // Internal specify folder
                AppSettings.setClipSaveFolder(RecordingStorage.getScoped().path);
            }
            RecordingStorage.reset();
        }
        // When the active storage is of type 3 or 1, its resolved path is stored as the app-folder
        // text.
        final int activeType = RecordingStorage.getActive().type;
        if ((activeType == 3) || (activeType == 1)) {
            AppSettings.setClipSaveFolder2App(RecordingStorage.getActive().path);
        }

        // Read again after all fixes above, so the snapshot matches what the screen starts with
        // and does not count these repairs as user changes.
        savedStorageMode = AppSettings.getClipSaveDrive();
        savedFolder = AppSettings.getClipSaveFolder(RecordingStorage.getScoped().path);
        savedFolder2Uri = AppSettings.getClipSaveFolder2SafUri();

        savedNightMode = AppSettings.getTheme();

        // The native library's current modes override the stored force flags. This keeps the
        // switches showing what is really in effect.
        if (BBJni.isAvailable()) {
            final boolean aNative = AppSettings.isAudioRecordForceMicrophone();
            final boolean sNative = BBJni.isNativeMode();
            if (aNative != sNative) {
                AppSettings.setAudioRecordForceMicrophone(sNative);
            }
            final boolean aSystemInternal = AppSettings.isAudioRecordForceSystemInternal();
            final boolean sSystemInternal = BBJni.isSystemInternalMode();
            if (aSystemInternal != sSystemInternal) {
                AppSettings.setAudioRecordForceSystemInternal(sSystemInternal);
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every key looked up below must exist in R.xml.settings; the handles are used without
        // null checks here and in updatePreferenceStates.
        setPreferencesFromResource(R.xml.settings, rootKey);

        audioCategory = findPreference("pref_cat_audio");
        videoCategory = findPreference("pref_cat_video");
        clipSaveDrive = findPreference("pref_item_clip_save_drive");
        clipSaveFolder = findPreference("pref_item_clip_save_folder");
        clipSaveFolder2App = findPreference("pref_item_clip_save_folder2_app");
        clipSaveFolder2Saf = findPreference("pref_item_clip_save_folder2_saf");
        buttonsOnNotification = findPreference("pref_item_buttons_on_notification");
        buttonsOnFloatView = findPreference("pref_item_buttons_on_float_view");
        screenRecordingFloatView = findPreference("pref_item_screen_recording_float_view");
        needChangeProcessPriority = findPreference("pref_item_need_change_process_priority");
        audioSource = findPreference("pref_item_audio_source");
        audioWhenSpeakerOn = findPreference("pref_item_audio_when_speaker_on");
        microphoneVolume = findPreference("pref_item_audio_microphone_volume");
        systemInternalVolume = findPreference("pref_item_audio_system_internal_volume");
        microphoneUsage = findPreference("pref_item_audio_microphone_usage");
        audioFileFormat = findPreference("pref_item_audio_file_format");
        samplingRate = findPreference("pref_item_audio_sampling_rate");
        audioStereo = findPreference("pref_item_audio_stereo");
        audioBitrate = findPreference("pref_item_audio_bitrate");
        forceMicrophone = findPreference("pref_item_audio_record_force_microphone");
        forceSystemInternal = findPreference("pref_item_audio_record_force_system_internal");
        troubleshooting = findPreference("pref_item_troubleshooting");
        dumpSystemLog = findPreference("pref_item_dump_system_log");
        sendLogFiles = findPreference("pref_item_send_log_files");
        setDefaultSettings = findPreference("pref_item_set_default_settings");
        privacyPolicy = findPreference("pref_item_privacy_policy");
        rank = findPreference("pref_item_rank");

        // Only these nine items get the click listener; the other items save their values directly
        // and reach this fragment through onSharedPreferenceChanged.
        clipSaveFolder.setOnPreferenceClickListener(preferenceClickListener);
        clipSaveFolder2App.setOnPreferenceClickListener(preferenceClickListener);
        clipSaveFolder2Saf.setOnPreferenceClickListener(preferenceClickListener);
        troubleshooting.setOnPreferenceClickListener(preferenceClickListener);
        dumpSystemLog.setOnPreferenceClickListener(preferenceClickListener);
        sendLogFiles.setOnPreferenceClickListener(preferenceClickListener);
        setDefaultSettings.setOnPreferenceClickListener(preferenceClickListener);
        privacyPolicy.setOnPreferenceClickListener(preferenceClickListener);
        rank.setOnPreferenceClickListener(preferenceClickListener);

        // Both volume fields get a number keyboard when their edit dialog binds. The stored value
        // is still a string.
        final EditTextPreference.OnBindEditTextListener onBindEditTextListener = new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(@NonNull EditText editText) {
                editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            }
        };
        // These casts require the two volume items to be EditTextPreference types in the XML.
        final EditTextPreference microphoneVolume = (EditTextPreference) findPreference("pref_item_audio_microphone_volume");
        microphoneVolume.setOnBindEditTextListener(onBindEditTextListener);

        final EditTextPreference systemInternalVolume = (EditTextPreference) findPreference("pref_item_audio_system_internal_volume");
        systemInternalVolume.setOnBindEditTextListener(onBindEditTextListener);
    }

    /**
     * The follow-up work runs on a new thread and is not awaited. super.onDestroy and the theme
     * switch proceed right away.
     */
    @Override
    public void onDestroy() {
        // The context is captured before the thread starts, because the fragment may no longer
        // hold one when the thread uses it.
        final Context context = getContext();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (hasClipSaveFolderChanged()) {
                    RecordingStorage.reset();
                    // After the storage reset the recording list is reloaded from the new location
                    // before the old one is inspected.
                    RecordingList.loadAll(true);

                    final StorageTask active = RecordingStorage.getActive();

                    // Rebuilds the previous location from the onCreate snapshot and enables it
                    // only long enough to count its files.
                    final RecordingStorage newStorage = new RecordingStorage(savedStorageMode, savedFolder, savedFolder2Uri);
                    newStorage.setEnabled(true);
                    // The do-while(false) gives early exits for three cases: the old location has
                    // no folder, it is the same as the active one, or it holds no files. The count
                    // is counts[0] + counts[1], e.g. 3 + 2 = 5.
                    do {
                        if (newStorage.getDirectory() == null) {
                            break;
                        }
                        if (active.isSameLocation(newStorage)) {
                            break;
                        }
                        final int[] counts = newStorage.countFiles();
                        final int fileCount = counts[0] + counts[1];
                        if (fileCount <= 0) {
                            break;
                        }
                        // The previous location is saved under the old-setting keys before the
                        // move screen starts.
                        AppSettings.setClipSaveDriveOld(savedStorageMode);
                        AppSettings.setClipSaveFolderOld(savedFolder);
                        AppSettings.setClipSaveFolder2SafUriOld(savedFolder2Uri);

                        String message = context.getString(R.string.movefile_msg_changedfolder);
                        // The first %s becomes the quoted folder label and %d becomes the file
                        // count, so 5 files give "5" in the message.
                        message = message.replace("%s", "\"" + context.getString(R.string.pref_item_clip_save_folder) + "\"");
                        message = message.replace("%d", "" + fileCount);

                        final Intent intent = new Intent(context, ActivityMoveFile.class);
                        intent.putExtra("mdt", message);
                        // The previous location is passed in encoded form along with the message.
                        intent.putExtra("iff", newStorage.encode());
                        intent.putExtra("acf", false);
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    } while (false);
                    // Runs on every path out of the loop, including the early breaks, so the
                    // temporary storage is always disabled again.
                    newStorage.setEnabled(false);
                }

                // A change to either force flag reinitializes the native library once.
                final boolean forceMicrophone = AppSettings.isForceMicrophoneChanged();
                final boolean forceSystemInternal = AppSettings.isForceSystemInternalChanged();
                // Each force option is pushed to the native library, which is reinitialized when
                // either of them changed.
                if (forceMicrophone || forceSystemInternal) {
                    NativeLibLoader.reinitialize();
                }
            }
        };
        new Thread(runnable).start();
        super.onDestroy();

        // The theme is applied after super.onDestroy and only when it differs from the onCreate
        // snapshot.
        final int nowNightMode = AppSettings.getTheme();
        if (savedNightMode != nowNightMode) {
            AppCompatDelegate.setDefaultNightMode(nowNightMode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here keeps preference writes made while the screen is away from running
        // updatePreferenceStates on a paused fragment.
        AppContext.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        setMode(0);
        setActive(false);

        super.onResume();
        updatePreferenceStates();
        // The listener is registered after the recompute in onResume and removed in onPause. Changes made in
        // between are picked up by the next recompute in onResume.
        AppContext.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * True when the drive differs from the snapshot, or when the drive stayed the same but its
     * folder changed. The folder is compared for drive 0 and the tree URI for drive 2. For drives
     * 1 and 3 only the drive number counts.
     */
    public boolean hasClipSaveFolderChanged() {
        final int clipSaveDrive = AppSettings.getClipSaveDrive();
        final String folder = AppSettings.getClipSaveFolder(RecordingStorage.getScoped().path);
        final String folder2Uri = AppSettings.getClipSaveFolder2SafUri();

        // Example: snapshot drive 0 with folder A, now drive 0 with folder B gives true. Drive 2
        // with a null URI can only be true through the drive number.
        return (clipSaveDrive != savedStorageMode)
                || ((clipSaveDrive == 0) && (folder != null) && (folder.equals(savedFolder) == false))
                || ((clipSaveDrive == 2) && (folder2Uri != null) && (folder2Uri.equals(savedFolder2Uri) == false));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The platform can report a null key when preferences are cleared, so null or empty keys
        // are ignored without refreshing.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // Applying a recording type may rewrite the audio source and microphone usage. Their lists
        // are set to the stored values so they don't keep showing the old selection.
        if (key.equals("pref_item_recording_type")) {
            AppSettings.applyRecordingType();
            final ListPreference audioSrc = (ListPreference) audioSource;
            audioSrc.setValue(String.valueOf(AppSettings.getAudioSource()));
            final ListPreference mMUsage = (ListPreference) microphoneUsage;
            mMUsage.setValue(String.valueOf(AppSettings.getAudioMicrophoneUsage()));
        } else if (key.equals("pref_item_notification_icon")) {
            ActivityNotification.updateNotification(false);
        } else if (key.equals("pref_item_buttons_on_notification")) {
            ActivityNotification.updateNotification(false);
        }

        // Every handled key ends with a full recompute, since any setting may affect visibility
        // elsewhere.
        updatePreferenceStates();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The picked path is kept only if it resolves to an existing directory; otherwise it is
        // dropped quietly. The do-while(false) gives the two failed checks an early exit.
        if (requestCode == REQUEST_FOLDER_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String result = extras.getString("result");
                    if ((result != null) && (result.length() > 0)) {
                        StorageTask justMyFolder = new RecordingStorage(result);
                        do {
                            if (justMyFolder.getDirectory() == null) {
                                justMyFolder = null;
                                break;
                            }
                            if ((!justMyFolder.getDirectory().exists()) || (!justMyFolder.getDirectory().isDirectory())) {
                                justMyFolder = null;
                                break;
                            }
                        } while (false);

                        if (justMyFolder != null) {
                            BBEditTextPreference p = (BBEditTextPreference) clipSaveFolder;
                            // Setting the text persists the new folder. That fires
                            // onSharedPreferenceChanged, which refreshes the screen and may reset
                            // the storage.
                            p.setText(justMyFolder.path);
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_SAF_TREE) {
            if (resultCode == Activity.RESULT_OK) {
                // The tree URI's path is used as the display text. The tree must be a writable
                // directory before the speed test runs.
                final Uri uri = intent.getData();
                final CachedDocumentFile pickedDir = CachedDocumentFile.fromTreeUri(getContext(), uri);
                final String justMyFolder = pickedDir.getUri().getPath();
                if (pickedDir.isDirectory() && pickedDir.canWrite()) {
                    final BaseActivity activity = getHostActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.lockOrientation(1);
                    activity.showProgress();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Time a few file operations to judge whether the picked folder is fast enough
                            final StorageTask storageTask = new RecordingStorage(2, justMyFolder, uri.toString());
                            storageTask.setEnabled(true);
                            storageTask.refresh();

                            final String fileName = "bb" + System.currentTimeMillis() + ".wav";
                            final long startTime = System.currentTimeMillis();
                            storageTask.fileExists(fileName);
                            storageTask.createFile(fileName);
                            storageTask.fileExists(fileName);
                            storageTask.deleteFile(fileName);
                            final long endTime = System.currentTimeMillis();

                            storageTask.setEnabled(false);

                            final long diff = endTime - startTime;
                            // The tree path, its URI and the measured time go to the app log,
                            // whatever the outcome.
                            LogFile.write("saf=" + justMyFolder + " uri=" + uri.toString() + " diff=" + diff, true);

                            final Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    final BaseActivity activity = getHostActivity();
                                    if (activity == null) {
                                        return;
                                    }
                                    activity.hideProgress();
                                    activity.unlockOrientation(1);

                                    // Below 2000 ms the URI permission is made persistent and the
                                    // tree is stored. Otherwise the stored URI and the text are
                                    // cleared. For example, 1500 ms keeps the tree but warns it is
                                    // slow; 2500 ms rejects it with the unusable message.
                                    if (diff < 2000) {
                                        final ContentResolver resolver = getContext().getContentResolver();
                                        // Persisting the grant lets the app keep reading and
                                        // writing the tree after this session ends.
                                        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        AppSettings.setClipSaveFolder2SafUri(uri.toString());

                                        BBEditTextPreference p = (BBEditTextPreference) clipSaveFolder2Saf;
                                        p.setText(justMyFolder);
                                    } else {
                                        AppSettings.setClipSaveFolder2SafUri("");

                                        BBEditTextPreference p = (BBEditTextPreference) clipSaveFolder2Saf;
                                        p.setText("");
                                    }

                                    if (diff >= 1000) {
                                        String msg = getString(R.string.clip_save_drive_slow);
                                        if (diff >= 2000) {
                                            msg = getString(R.string.clip_save_drive_unusable);
                                        }
                                        new AlertDialogFragment().setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
                                    }
                                }
                            };

                            try {
                                // The result handling is posted to the app handler so the UI
                                // updates run off the test thread; a posting failure is ignored,
                                // and the progress indicator then stays up.
                                AppContext.getHandler().postDelayed(runnable, 10);
                            } catch (Exception e) {
                            }
                        }
                    };
                    new Thread(runnable).start();
                } else {
                    // A tree that is not a directory or not writable is rejected at once, and the
                    // message names it in quotes in place of %s.
                    String msg = getString(R.string.directorychooser_badfolder_error);
                    msg = msg.replace("%s", "\"" + justMyFolder + "\"");
                    new AlertDialogFragment().setMessage(msg).show(getActivity().getSupportFragmentManager(), "dlg");
                }
            }
        }
    }
}
