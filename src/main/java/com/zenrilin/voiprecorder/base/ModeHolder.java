/*
 * Lets the host activity read a screen's mode number and whether it counts as active.
 */
package com.zenrilin.voiprecorder.base;

public interface ModeHolder {
    int getMode();
    boolean isActive();
}
