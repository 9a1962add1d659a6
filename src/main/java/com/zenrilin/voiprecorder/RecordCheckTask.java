/*
 * Calls RecordService.requestStop(4) when a recording is active or paused and the task wasn't
 * cancelled; onFinish does nothing, so it acts once.
 */
package com.zenrilin.voiprecorder;

public class RecordCheckTask extends RecordingTask {

    public RecordCheckTask(TaskManager tm) {
        super(tm);
    }

    @Override
    protected void onRun() {
        if (isCancelled())
            return;

        if (RecordService.isRecordingNow() ||
            RecordService.isPausedNow())

            RecordService.requestStop(4);
    }

    @Override
    protected void onFinish() {
    }
}
