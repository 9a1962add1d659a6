package com.zenrilin.av;

/**
 * {@link Resolution} with only a width and a height.
 */
public class FixedResolution extends Resolution {
    /**
     * Passes only the dimensions through and adds no rate fields.
     */
    public FixedResolution(int width, int height) {
        super(width, height);
    }
}
