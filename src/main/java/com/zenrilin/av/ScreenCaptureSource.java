/*
 * Mirrors the screen into an encoder's input surface through MediaProjection. start() captures at
 * once when a consent intent is stored; otherwise it asks for consent and continues on the
 * handler's thread. startCapture gets the projection, registers a stop callback and creates an
 * auto-mirroring virtual display, then reports onStarted or an error code to the listener. The
 * state moves from STOPPED through STARTING to RECORDING, and stop or release tears down both the
 * display and the projection.
 */
package com.zenrilin.av;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.zenrilin.base.AppContext;
import com.zenrilin.base.EventTags;

/**
 * Mirrors the screen into the video encoder's input surface through MediaProjection, with the
 * consent that ActivityScreenCapturePermission keeps (asked for when there is none).
 */
public class ScreenCaptureSource implements EncoderControl {
    private final ResolutionWithRate config;
    private final Surface surface;
    private final ControlListener listener;
    private final Handler handler;
    private volatile int state = STATE_STOPPED;
    private volatile long startTime;
    private MediaProjection projection;
    private VirtualDisplay display;

    /** config.bitrate carries the screen density. */
    public ScreenCaptureSource(ResolutionWithRate config, Surface surface, ControlListener listener) {
        this.config = config;
        this.surface = surface;
        this.listener = listener;
        // Uses the constructing thread's looper, or the main looper when that thread has none, so
        // the consent answer, the projection callback and display events all run on one thread.
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public boolean start() {
        EventTags.logEventWildcard("VSS_START");
        if (state == STATE_STOPPED) {
            state = STATE_STARTING;
            if (ActivityScreenCapturePermission.getResultIntent() != null) {
                startCapture();
            } else {
                ActivityScreenCapturePermission.requestPermission(AppContext.getContext(),
                        new ActivityScreenCapturePermission.ResultCallback() {
                            @Override
                            public void onResult(final boolean granted) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A stop while the consent dialog is open moves the state
                                        // away from STARTING, so a late answer is ignored instead
                                        // of starting capture.
                                        if (state != STATE_STARTING) {
                                            return;
                                        }
                                        if (granted) {
                                            startCapture();
                                        } else {
                                            // Error codes: 2 means consent was refused, 3 means
                                            // there is no projection or no surface, and 4 means
                                            // the virtual display was not created.
                                            fail(2);
                                        }
                                    }
                                });
                            }
                        });
            }
        }
        EventTags.logEventMarked("VSS_START");
        // This is also true while consent is still pending, so the caller must wait for onStarted
        // or onError before treating capture as live.
        return state == STATE_STARTING || state == STATE_RECORDING;
    }

    private void startCapture() {
        Intent data = ActivityScreenCapturePermission.getResultIntent();
        Context context = AppContext.getContext();
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        try {
            // The stored consent intent is replayed as an OK result; an exception here is handled
            // the same as a null projection.
            projection = manager.getMediaProjection(Activity.RESULT_OK, data);
        } catch (Exception e) {
            projection = null;
        }
        if (projection == null || surface == null) {
            fail(3);
            return;
        }
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // Only a projection ended from outside while recording reports onStopped; stop()
                // moves the state off RECORDING before it stops the projection itself.
                if (state == STATE_RECORDING) {
                    releaseCapture();
                    listener.onStopped();
                }
            }
        }, handler);
        EventTags.logEventWildcard("VSS_CVD");
        try {
            // Width and height come from the config, with its bitrate field used as the density.
            display = projection.createVirtualDisplay("BBRec", config.width, config.height, config.bitrate,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, handler);
        } catch (Exception e) {
            display = null;
        }
        EventTags.logEventMarked("VSS_CVD");
        if (display == null) {
            fail(4);
            return;
        }
        startTime = MediaUtils.getElapsedMicros();
        state = STATE_RECORDING;
        listener.onStarted();
    }

    /**
     * Tears down any partial capture before reporting, so the source is back in STOPPED and can be
     * started again.
     */
    private void fail(int code) {
        releaseCapture();
        state = STATE_STOPPED;
        listener.onError(code);
    }

    private void releaseCapture() {
        if (display != null) {
            display.release();
            display = null;
        }
        // The field is cleared before stop() is called, so a second releaseCapture finds nothing
        // left to stop.
        MediaProjection p = projection;
        projection = null;
        if (p != null) {
            p.stop();
        }
    }

    @Override
    public void stop() {
        EventTags.logEventWildcard("VSS_STOP");
        // Runs in any state; during a pending consent request this moves the state off STARTING,
        // so the answer is dropped.
        state = STATE_STOPPING;
        releaseCapture();
        state = STATE_STOPPED;
        EventTags.logEventMarked("VSS_STOP");
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public void flush() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public long getFlushTime() {
        return 0;
    }

    @Override
    public long getLatency() {
        return 0;
    }
}
