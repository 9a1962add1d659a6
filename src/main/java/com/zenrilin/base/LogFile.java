/*
 * Appends time-stamped entries to one log file whose path is set through setFile, either on the
 * caller's thread or on a new background thread. Each entry carries the formatted current time,
 * the Android release and a version string looked up with the stored build-number resource id. The
 * file is opened, appended to and closed again for each entry, and deleted first when it exceeds
 * MAX_FILE_SIZE. Messages can also be gathered in a capped in-memory buffer and written as one
 * entry by flushBuffer.
 */
package com.zenrilin.base;

import android.os.Build;

import java.io.File;
import java.io.RandomAccessFile;

public class LogFile {

    // the file is erased once it's over 512k
    private static final int MAX_FILE_SIZE = 512 * 1024;
    /**
     * appendBuffer checks only the length before appending, so one message can take the buffer
     * past 64 KB; once it is at or above the cap, further messages are dropped until flushBuffer
     * empties it.
     */
    private static final int MAX_BUFFER_SIZE = 64 * 1024;
    private static final int INITIAL_BUFFER_SIZE = 2048;

    private static String path;
    private static int buildNumberRes;
    private static StringBuilder buffer;
    private static RandomAccessFile output;

    private static Object bufferLock = new Object();

    private static void closeFile() {
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
            }
            output = null;
        }
    }

    /**
     * Closes the handle before deleting; does nothing while no path has been set.
     */
    public static synchronized void deleteFile() {
        if (path != null) {
            closeFile();
            File f = new File(path);
            if (f.exists())
                f.delete();
        }
    }

    public static synchronized void setFile(String filePath, int buildNumberResId) {
        path = filePath;
        buildNumberRes = buildNumberResId;
    }

    /**
     * Opens only when a path is set and no handle is open; a failed open leaves output null, and
     * writeEntry then skips the entry.
     */
    private static void openFile() {
        if (path != null) {
            if (output == null) {
                // "rw":  supported modes are "r", "rw", "rws" or "rwd"
                File f = new File(path);
                // Example: a 600 KB file is 614400 bytes, over 524288, so it is deleted and a new
                // one begins; size is checked only here, at open time.
                if (f.exists() && (f.length() > MAX_FILE_SIZE)) {
                    f.delete();
                    f = new File(path);
                }
                try {
                    output = new RandomAccessFile(f, "rw");
                    // Seeks to the end, so new entries are appended instead of overwriting earlier
                    // ones.
                    output.seek(f.length());
                } catch (Exception e) {
                }
            }
        }
    }

    //// *********************
    //// The following <synchronized> scopes guard different things
    //// * synchronized methods: the <output> file
    //// * bufferLock: the <buffer> string
    //// *********************

    public static void writeAsync(final String msg, final boolean addCRLF) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                BBBaseFunc.setIdlePriority();
                write(msg, addCRLF);
            }
        };

        // Each call gets its own thread; concurrent writes are serialized by the class lock that
        // write takes.
        Thread t = new Thread(r);
        t.start();
    }

    public static void appendBuffer(String msg, boolean addCRLF) {
        synchronized (bufferLock) {
            if (buffer == null)
                buffer = new StringBuilder(INITIAL_BUFFER_SIZE);
            if (buffer.length() < MAX_BUFFER_SIZE) {
                if (msg != null && msg.length() > 0)
                    buffer.append(msg);
                if (addCRLF)
                    buffer.append("\n");
            }
        }
    }

    /**
     * Holds the class lock and then bufferLock; the text is written on a new thread after this
     * returns. Setting buffer to null lets the next appendBuffer start a fresh one.
     */
    public static synchronized void flushBuffer() {
        synchronized (bufferLock) {
            if (buffer != null && buffer.length() > 0) {
                writeAsync(buffer.toString(), false);
                buffer = null;
            }
        }
    }

    /**
     * Holding the class lock across open, write and close keeps two writers from sharing or
     * closing each other's handle.
     */
    public static synchronized void write(String msg, boolean addCRLF) {
        openFile();
        writeEntry(msg, addCRLF);
        closeFile();
    }

    private static void writeEntry(String msg, boolean addCRLF) {

        if (output == null)
            return;

        String entry = BBBaseFunc.formatDate(System.currentTimeMillis(), true);
        entry += " " + Build.VERSION.RELEASE;
        entry += "/" + BBBaseFunc.getVersionWithBuild(buildNumberRes);
        entry += "  " + (msg == null ? "" : msg);
        if (addCRLF)
            entry += "\n";
        try {
            // String.getBytes uses the platform default charset.
            output.write(entry.getBytes());
        } catch (Exception e) {
        }
    }
}
