/*
 * Defines the state codes, lifecycle calls and timing and state queries shared by recording
 * sources.
 */
package com.zenrilin.av;

public interface RecordingSource {
    int STATE_STOPPED = 1;
    int STATE_STARTING = 2;
    int STATE_RECORDING = 3;
    int STATE_STOPPING = 4;
    int STATE_PAUSED = 5;

    long getStartTime();
    void flush();
    void pause();
    boolean start();
    void stop();
    void release();

    int getState();
    long getFlushTime();
    long getLatency();
}
