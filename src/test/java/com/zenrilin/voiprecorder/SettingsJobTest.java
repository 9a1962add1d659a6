package com.zenrilin.voiprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/** The settings screens, the rating screen and the support logs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    static PreferenceFragmentCompat screen(ActivityMain main) {
        return (PreferenceFragmentCompat) main.getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        return (AlertDialog) dialog(activity.getSupportFragmentManager(), tag);
    }

    static Dialog dialog(FragmentManager fragments, String tag) {
        ShadowLooper.idleMainLooper();
        DialogFragment dlg = (DialogFragment) fragments.findFragmentByTag(tag);
        assertNotNull(tag, dlg);
        return dlg.getDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void sendingTheSupportLogsOpensAnEmailWithTheirZip() throws Exception {
        // The phone's part: an email app.
        Intent email = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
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
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(zip.toString(), zip.toString().endsWith("voiprecorder_logs.zip"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void choosingALanguageRemakesTheScreensInIt() {
        ActivityMain main = ScreensTest.openMain(ActivityMain.DEST_SPECIAL_SETTINGS);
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
        assertEquals(Locale.GERMANY, AppContext.getCurrentLocale());
    }

    @Test
    public void ratingAsksForAStarThenThanks() {
        ActivityRank rank = Robolectric.buildActivity(ActivityRank.class).setup().get();
        rank.findViewById(R.id.buttonRight).performClick();
        assertEquals(rank.getString(R.string.rank_tap), message(dialog(rank, "dlg")));
        dialog(rank, "dlg").dismiss();

        rank.findViewById(R.id.imageStar4).performClick();
        rank.findViewById(R.id.buttonRight).performClick();
        AlertDialog thanks = dialog(rank, "dlg");
        assertEquals(rank.getString(R.string.rank_thanks), message(thanks));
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
        assertEquals(5, AppSettings.getRankStarCount());
        Intent store = shadowOf(rank).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertTrue(rank.isFinishing());
    }
}
