package com.brisato.lib.vr;

/**
 * A rectangle of the screen, in pixels.
 */
public class NVRViewPort {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
