/*
 * Damped-cosine interpolator, 1 − e^(−t/amplitude)·cos(frequency·t). With amplitude 0.1 and
 * frequency 10, t = 0 gives 0 and t = 1 gives about 1.
 */
package com.ObleLix.tutor;

import android.view.animation.Interpolator;

class MyBounceInterpolator implements Interpolator {
    private double mAmplitude = 1;
    private double mFrequency = 10;

    MyBounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
