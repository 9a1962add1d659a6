package com.zenrilin.av;

/**
 * No-op implementation of {@link EncoderControl} for components that do not perform encoding.
 * It never starts and always reports the idle state (1).
 */
public class NoopEncoder implements EncoderControl {
    /**
     * Always returns false, so callers see this as never running. Every timing getter returns 0.
     */
    @Override
    public boolean start() {
        return false;
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void release() {
    }

    @Override
    public int getState() {
        return STATE_STOPPED;
    }

    @Override
    public long getStartTime() {
        return 0;
    }

    @Override
    public long getFlushTime() {
        return 0;
    }

    @Override
    public long getLatency() {
        return 0;
    }

    @Override
    public void flush() {
    }
}
