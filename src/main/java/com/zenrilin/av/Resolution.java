/*
 * An immutable pair of a width and a height.
 */
package com.zenrilin.av;

public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
