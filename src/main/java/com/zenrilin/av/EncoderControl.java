/*
 * An encoder component whose listener reports starting, stopping and numeric errors.
 */
package com.zenrilin.av;

public interface EncoderControl extends MediaComponent {
    public interface ControlListener {
        public void onStarted();

        public void onStopped();

        public void onError(int code);
    }
}
