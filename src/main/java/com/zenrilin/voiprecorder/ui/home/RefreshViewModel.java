package com.zenrilin.voiprecorder.ui.home;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.t;

import com.zenrilin.voiprecorder.RecordingList;

public class RefreshViewModel extends ViewModel {
    /**
     * Static, so all instances and callers share one trigger and one counter.
     */
    private static t<Integer> refreshTrigger = new t<>();
    private static int refreshCount = 0;

    public RefreshViewModel() {
        RecordingList.loadAll(false);
    }

    public static void triggerRefresh() {
        // Post-increment, so the first posted value is 0.
        refreshTrigger.m(refreshCount++);
    }

    public t<Integer> getRefreshTrigger() {
        return refreshTrigger;
    }
}
