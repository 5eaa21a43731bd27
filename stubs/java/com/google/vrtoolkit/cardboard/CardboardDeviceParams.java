// Stand-in for the Cardboard SDK, which this repository cannot have: only what the SDK calls.
package com.google.vrtoolkit.cardboard;

/**
 * The viewer's optics; a copy is kept by CardboardViewApi.updateCardboardDeviceParams.
 */
public class CardboardDeviceParams {
    /**
     * Only BOTTOM is defined here, whereas the Cardboard SDK's enum also has CENTER and TOP.
     */
    public enum VerticalAlignmentType {
        BOTTOM
    }

    private String vendor;
    private String model;
    private boolean hasMagnet;
    private float interLensDistance = 0.06f;
    private float screenToLensDistance = 0.042f;
    private float verticalDistanceToLensCenter = 0.035f;
    private VerticalAlignmentType verticalAlignment = VerticalAlignmentType.BOTTOM;
    private Distortion distortion = new Distortion();
    private FieldOfView leftEyeMaxFov = new FieldOfView();

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setHasMagnet(boolean hasMagnet) {
        this.hasMagnet = hasMagnet;
    }

    public float getInterLensDistance() {
        return interLensDistance;
    }

    public void setInterLensDistance(float interLensDistance) {
        this.interLensDistance = interLensDistance;
    }

    public void setScreenToLensDistance(float screenToLensDistance) {
        this.screenToLensDistance = screenToLensDistance;
    }

    public void setVerticalDistanceToLensCenter(float verticalDistanceToLensCenter) {
        this.verticalDistanceToLensCenter = verticalDistanceToLensCenter;
    }

    public void setVerticalAlignment(VerticalAlignmentType verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public Distortion getDistortion() {
        return distortion;
    }

    public FieldOfView getLeftEyeMaxFov() {
        return leftEyeMaxFov;
    }
}
