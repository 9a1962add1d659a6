/*
 * Chooses and caches the storage location for recordings and lists or counts the recording files
 * in it by RecordInfo's naming rules. Three lazily built singletons share the class lock:
 * getScoped gives the default app folder, getLegacy the folder used on Android 10 and below, which
 * a user-chosen path can replace, and getActive picks one of them or a drive from AppSettings.
 * reset drops all three, so the next getActive rebuilds from current settings. Listing walks a
 * document tree for type 2 and a plain directory path otherwise.
 */
package com.zenrilin.voiprecorder;

import android.os.Build;

import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.CachedDocumentFile;
import com.zenrilin.base.StorageTask;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class RecordingStorage extends StorageTask {
    /**
     * These caches are read and written only inside the synchronized static methods, and reset
     * clears them together.
     */
    private static RecordingStorage legacyStorage = null;
    private static RecordingStorage scopedStorage = null;

    private static RecordingStorage activeStorage = null;

    public RecordingStorage(String path) {
        super(path);
    }

    public RecordingStorage(int type, String path, String tree) {
        super(type, path, tree);
    }

    /**
     * Returns false for every source, destination and name.
     */
    public static boolean canMove(StorageTask stSource, StorageTask stDest, String name) {
        return false;
    }

    /**
     * Starts from the scoped storage on API 30 and up and from the legacy one below that, then
     * lets the saved drive replace it. Drive 3 selects the app's external files folder and drive 1
     * secondary storage, each only when a path exists and the type differs; drive 2 selects a
     * document tree from the saved Uri. The nested getScoped and getLegacy calls take the same
     * class lock again, which Java allows.
     */
    public synchronized static RecordingStorage getActive() {
        if(activeStorage == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                activeStorage = getScoped();
            }else {
                activeStorage = getLegacy();
            }
            int nDrive = AppSettings.getClipSaveDrive();
            if(nDrive == 3) {
                String sPath = BBBaseFunc.getExternalFilesPath();
                if((sPath != null) && (sPath.length() > 0) && (nDrive != activeStorage.type)) {
                    activeStorage = new RecordingStorage(3, null, null);
                }
            }else if(nDrive == 1) {
                String sPath = BBBaseFunc.getSecondaryStoragePath();
                if((sPath != null) && (sPath.length() > 0) && (nDrive != activeStorage.type)) {
                    activeStorage = new RecordingStorage(1, null, null);
                }
            }else if(nDrive == 2) {
                String sTree = AppSettings.getClipSaveFolder2SafUri();
                if((sTree != null) && (sTree.length() > 0)) {
                    activeStorage = new RecordingStorage(2, null, sTree);
                }
            }
            // A storage without a document tree is replaced by the per-version default.
            if(activeStorage.getDocumentTree() == null) {
                // Error occurred, try to recover
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    activeStorage = getScoped();
                }else {
                    activeStorage = getLegacy();
                }
            }
            // Only the instance kept as active is enabled; reset disables it again.
            activeStorage.setEnabled(true);
        }
        return activeStorage;
    }

    /**
     * Built only on API 29 and below; on later versions it stays null. It begins as the scoped
     * folder and, when drive 0 is saved, switches to type 0 storage on the folder AppSettings
     * returns for the default path if that folder differs from it.
     */
    public synchronized static RecordingStorage getLegacy() {
        if((legacyStorage == null) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)) {
            legacyStorage = getScoped();
            if(AppSettings.getClipSaveDrive() == 0) {
                String sPath = AppSettings.getClipSaveFolder(legacyStorage.path);
                if((sPath != null) && (sPath.length() > 0) && (!sPath.equals(legacyStorage.path))) {
                    legacyStorage = new RecordingStorage(0, sPath, null);
                }
            }
        }
        return legacyStorage;
    }

    /**
     * On API 30 and up this is type 3 storage with no path; earlier it is type 0 at the fixed rec
     * folder under the shared storage path.
     */
    public synchronized static RecordingStorage getScoped() {
        if(scopedStorage == null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                scopedStorage = new RecordingStorage(3, null, null);
            }else {
                String sPath = BBBaseFunc.getStoragePath() + File.separator + "com.zenrilin.voiprecorder/rec";
                scopedStorage = new RecordingStorage(0, sPath, null);
            }
        }
        return scopedStorage;
    }

    /**
     * Disables the active instance before dropping all references, so a later getActive rebuilds
     * everything from current settings.
     */
    public synchronized static void reset() {
        if(activeStorage != null) {
            activeStorage.setEnabled(false);
        }
        activeStorage = null;
        legacyStorage = null;
        scopedStorage = null;
    }

    /**
     * Returns {audio, video} counts of names that pass RecordInfo.isValidName and ignores other
     * files. Type 2 walks the document tree and any other type the directory at path; a missing
     * tree or directory gives {0, 0}.
     */
    public int[] countFiles() {
        final int[] counts = new int[] { 0, 0 };
        if(this.type == 2) {
            if(this.rootDocument != null) {
                CachedDocumentFile[] files = this.rootDocument.listFiles();
                if(files != null) {
                    for (CachedDocumentFile file: files) {
                        String name = file.getName();
                        if(RecordInfo.isValidName(name)) {
                            if(RecordInfo.isAudioFile(name)) {
                                counts[0]++;
                            }else {
                                counts[1]++;
                            }
                        }
                    }
                }
            }
        }else {
            if((this.path != null) && (this.path.length() > 0)) {
                File dir = new File(this.path);
                if(dir.isDirectory()) {
                    // The filter acts as a visitor: it counts inside accept and returns false, so
                    // list() keeps no names. counts is a final array so the anonymous class can
                    // update it.
                    dir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            if(RecordInfo.isValidName(filename)) {
                                if(RecordInfo.isAudioFile(filename)) {
                                    counts[0]++;
                                }else {
                                    counts[1]++;
                                }
                            }
                            return false;
                        }
                    });
                }
            }
        }
        return counts;
    }

    // Get file names
    // 0: all files
    // 1: audio files
    // 2: video files
    public ArrayList<String> listFiles(final int filter) {
        // Any filter value other than 1 or 2 behaves like 0. Names come back in the order the tree
        // or directory lists them, unsorted.
        final ArrayList<String> list = new ArrayList<String>();
        if(this.type == 2) {
            if(this.rootDocument != null) {
                CachedDocumentFile[] files = this.rootDocument.listFiles();
                if(files != null) {
                    for (CachedDocumentFile file: files) {
                        String name = file.getName();
                        boolean canAdd = false;
                        if(RecordInfo.isValidName(name)) {
                            if((filter == 1) || (filter == 2)) {
                                boolean isAudioFile = RecordInfo.isAudioFile(name);
                                if(((filter == 1) && (isAudioFile)) || ((filter == 2) && (!isAudioFile))) {
                                    canAdd = true;
                                }
                            }else {
                                canAdd = true;
                            }
                        }
                        if(canAdd) {
                            list.add(name);
                        }
                    }
                }
            }
        }else {
            if((this.path != null) && (this.path.length() > 0)) {
                File dir = new File(this.path);
                if(dir.isDirectory()) {
                    // As in countFiles, accept collects names into list and rejects them all, so
                    // the array from list() is not used.
                    dir.list(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            boolean canAdd = false;
                            if(RecordInfo.isValidName(name)) {
                                if((filter == 1) || (filter == 2)) {
                                    boolean isAudioFile = RecordInfo.isAudioFile(name);
                                    if(((filter == 1) && (isAudioFile)) || ((filter == 2) && (!isAudioFile))) {
                                        canAdd = true;
                                    }
                                }else {
                                    canAdd = true;
                                }
                            }
                            if(canAdd) {
                                list.add(name);
                            }
                            return false;
                        }
                    });
                }
            }
        }
        return list;
    }
}
