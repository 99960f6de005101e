/*
 * Fits and evaluates a pair of inverse-square models, x = bx + ax/h² and y = by + ay/h². build
 * solves both from two (h, x, y) measurements, and getX/getY evaluate them at any h.
 */
package com.renveren.camcalibration

class CalibrationInfo {
    var ax: Double = 0.0

    var bx: Double = 0.0

    var ay: Double = 0.0

    var by: Double = 0.0

    var isActive: Boolean = false

    var type = ""

    // Fits x(h) = bx + ax / h^2 and y(h) = by + ay / h^2 through two measurements
    fun build(h1: Float, x1: Float, y1: Float, h2: Float, x2: Float, y2: Float) {
        // h1 == h2 divides by zero. Worked example: h1=1, h2=2 gives f1=-4/3; with x1=10 and x2=7,
        // ax=4 and bx=6, and getX(2) returns 7.
        val f1 = (h1 * h1 * h2 * h2 / (h1 * h1 - h2 * h2)).toDouble()
        ax = f1 * (x2 - x1)
        bx = x1 - ax / (h1 * h1)
        ay = f1 * (y2 - y1)
        by = y1 - ay / (h1 * h1)
    }

    /**
     * An h of 0 yields an infinite or NaN result.
     */
    fun getX(h: Double): Double {
        return bx + ax / (h * h)
    }

    fun getY(h: Double): Double {
        return by + ay / (h * h)
    }


}
