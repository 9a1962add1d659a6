package com.zenrilin.voiprecorder;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;

/**
 * A service whose work runs in order on its own worker thread. A start intent becomes work
 * message 1 after its "msg_delay" milliseconds.
 */
public abstract class MessageLoopService extends Service {
    private static final long NOT_READY_RETRY_MS = 100;
    private HandlerThread workerThread;
    private Handler workHandler;
    private volatile boolean foreground;
    private volatile boolean stopped;

    /** Runs on the worker thread. */
    protected abstract void onWorkMessage(int what, int arg1, Object obj);

    /** Runs on the main thread. */
    protected abstract void onMainMessage(int what, int arg1, Object obj);

    /** The worker thread's priority (android.os.Process). */
    protected abstract int getWorkType();

    /** While false, work waits and is tried again shortly. */
    protected abstract boolean isWorkReady();

    @Override
    public void onCreate() {
        super.onCreate();
        stopped = false;
        workerThread = new HandlerThread(getClass().getSimpleName(), getWorkType());
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!isWorkReady()) {
                    sendMessageDelayed(Message.obtain(this, msg.what, msg.arg1, 0, msg.obj), NOT_READY_RETRY_MS);
                    return;
                }
                onWorkMessage(msg.what, msg.arg1, msg.obj);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopped = false;
        if (intent != null) {
            postWork(1, 0, intent, intent.getIntExtra("msg_delay", 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void postWork(int what, int arg1, Object obj, long delayMs) {
        Handler h = workHandler;
        if (h != null) {
            h.sendMessageDelayed(Message.obtain(h, what, arg1, 0, obj), delayMs);
        }
    }

    /** Drops the queued work messages that carry obj. */
    public void removeWorkMessages(Object obj) {
        Handler h = workHandler;
        if (h != null && obj != null) {
            h.removeCallbacksAndMessages(obj);
        }
    }

    public boolean isForeground() {
        return foreground;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The worker runs at foreground priority while the service is in the foreground. */
    public void prepareForeground() {
        Handler h = workHandler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                }
            });
        }
    }

    public void startForegroundWithType(int id, Notification notification, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, type);
        } else {
            startForeground(id, notification);
        }
        foreground = true;
    }

    public void startForegroundCompat(int id, Notification notification) {
        startForeground(id, notification);
        foreground = true;
    }

    /** Leaves the foreground and stops the service. */
    public void stopAll() {
        stopped = true;
        stopForeground(true);
        foreground = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopped = true;
        foreground = false;
        if (workerThread != null) {
            workerThread.quitSafely();
        }
        super.onDestroy();
    }
}
