package com.renveren.camcalibration

import android.graphics.PointF
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CamCalibrationTest {

    private fun section(type: String, active: Boolean, ax: Int) =
        "<calibration><type>$type</type><active>$active</active><ax>$ax</ax><bx>0</bx><ay>0</ay><by>0</by></calibration>"

    private fun cal(vararg sections: String) =
        CamCalibration("<calibrations>${sections.joinToString("")}</calibrations>".byteInputStream())

    @Test
    fun readPicksTheActiveSectionOfHighestPriority() {
        val c = cal(
            section("generic", true, 1), section("FullUserCalibration", true, 3),
            section("SimpleUserCalibration", true, 2), section("FullUserCalibration", false, 4)
        )
        assertTrue(c.hasCalibration())
        assertEquals(3.0, c.getAx(), 0.0)
    }

    @Test
    fun readFallsBackToTheDefault() {
        // No active section, or an unknown type
        val c = cal(section("FullUserCalibration", false, 3), section("other", true, 5))
        assertFalse(c.hasCalibration())
        assertEquals(-13.5245, c.getAx(), 0.0)
        assertEquals(3203.0, c.getBy(), 0.0)
    }

    @Test
    fun readOfABrokenFileThrows() {
        assertThrows(IOException::class.java) { CamCalibration("not xml".byteInputStream()) }
        assertThrows(IOException::class.java) { cal(section("generic", true, 1), "<calibration><ax>x</ax></calibration>") }
    }

    @Test
    fun storeWritesTheSectionAndDeactivatesTheOthers() {
        val c = cal(section("generic", true, 1), section("SimpleUserCalibration", false, 2), section("FullUserCalibration", false, 3))
        val out = ByteArrayOutputStream()
        c.updateFullCalibration(out, 5.0, 6.0, 7.0, 8.0)
        val stored = CamCalibration(out.toByteArray().inputStream())
        assertEquals("FullUserCalibration", stored.active.type)
        assertEquals(listOf(5.0, 6.0, 7.0, 8.0), listOf(stored.getAx(), stored.getBx(), stored.getAy(), stored.getBy()))
        assertEquals(1, Regex("<active>true</active>").findAll(out.toString()).count())

        // store of another type moves the active mark there
        val simple = CalibrationInfo()
        simple.type = "SimpleUserCalibration"
        simple.ax = 9.0
        val out2 = ByteArrayOutputStream()
        stored.store(out2, simple)
        assertTrue(out2.toString().contains("<type>FullUserCalibration</type><active>false</active>"))
        assertEquals(9.0, CamCalibration(out2.toByteArray().inputStream()).getAx(), 0.0)
    }

    @Test
    fun buildGivesBackBothMeasurements() {
        val info = CalibrationInfo()
        info.build(1.1f, 1500f, 3000f, 1.45f, 1540f, 3150f)
        assertEquals(1500.0, info.getX(1.1), 1e-3)
        assertEquals(3000.0, info.getY(1.1), 1e-3)
        assertEquals(1540.0, info.getX(1.45), 1e-3)
        assertEquals(3150.0, info.getY(1.45), 1e-3)
    }

    @Test
    fun failedWriteOfTheSecondCentreThrows() {
        val m = CalibrationModel()
        m.loadCalibration(File("src/main/assets/calibration.xml").inputStream())
        // The folder that should hold the file is a file
        val blocker = File.createTempFile("CamCal", "")
        m.calibrationPath = blocker.path + "/calibration.xml"
        m.antennaHeight = 1.2f
        m.image = "a.jpg"
        m.antennaCenter = PointF(1560f, 3100f)
        m.antennaHeight = 1.4f
        m.image = "b.jpg"
        assertThrows(IOException::class.java) { m.antennaCenter = PointF(1500f, 3000f) }
        assertFalse(m.isComplete)
    }
}
