package com.zenrilin.voiprecorder;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/** The main screen's record button: its icon tells what a press does now. */
public class FloatingActionButtonRecord extends FloatingActionButton {

    public FloatingActionButtonRecord(Context context) {
        super(context);
    }

    public FloatingActionButtonRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButtonRecord(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A press stops a running recording, resumes a paused one and otherwise starts one. */
    public void updateRecordState() {
        if (RecordService.isRecordingNow()) {
            setImageResource(R.drawable.ic_notification_button_stop);
            setContentDescription(getContext().getString(R.string.state_recording));
        } else if (RecordService.isPausedNow()) {
            setImageResource(R.drawable.ic_notification_button_resume);
            setContentDescription(getContext().getString(R.string.state_paused));
        } else {
            setImageResource(R.drawable.ic_notification_button_start);
            setContentDescription(getContext().getString(R.string.state_standby));
        }
    }
}
