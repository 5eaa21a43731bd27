package com.brisato.lib.vr;

/**
 * The gaze point: its colour, size and distance. Given a service, the setters forward to the
 * service's gaze; either way colorChanged tells the renderer to rebuild the point's texture.
 */
public class Gaze {
    public float red = 1f;
    public float green = 1f;
    public float blue = 1f;
    public int size = 0;
    /**
     * Set by setColor and left true until the point's texture is rebuilt.
     */
    public boolean colorChanged = false;
    /**
     * Negative because the camera looks down -z: the point sits 1.5 units in front of the viewer.
     */
    private float distance = -1.5f;
    private BrisatoVRService service;

    public void setService(BrisatoVRService service) {
        this.service = service;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * Kept locally even without a service, so getDistance returns it either way.
     */
    public void setDistance(float distance) {
        this.distance = distance;
        if (service != null) {
            service.setGazeDistance(distance);
        }
    }

    public float[] getColor() {
        return new float[]{red, green, blue};
    }

    public void setColor(float r, float g, float b) {
        red = r;
        green = g;
        blue = b;
        colorChanged = true;
        if (service != null) {
            service.setGazeColor(r, g, b);
        }
    }

    public void setSize(int size) {
        this.size = size;
        if (service != null) {
            service.setGazeSize(size);
        }
    }
}
