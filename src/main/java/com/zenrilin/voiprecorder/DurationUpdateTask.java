/*
 * Finalizes one finished recording: finds its output file in the active storage, deletes it if it
 * holds 1024 bytes or less, and otherwise builds a RecordInfo, renames the file to the name that
 * info builds and adds it to RecordingList. The duration comes from the file's metadata when
 * readable, else from the span between the start and end times. One event line records which steps
 * ran, plus the size, duration and source; onFinish does nothing, so the task runs once.
 */
package com.zenrilin.voiprecorder;

import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.zenrilin.av.RecordingSession;
import com.zenrilin.base.AppContext;
import com.zenrilin.base.BBBaseFunc;
import com.zenrilin.base.CachedDocumentFile;
import com.zenrilin.base.EventTags;

public class DurationUpdateTask extends RecordingTask {

    /**
     * Set at construction; recordId becomes the entry's time, and the start and end times only
     * feed the fallback duration.
     */
    private long recordId;
    private long startTime;
    private long endTime;
    private int source;
    private RecordingSession.RecordingConfig recordingFile;

    public DurationUpdateTask(TaskManager tm,
                              long recordId,
                              long startTime,
                              long endTime,
                              RecordingSession.RecordingConfig file,
                              int source) {
        super(tm);

        this.recordId = recordId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.recordingFile = file;
        this.source = source;
    }

    @Override
    protected void onRun() {

        // Digits 1 to 6 are appended as steps pass, so the log shows how far the task got; e.g.
        // "1235" means metadata failed but the entry was still added.
        StringBuilder sb = new StringBuilder(128);
        sb.append("----- ");

        long size = 0;
        int sequence = 0;

        sb.append("1");
        CachedDocumentFile df = RecordingStorage.getActive().findFile(recordingFile.outputPath);
        if (df != null) {
            sb.append("2");
            df.invalidate();
            size = df.getLength();

            if (size > 1024) {
                sb.append("3");
                // Fallback in whole seconds, e.g. times 125400 apart give 125; a negative span is
                // clamped to 0 below.
                sequence = (int)((endTime - startTime) / 1000);

                RecordInfo fd = new RecordInfo();
                // Audio-stream recordings get type 2 and format 2; file recordings get type 1 and
                // keep the configured file format.
                fd.type = recordingFile.useAudioStream ? 2 : 1;
                fd.time = recordId;
                fd.label = "";
                fd.format = recordingFile.useAudioStream ? 2 : recordingFile.fileFormat;
                fd.fileName = null;
                fd.size = size;
                fd.sequence = (sequence > 0 ? sequence : 0);
                fd.note = recordingFile.outputPath;

                // Read the duration from the file's metadata
                try {
                    ParcelFileDescriptor pfd = AppContext.getContext()
                            .getContentResolver()
                            .openFileDescriptor(df.getUri(), "r");
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    String durationStr;
                    // Closed and released also when the file can't be read.
                    try {
                        retriever.setDataSource(pfd.getFileDescriptor());
                        durationStr = retriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } finally {
                        pfd.close();
                        retriever.release();
                    }

                    // Metadata replaces the fallback only when it parses to a positive value, e.g.
                    // "61800" becomes 61; a missing key keeps the fallback, and a non-numeric
                    // value throws into the catch, which keeps it too.
                    if (durationStr != null) {
                        int duration = Integer.parseInt(durationStr);
                        if (duration > 0)
                            fd.sequence = (duration / 1000);
                    }
                    sb.append("4");
                } catch (Exception e) {
                    // keep fallback sequence value
                }

                // Copied back so the log line reports the final seconds value.
                sequence = fd.sequence;
                // The name is built from the fields set above, and the file takes that name before
                // the entry is published.
                fd.buildFileName();
                df.renameTo(fd.fileName);

                RecordingList.addRecording(fd);

                // Only source 4 sets the RecS30s setting.
                if (source == 4)
                    AppSettings.setRecS30s(true);

                sb.append("5");

            } else {
                // Small files are deleted and never listed; when no file is found at all, both
                // branches are skipped and the log shows size and sequence as 0.
                sb.append("6");
                df.delete();
            }
        }

        sb.append(" ");
        sb.append(size);

        sb.append(" ");
        sb.append(sequence);

        sb.append(" ");
        sb.append(source);
        sb.append(" -----");

        EventTags.logEvent(sb.toString());

        // Reached on every path, including when no file was found.
        BBBaseFunc.initNative();
    }

    @Override
    protected void onFinish() {
    }
}
