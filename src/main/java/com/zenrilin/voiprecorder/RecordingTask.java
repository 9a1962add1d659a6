package com.zenrilin.voiprecorder;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task that its TaskManager runs on the service's worker after a delay. It leaves the manager's
 * list before onFinish, so onFinish may wait for it again.
 */
public abstract class RecordingTask {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private final TaskManager manager;
    private final int taskId = nextId.getAndIncrement();
    private volatile boolean cancelled;

    public RecordingTask(TaskManager manager) {
        this.manager = manager;
    }

    protected abstract void onRun();

    protected abstract void onFinish();

    public int getTaskId() {
        return taskId;
    }

    /** Runs the task after delay ms; false when it is already waiting. */
    public boolean waitFor(long delay) {
        return manager.addTask(this, delay);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void execute() {
        try {
            onRun();
        } finally {
            manager.removeTaskById(taskId);
            onFinish();
        }
    }
}
