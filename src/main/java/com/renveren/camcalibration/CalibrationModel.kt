/*
 * Steps through a two-round capture: each round records a height, an image path and a center
 * point. Each setter jumps state to a fixed value (1–3 for the first round, 4–6 for the second),
 * while next/back move it by one. The antennaHeight, image and antennaCenter properties route to
 * round one while state < 3, and to round two otherwise. Setting antennaCenter2 fits the loaded
 * calibration's full model and writes it to calibrationPath.
 */
package com.renveren.camcalibration

import android.graphics.PointF
import androidx.lifecycle.ViewModel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class CalibrationModel : ViewModel() {
    val defaultState = -1
    var state = defaultState
    var antennaHeight1 = 1.2F
        set(value) {
            field = value
            state = 1
        }
    var antennaHeight2 = 1.2F
        set(value) {
            // A second height within 0.01 of the first is ignored, which keeps h1²−h2² in build
            // away from zero. When a value is rejected, state stays where it was.
            if (Math.abs(antennaHeight1-value) > MIN_ANT_DIFF ) {
                field = value
                state = 4
            }
        }

    var image1: String = ""
        set(value) {
            field = value
            state = 2
        }

    var image2: String = ""
        set(value) {
            field = value
            state = 5
        }

    var antennaCenter1: PointF = PointF(0F, 0F)
        set(value) {
            field = value
            state = 3
        }

    var antennaCenter2: PointF = PointF(0F, 0F)
        @Throws(IOException::class)
        set(value) {
            field = value
            state = 6
            buildModel()
        }

    var antennaHeight: Float
        get() = if (state < 3) antennaHeight1 else antennaHeight2
        set(value) {
            if (state < 3) antennaHeight1 = value else antennaHeight2 = value
        }

    var image: String
        get() = if (state < 3) image1 else image2
        set(value) {
            if (state < 3) image1 = value else image2 = value
        }

    var antennaCenter: PointF
        get() = if (state < 3) antennaCenter1 else antennaCenter2
        @Throws(IOException::class)
        set(value) {
            if (state < 3) antennaCenter1 = value else antennaCenter2 = value
        }

    var calibrationPath: String = ""

    fun getFirstState(): Boolean {
        return state == defaultState
    }

    fun getLastState(): Boolean {
        // True only at state 6 or higher, which is reached by setting antennaCenter2.
        return state > 5
    }

    var isComplete: Boolean = false

    val calibrationComplete: Boolean
        get() = isComplete

    fun back() {
        state--
    }

    fun reset() {
        state = defaultState
        isComplete = false
    }

    fun next() {
        state++
    }

    var calibration: CamCalibration? = null

    private fun buildModel() {
        calibration?.full?.build(
            antennaHeight1,
            antennaCenter1.x, antennaCenter1.y,
            antennaHeight2,
            antennaCenter2.x, antennaCenter2.y
        )
        // Creates the parent folders of calibrationPath before it is opened; for example,
        // "a/b/cal.txt" creates "a/b".
        var path = calibrationPath
        val idx = path.lastIndexOf(File.separator)
        if (idx != -1) {
            path = path.substring(0, idx)
            val dir = File(path)
            if (!dir.exists())
                dir.mkdirs()
        }
        // use closes the stream even if store throws. In that case isComplete stays false.
        FileOutputStream(calibrationPath).use { fos ->
            calibration?.store(fos, calibration?.full ?: throw NullPointerException())
            isComplete = true
        }
    }

    fun loadCalibration(stream: InputStream) {
        // Replaces any previously loaded calibration.
        calibration = CamCalibration(stream)
    }

    fun hasCalibration(): Boolean {
        return calibration?.hasCalibration() ?: false
    }

    companion object {
        private const val MIN_ANT_DIFF =  0.01
    }
}
