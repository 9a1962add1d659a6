/*
 * Base service that keeps pending RecordingTask objects and hands each newly added one to the
 * message loop through postWork. A second task with an id already listed is refused, and the
 * lookup and removal methods search forward from a given task for the next one of a class. Every
 * removal also clears that task's queued work messages, while stopAllOfType and onDestroy only
 * cancel tasks; onDestroy also clears the list before the parent service shuts down.
 */
package com.zenrilin.voiprecorder;

import java.util.ArrayList;

/**
 * Holds tasks in insertion order, identified by getTaskId rather than by reference. All access to
 * the list goes through tasksLock.
 */
public abstract class TaskManager extends MessageLoopService {

    protected static final int NONE         = -1;

    private ArrayList<RecordingTask> tasks = new ArrayList<>();
    private final Object tasksLock = new Object();

    /**
     * Returns true only for a new task; a null task or a listed id returns false and posts
     * nothing. The task is listed before postWork queues it with the given delay.
     */
    public boolean addTask(RecordingTask task, long delay) {
        synchronized (tasksLock) {

            if (task != null) {
                boolean found = false;
                for (int i = 0; i < tasks.size(); ++i) {
                    if (tasks.get(i).getTaskId() == task.getTaskId()) {
                        found = true;
                        break;
                    }
                }

                if (found == false) {
                    tasks.add(task);
                    postWork(2,
                             NONE,
                             task,
                             delay);
                    return true;
                }
            }

            return false;
        }
    }

    public RecordingTask findTaskById(int taskId) {

        synchronized (tasksLock) {

            for (int i = 0; i < tasks.size(); ++i) {
                RecordingTask task = tasks.get(i);
                if (task.getTaskId() == taskId)
                    return task;
            }

            return null;
        }
    }

    /**
     * Searches from just after current when current is listed, otherwise from the start, which
     * includes a null current; returns null for a null class or no match. E.g. with [A, B, C],
     * current B and C's class returns C.
     */
    public RecordingTask findNextOfType(RecordingTask current, Class<?> targetClass) {

        synchronized (tasksLock) {

            if (targetClass != null) {
                int next = 0;
                if (current != null) {
                    for (int i = 0; i < tasks.size(); ++i) {
                        RecordingTask task = tasks.get(i);
                        if (task.getTaskId() == current.getTaskId()) {
                            next = i + 1;
                            break;
                        }
                    }
                }
                for (int i = next; i < tasks.size(); ++i) {
                    RecordingTask task = tasks.get(i);
                    if (targetClass.isInstance(task))
                        return task;
                }
            }

            return null;
        }
    }

    public int size() {
        synchronized (tasksLock) {
            return tasks.size();
        }
    }

    /**
     * Besides unlisting the task, calls removeWorkMessages for it.
     */
    public RecordingTask removeTaskById(int taskId) {

        synchronized (tasksLock) {

            for (int i = 0; i < tasks.size(); ++i) {
                RecordingTask task = tasks.get(i);
                if (task.getTaskId() == taskId) {
                    RecordingTask removed = tasks.remove(i);
                    removeWorkMessages(removed);
                    return removed;
                }
            }

            return null;
        }
    }

    /**
     * Same search as findNextOfType, but the match is also unlisted and its work messages cleared.
     */
    public RecordingTask removeNextOfType(RecordingTask current, Class<?> targetClass) {

        synchronized (tasksLock) {

            if (targetClass != null) {
                int next = 0;
                if (current != null) {
                    for (int i = 0; i < tasks.size(); ++i) {
                        RecordingTask task = tasks.get(i);
                        if (task.getTaskId() == current.getTaskId()) {
                            next = i + 1;
                            break;
                        }
                    }
                }
                for (int i = next; i < tasks.size(); ++i) {
                    RecordingTask task = tasks.get(i);
                    if (targetClass.isInstance(task)) {
                        RecordingTask removed = tasks.remove(i);
                        removeWorkMessages(removed);
                        return removed;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Walks backward so removing an entry doesn't shift the ones still to check; returns how many
     * were removed, 0 on an empty list.
     */
    public int removeAllOfType(Class<?> targetClass) {
        synchronized (tasksLock) {
            int size = 0;
            for (int i = tasks.size() - 1; i >= 0; --i) {
                RecordingTask task = tasks.get(i);
                if (targetClass.isInstance(task)) {
                    tasks.remove(i);
                    removeWorkMessages(task);
                    size += 1;
                }
            }
            return size;
        }
    }

    /**
     * Cancels matching tasks but leaves them listed and their work messages queued; returns how
     * many were cancelled.
     */
    public int stopAllOfType(Class<?> targetClass) {
        synchronized (tasksLock) {
            int size = 0;
            for (int i = 0; i < tasks.size(); ++i) {
                RecordingTask task = tasks.get(i);
                if (targetClass.isInstance(task)) {
                    task.cancel();
                    size += 1;
                }
            }
            return size;
        }
    }

    @Override
    public void onDestroy() {

        // Every task is cancelled and the list emptied under the lock before the parent service is
        // destroyed.
        synchronized (tasksLock) {
            for (int i = 0; i < tasks.size(); ++i) {
                RecordingTask task = tasks.get(i);
                task.cancel();
            }
            tasks.clear();
        }

        super.onDestroy();
    }
}
