// Stand-in for the Cardboard SDK, which this repository cannot have: only what the SDK calls.
package com.google.vrtoolkit.cardboard;

/**
 * Angles in degrees from the view axis to each edge.
 */
public class FieldOfView {
    private float left = 40f;
    private float right = 40f;
    private float bottom = 40f;
    private float top = 40f;

    public void setAngles(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
