package com.brisato.lib.vr;

/**
 * An eye's field of view: the angles, in degrees, from the view axis to each edge.
 */
public class ViewParams {
    /**
     * Package-private so NVREye reads them directly. 45 degrees on each side gives a 90-degree
     * field.
     */
    float fovLeft = 45f;
    float fovRight = 45f;
    float fovTop = 45f;
    float fovBottom = 45f;

    public void setFovLeft(float fovLeft) {
        this.fovLeft = fovLeft;
    }

    public void setFovRight(float fovRight) {
        this.fovRight = fovRight;
    }

    public void setFovTop(float fovTop) {
        this.fovTop = fovTop;
    }

    public void setFovBottom(float fovBottom) {
        this.fovBottom = fovBottom;
    }
}
