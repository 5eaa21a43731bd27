// Stand-in for the Cardboard SDK, which this repository cannot have: only what the SDK calls.
package com.google.vrtoolkit.cardboard;

/**
 * The lens's radial distortion coefficients.
 */
public class Distortion {
    private float[] coefficients = {0f, 0f};

    public void setCoefficients(float[] coefficients) {
        this.coefficients = coefficients.clone();
    }
}
