package com.zenrilin.voiprecorder;

import android.net.Uri;

import com.zenrilin.base.AppContext;
import com.zenrilin.base.CachedDocumentFile;

import java.io.File;

/** The app's file provider: content Uris other apps can open for recordings and the log zip. */
public class FileProvider extends androidx.core.content.FileProvider {
    public static final String AUTHORITY = "com.zenrilin.voiprecorder.fileprovider";

    /** A recording's MIME type, from its extension. */
    public static String getMimeType(String fileName) {
        String name = fileName.toLowerCase(java.util.Locale.ROOT);
        boolean audio = RecordInfo.isAudioFile(fileName);
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".amr")) {
            return "audio/amr";
        } else if (name.endsWith(".3gp")) {
            return audio ? "audio/3gpp" : "video/3gpp";
        } else if (name.endsWith(".aac")) {
            return "audio/aac";
        } else if (name.endsWith(".mp4") || name.endsWith(".m4a")) {
            return audio ? "audio/mp4" : "video/mp4";
        }
        return "application/octet-stream";
    }

    /** A content Uri for a recording of the active folder, null when it is not there. */
    public static Uri getRecordingUri(String fileName) {
        RecordingStorage storage = RecordingStorage.getActive();
        CachedDocumentFile file = storage.findFile(fileName);
        if (file == null) {
            return null;
        }
        if (storage.type == 2) {
            return file.getUri();
        }
        return getUriForPath(new File(storage.path, fileName).getAbsolutePath());
    }

    public static Uri getUriForPath(String path) {
        return getUriForFile(AppContext.getContext(), AUTHORITY, new File(path));
    }
}
