/*
 * Holds a process-wide refresh signal: triggerRefresh posts an increasing counter to static
 * LiveData, and each new view model starts a RecordingList load.
 */
package com.zenrilin.voiprecorder.ui.home;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zenrilin.voiprecorder.RecordingList;

public class RefreshViewModel extends ViewModel {
    private static MutableLiveData<Integer> refreshTrigger = new MutableLiveData<>();
    private static int refreshCount = 0;

    public RefreshViewModel() {
        RecordingList.loadAll(false);
    }

    public static void triggerRefresh() {
        // postValue may be called from any thread; the counter makes consecutive values differ (0,
        // 1, 2).
        refreshTrigger.postValue(refreshCount++);
    }

    public MutableLiveData<Integer> getRefreshTrigger() {
        return refreshTrigger;
    }
}
