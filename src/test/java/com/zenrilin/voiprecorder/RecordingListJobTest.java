/*
 * Takes one recording through the home list's row actions. The test writes a 4096-byte file under
 * a recording-style name into the active storage folder, loads the list and opens the main screen
 * at home. From there it opens the file, renames it, shares it and deletes it, using the row's
 * click and its popup menu. showList lays the RecyclerView out so its rows exist, and popupItem
 * finds the popup's ListView among the window manager's views and clicks an item by its title. The
 * steps share one file whose name changes at the rename, so they must run in order: share and
 * delete look for the renamed file.
 */
package com.zenrilin.voiprecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;

/** The recordings list: open, rename, share and delete a recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordingListJobTest {

    /**
     * After the rename, the test expects the name to end in "_meeting.wav".
     */
    private static final String NAME = "2026-12-17_04.19.21_00002_A.wav";

    /**
     * Set by the test and read by the helpers.
     */
    private ActivityMain main;

    private RecyclerView showList() throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_home);
        // Each try sleeps, idles the main looper and measures and lays out the list at 1080×1920
        // until a row is attached; it gives up after 100 tries of 20 ms.
        for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
        }
        return list;
    }

    /** Taps the row's "more" icon, then the popup item with this title. */
    private void popupItem(int titleId) throws Exception {
        // The list holds one recording, so the first row is the one to act on.
        showList().getChildAt(0).findViewById(R.id.imageOperations).performClick();
        ShadowLooper.idleMainLooper();
        WindowManager wm = main.getWindowManager();
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            ListView items = findList(root);
            if (items == null) {
                continue;
            }
            // Laying the popup's list out at 600×600 creates the item views that performItemClick
            // is handed.
            items.measure(0, 0);
            items.layout(0, 0, 600, 600);
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                // Items are matched by the text they show against the string resource, so their
                // order does not matter.
                if (items.getAdapter().getItem(i).toString().equals(main.getString(titleId))) {
                    items.performItemClick(items.getChildAt(i), i, i);
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        // No popup in any window held an item with this title.
        throw new AssertionError("no popup item " + main.getString(titleId));
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void openRenameShareAndDeleteARecording() throws Exception {
        LauncherTest.grantAll();
        RecordingStorage.reset();
        File folder = new File(RecordingStorage.getActive().path);
        folder.mkdirs();
        Files.write(new File(folder, NAME).toPath(), new byte[4096]);
        RecordingList.loadAll(true);
        main = ScreensTest.openMain(ActivityMain.DEST_HOME);
        RecyclerView list = showList();
        assertEquals(1, list.getChildCount());

        // A name the file system refuses: the app says so and the row keeps its file.
        popupItem(R.string.menu_rename);
        AlertDialog refused = SettingsJobTest.dialog(main, "dlg");
        ((EditText) refused.findViewById(R.id.editInput)).setText(new String(new char[300]).replace('\0', 'x'));
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The error shows in a dialog under the same "dlg" tag.
        assertEquals(main.getString(R.string.msg_can_not_rename_file), SettingsJobTest.message(SettingsJobTest.dialog(main, "dlg")));
        SettingsJobTest.dialog(main, "dlg").dismiss();
        assertEquals(NAME, RecordingList.getRecordings().get(0).fileName);

        // Open: the player gets the file through the app's provider.
        list.getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/wav", view.getType());
        assertEquals("com.zenrilin.voiprecorder.fileprovider", view.getData().getAuthority());

        // Rename: the label goes into the file's name.
        popupItem(R.string.menu_rename);
        AlertDialog rename = SettingsJobTest.dialog(main, "dlg");
        EditText input = rename.findViewById(R.id.editInput);
        input.setText("meeting");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the rename's result reach the list before it is read.
        ShadowLooper.idleMainLooper();
        String renamed = RecordingList.getRecordings().get(0).fileName;
        assertTrue(renamed, renamed.endsWith("_meeting.wav"));
        assertTrue(new File(folder, renamed).exists());
        // The old name is gone, so the file was moved rather than copied.
        assertFalse(new File(folder, NAME).exists());

        // Share: a chooser with the file as its stream.
        popupItem(R.string.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        // The stream ends in the new name, so the share uses the file as it is now.
        assertTrue(stream.toString(), stream.toString().endsWith(renamed));

        // Delete: after the confirmation the file and its row are gone.
        popupItem(R.string.menu_delete);
        AlertDialog confirm = SettingsJobTest.dialog(main, "dlg");
        assertEquals(main.getString(R.string.msg_delete_confirm_one), SettingsJobTest.message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Both the file and the list entry are removed by the confirmed delete.
        assertFalse(new File(folder, renamed).exists());
        assertEquals(0, RecordingList.getRecordings().size());
    }
}
