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

    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    public void runAndWait(final Runnable r) {

        Runnable wrapper = new Runnable() {

            @Override
            public void run() {
                lock.lock();
                r.run();

                running = false;
                condition.signal();
                lock.unlock();
            }
        };

        // Set before the thread starts so the wait loop cannot return before the work has run.
        running = true;
        new Thread(wrapper).start();

        lock.lock();
        while (running)
            try {
                condition.await();
            } catch (Exception e) {
            }
        lock.unlock();
    }

    /**
     * Returns true if r finished in time. On timeout, r keeps running on its own thread.
     */
    public boolean runWithTimeout(long timeout, TimeUnit unit, final Runnable r) {

        Runnable wrapper = new Runnable() {

            @Override
            public void run() {
                lock.lock();
                r.run();

                running = false;
                condition.signal();
                lock.unlock();
            }
        };

        running = true;
        new Thread(wrapper).start();

        lock.lock();
        long t = unit.toNanos(timeout);
        while (running && t > 0)
            try {
                // awaitNanos returns the time left, so wakeups never extend the total wait.
                t = condition.awaitNanos(t);
            } catch (Exception e) {
            }
        lock.unlock();

        return !running;
    }
}
