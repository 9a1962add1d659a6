package com.zenrilin.base;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs a Runnable on a new thread while the caller blocks until it finishes or the timeout passes.
 */
public class BlockingRunner {

    private volatile boolean running;
    /** The wrapper of the newest call; guarded by lock. */
    private Runnable current;

    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    /** Runs r, then ends the wait of the call that started it, if that call is still current. */
    private Runnable wrap(final Runnable r) {
        return new Runnable() {

            @Override
            public void run() {
                // The task runs outside the lock, so a timed wait can end while it still runs.
                try {
                    r.run();
                } finally {
                    lock.lock();
                    // A task that outlived its timeout does not end a later call's wait.
                    if (current == this) {
                        running = false;
                    }
                    condition.signal();
                    lock.unlock();
                }
            }
        };
    }

    public void runAndWait(final Runnable r) {

        Runnable wrapper = wrap(r);

        // Set before the thread starts so the wait loop cannot return before the work has run.
        lock.lock();
        current = wrapper;
        running = true;
        new Thread(wrapper).start();

        while (running)
            try {
                condition.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        lock.unlock();
    }

    /**
     * Returns true if r finished in time. On timeout, r keeps running on its own thread.
     */
    public boolean runWithTimeout(long timeout, TimeUnit unit, final Runnable r) {

        Runnable wrapper = wrap(r);

        lock.lock();
        current = wrapper;
        running = true;
        new Thread(wrapper).start();

        long t = unit.toNanos(timeout);
        while (running && t > 0)
            try {
                // awaitNanos returns the time left, so wakeups never extend the total wait.
                t = condition.awaitNanos(t);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        lock.unlock();

        return !running;
    }
}
