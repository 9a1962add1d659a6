/*
 * Tests the settings screens, the rating screen, moving recordings and sending the support logs
 * through a few shared helpers. screen finds the preference fragment shown inside the navigation
 * host, and dialog idles the main looper, then looks up a DialogFragment by tag and returns its
 * dialog. message reads an alert's text, and choose picks an entry of a list setting as a user
 * does. The tests cover the file format list and which audio settings it shows, and the
 * force-microphone switch that reaches the native library. They also cover the log email, the
 * language list, the star rating and moving files from a folder picked in the picker.
 * RecordingListJobTest and ScreensTest reuse dialog and message.
 */
package com.zenrilin.voiprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import com.zenrilin.base.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/** The settings screens, the rating screen and the support logs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * The host's child fragment manager marks the shown destination as its primary navigation
     * fragment; the cast fails if that screen is not a preference screen.
     */
    static PreferenceFragmentCompat screen(ActivityMain main) {
        return (PreferenceFragmentCompat) main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        return (AlertDialog) dialog(activity.getSupportFragmentManager(), tag);
    }

    static Dialog dialog(FragmentManager fragments, String tag) {
        // Idling first runs pending fragment transactions, so a dialog asked for just before is
        // found; the assertion names the missing tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dlg = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull(tag, dlg);
        return dlg.getDialog();
    }

    static String message(AlertDialog dialog) {
        // android.R.id.message is the text view of the platform alert layout.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks an entry of a list setting in its dialog, as the user does. */
    static void choose(PreferenceFragmentCompat screen, String key, int index) {
        screen.findPreference(key).performClick();
        // The preference library puts its list dialogs under this fixed tag in the screen's parent
        // fragment manager.
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog)
                dialog(screen.getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        // A null view is passed; the entry is chosen by its position alone.
        list.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fileFormatDecidesTheRecordingsTypeAndWhichAudioSettingsShow() {
        ActivityMain main = ScreensTest.openMain(ActivityMain.DEST_SETTINGS);
        PreferenceFragmentCompat screen = screen(main);
        choose(screen, AppSettings.PREF_AUDIO_FILE_FORMAT, 2); // AMR
        // Entry 2 stores format 3, the code the recording tests use for AMR; AMR hides both the
        // sampling rate and bitrate.
        assertEquals(3, AppSettings.getAudioFileFormat());
        assertFalse(screen.findPreference(AppSettings.PREF_AUDIO_SAMPLING_RATE).isVisible());
        assertFalse(screen.findPreference(AppSettings.PREF_AUDIO_BITRATE).isVisible());

        choose(screen, AppSettings.PREF_AUDIO_FILE_FORMAT, 1); // AAC
        // Entry 1 stores format 2, and both audio settings show again.
        assertEquals(2, AppSettings.getAudioFileFormat());
        assertTrue(screen.findPreference(AppSettings.PREF_AUDIO_SAMPLING_RATE).isVisible());
        assertTrue(screen.findPreference(AppSettings.PREF_AUDIO_BITRATE).isVisible());

        choose(screen, AppSettings.PREF_AUDIO_FILE_FORMAT, 0); // WAV
        assertTrue(screen.findPreference(AppSettings.PREF_AUDIO_STEREO).isVisible());
        assertFalse(screen.findPreference(AppSettings.PREF_AUDIO_BITRATE).isVisible());
    }

    @Test
    public void forceMicrophoneSwitchedOffStaysOff() throws Exception {
        ActivityMain main = ScreensTest.openMain(ActivityMain.DEST_SETTINGS);
        androidx.preference.SwitchPreference force = screen(main).findPreference(AppSettings.PREF_AUDIO_RECORD_FORCE_MICROPHONE);
        // The switch starts checked, the way a new phone has it.
        assertTrue(force.isChecked());
        force.performClick();
        ScreensTest.openFromDrawer(main, R.id.nav_home);
        // As it closes, the settings screen hands the choice on to the native library.
        RecordingJobTest.waitFor(() -> !BBJni.getForceMicrophone());

        ScreensTest.openFromDrawer(main, R.id.nav_settings);
        force = screen(main).findPreference(AppSettings.PREF_AUDIO_RECORD_FORCE_MICROPHONE);
        assertFalse(force.isChecked());
        // Turning it back on restores that default.
        force.performClick(); // as a new phone has it, for the other tests
        ScreensTest.openFromDrawer(main, R.id.nav_home);
        RecordingJobTest.waitFor(BBJni::getForceMicrophone);
    }

    @Test
    public void sendingTheSupportLogsOpensAnEmailWithTheirZip() throws Exception {
        // The phone's part: an email app.
        Intent email = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
        // Registers an activity for rfc822 send intents, so the package manager resolves the email
        // intent to it.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "mail.example";
        app.activityInfo.name = "mail.example.Compose";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(email, app);

        ActivityMain main = ScreensTest.openMain(ActivityMain.DEST_SETTINGS);
        screen(main).findPreference("pref_item_send_log_files").performClick();
        AlertDialog confirm = dialog(main, "dlg");
        assertEquals(main.getString(R.string.msg_send_log_files), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent chooser = null;
        // The chooser appears later, so the test polls up to 100 times, moving both clocks 50 ms
        // each time.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream points at the zip of the logs by its file name.
        assertTrue(zip.toString(), zip.toString().endsWith("voiprecorder_logs.zip"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void choosingALanguageRemakesTheScreensInIt() {
        ActivityMain main = ScreensTest.openMain(ActivityMain.DEST_SPECIAL_SETTINGS);
        // The qualifier starts the test in German as spoken in Germany.
        assertEquals(Locale.GERMANY, main.getResources().getConfiguration().getLocales().get(0));
        PreferenceFragmentCompat screen = screen(main);
        screen.findPreference(AppSettings.PREF_LANGUAGE).performClick();
        androidx.appcompat.app.AlertDialog list = (androidx.appcompat.app.AlertDialog)
                dialog(screen.getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        // The first commit's table offers English alone.
        assertEquals(1, list.getListView().getAdapter().getCount());
        list.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals("en", AppSettings.getLanguage(main));
        // A screen made now takes English in place of the device's German.
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertEquals("en", AppContext.getLocale().getLanguage());
        // getLocale follows the chosen language while getCurrentLocale still reports the device's
        // own.
        assertEquals(Locale.GERMANY, AppContext.getCurrentLocale());
    }

    @Test
    public void ratingAsksForAStarThenThanks() {
        ActivityRank rank = Robolectric.buildActivity(ActivityRank.class).setup().get();
        // Pressing on before choosing a star brings up a dialog asking for a tap.
        rank.findViewById(R.id.buttonRight).performClick();
        assertEquals(rank.getString(R.string.rank_tap), message(dialog(rank, "dlg")));
        dialog(rank, "dlg").dismiss();

        rank.findViewById(R.id.imageStar4).performClick();
        rank.findViewById(R.id.buttonRight).performClick();
        AlertDialog thanks = dialog(rank, "dlg");
        assertEquals(rank.getString(R.string.rank_thanks), message(thanks));
        // Four stars are stored, and the thanks dialog ends the screen without opening the store.
        assertEquals(4, AppSettings.getRankStarCount());
        thanks.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rank.isFinishing());
    }

    @Test
    public void fiveStarsOpenTheStorePageAfterConfirming() {
        ActivityRank rank = Robolectric.buildActivity(ActivityRank.class).setup().get();
        rank.findViewById(R.id.imageStar5).performClick();
        rank.findViewById(R.id.buttonRight).performClick();
        AlertDialog wow = dialog(rank, "dlg");
        assertEquals(rank.getString(R.string.rank_wow), message(wow));
        wow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Five stars are stored, then after the confirmation the store page opens and the screen
        // finishes.
        assertEquals(5, AppSettings.getRankStarCount());
        Intent store = shadowOf(rank).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PathConstants.MARKET_URL, store.getData().toString());
        assertTrue(rank.isFinishing());
    }

    @Test
    public void recordingsMoveFromAFolderPickedInThePicker() throws Exception {
        LauncherTest.grantAll();
        RecordingStorage.reset();
        // A folder named "old" under the app's files directory holds one recording to move.
        File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old");
        old.mkdirs();
        Files.write(new File(old, "2026-12-17_04.19.21_00002_A.wav").toPath(), new byte[4096]);

        ActivityMoveFile move = Robolectric.buildActivity(ActivityMoveFile.class,
                new Intent().putExtra("mdt", "Move?")).setup().get();
        move.findViewById(R.id.textFrom).performClick();
        // The request intent is kept so the picker's answer can be matched to it later.
        Intent pick = shadowOf(move).getNextStartedActivityForResult().intent;
        assertEquals(ActivityFolderPicker.class.getName(), pick.getComponent().getClassName());

        // In the picker: up to the files folder, into "old", then OK.
        ActivityFolderPicker picker = Robolectric.buildActivity(ActivityFolderPicker.class,
                pick.putExtra("sta", RuntimeEnvironment.getApplication().getFilesDir().getPath())).setup().get();
        ListView rows = picker.findViewById(R.id.listView);
        RecordingJobTest.waitFor(() -> rows.getAdapter().getCount() > 1);
        int at = -1;
        // Looks for the row named "old"; if several match, the last one is kept.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("old".equals(rows.getAdapter().getItem(i))) {
                at = i;
            }
        }
        rows.performItemClick(null, at, at);
        TextView selected = picker.findViewById(R.id.textSelectedFolder);
        RecordingJobTest.waitFor(() -> selected.getText().toString().endsWith("old"));
        picker.findViewById(R.id.buttonRight).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.isFinishing());
        // The two activities are built apart, so the picker's result code and intent are handed to
        // the move screen by hand, matched to the original request.
        shadowOf(move).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(old.getPath(), ((TextView) move.findViewById(R.id.textFrom)).getText().toString());

        move.findViewById(R.id.buttonRight).performClick();
        RecordingJobTest.waitFor(() -> move.getSupportFragmentManager().findFragmentByTag("dlg") != null);
        // The message has a %d placeholder, filled here with 1 for the one file moved.
        assertEquals(move.getString(R.string.movefile_msg_moved_filecount).replace("%d", "1"), message(dialog(move, "dlg")));
        // The source folder is empty and the file sits in the active folder, so it was moved
        // rather than copied.
        assertEquals(0, old.list().length);
        assertTrue(new File(RecordingStorage.getActive().path, "2026-12-17_04.19.21_00002_A.wav").exists());
    }
}
