/*
 * A straight line through two points, evaluated at integer positions: through (0, 0) and (10, 5)
 * the slope is 0.5 and the intercept is 0, so valueAt(4) is 2.0.
 */
package com.valtavik.rtc.livevideo.common;

import android.graphics.Point;

public class LinearFunction {
    private static final String TAG = LinearFunction.class.getSimpleName();
    private double slope;
    private double intercept ;
    public LinearFunction(Point less, Point large) {
        // The slope is computed in float and only then widened to double.
        slope = (float) (large.y - less.y) / (large.x - less.x);
        intercept = large.y -  large.x *  slope;
    }

    public final double valueAt(int position) {
        return slope * position + intercept;
    }
}
