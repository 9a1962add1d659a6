/*
 * Keeps a static sorted list of RecordInfo entries for the active storage and triggers a
 * RefreshViewModel refresh after each change. loadAll rebuilds the list on a new thread by parsing
 * each stored file name, while addRecording and removeRecording edit it in place; all three lock
 * on the RecordingList class. The loading and loaded flags let callers skip a reload that is
 * already running or done.
 */
package com.zenrilin.voiprecorder;

import android.media.MediaMetadataRetriever;

import com.zenrilin.voiprecorder.ui.home.RefreshViewModel;

import java.util.ArrayList;
import java.util.Collections;

public class RecordingList {

    private static ArrayList<RecordInfo> recordings = new ArrayList<>();

    private static volatile boolean loading = false;
    private static volatile boolean loaded  = false;

    static void notifyUpdated() {
        notifyListeners();
    }

    public synchronized static void clearAll() {
        recordings.clear();
        notifyListeners();
    }

    public static void loadAll(boolean forceUpdate) {

        // A load already running wins; the call returns at once even with forceUpdate set.
        if (loading)
            return;

        if (forceUpdate || loaded == false) {

            loading = true;
            // Listeners are notified before the thread starts, so isLoading already reads true
            // during that refresh.
            notifyListeners();

            Runnable r = new Runnable() {
                @Override
                public void run() {

                    synchronized (RecordingList.class) {

                        // Cleared and refilled under the class lock, so addRecording and
                        // removeRecording block until the rebuild ends.
                        recordings.clear();
                        ArrayList<String> fileList = RecordingStorage.getActive().listFiles(-1);
                        // One retriever serves every parseFileName call and is released after the
                        // loop; files that fail to parse are left out.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        for (String filePath : fileList) {
                            RecordInfo fileInfo = new RecordInfo();
                            if (fileInfo.parseFileName(filePath, true, true, retriever, true)) {
                                recordings.add(fileInfo);
                            }
                        }

                        try {
                            retriever.release();
                        } catch (Exception e) {
                        }

                        // Uses RecordInfo's natural order, the same compareTo that addRecording
                        // and removeRecording use to match entries.
                        Collections.sort(recordings);

                        loaded = true;
                        loading = false;
                        notifyUpdated();
                    }
                }
            };

            Thread th = new Thread(r);
            th.start();
        }
    }

    public synchronized static void removeRecording(RecordInfo info) {

        // Removes the first entry that compares equal, which need not be the same object; nothing
        // is notified when no entry matches.
        for (int i = 0; i < recordings.size(); ++i) {
            RecordInfo existing = recordings.get(i);
            int result = existing.compareTo(info);
            if (result == 0) {
                recordings.remove(i);
                notifyListeners();
                break;
            }
        }
    }

    /**
     * Returns the live list rather than a copy.
     */
    public static ArrayList<RecordInfo> getRecordings() {
        return recordings;
    }

    public static boolean isLoading() {
        return loading;
    }

    /**
     * Inserts before the first entry that compares greater, keeping the list sorted; an equal
     * entry is replaced, and with none greater the entry is appended. E.g. with keys 1, 3, 5,
     * adding 4 passes 1 and 3 and lands at index 2.
     */
    public synchronized static void addRecording(RecordInfo info) {
        boolean done = false;
        for (int i = 0; i < recordings.size(); ++i) {
            RecordInfo existing = recordings.get(i);
            int result = existing.compareTo(info);
            if (result == 0) {
                // Already in the list, just overwrite with the updated info
                recordings.set(i, info);
                done = true;
                break;
            }

            if (result <= 0)
                continue;

            recordings.add(i, info);
            done = true;
            break;
        }

        if (done == false)
            recordings.add(info);

        notifyListeners();
    }

    private static void notifyListeners() {
        RefreshViewModel.triggerRefresh();
    }
}
