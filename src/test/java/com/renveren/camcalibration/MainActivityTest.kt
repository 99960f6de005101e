package com.renveren.camcalibration

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

// Real image decoding, so that a broken photo fails as on a phone
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // One folder for all tests: FileProvider keeps the roots that it first found
    private val ext = File("target/storage").absoluteFile

    private val perms = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE
    )

    @Before
    fun setUp() {
        ext.deleteRecursively()
        ext.mkdirs()
        // External storage and the public Downloads folder in one place, as on a phone
        ShadowEnvironment.setExternalStorageDirectory(ext.toPath())
        ShadowEnvironment.setExternalStoragePublicDirectory(ext.toPath())
        // The camera app is installed
        val camera = ResolveInfo()
        camera.activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Capture" }
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun calFile() = File(ext, "CamCal/calibration.xml")

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun height(a: MainActivity, s: String) {
        a.findViewById<EditText>(R.id.antenna_height).setText(s)
        click(a, R.id.fab_next)
    }

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun cameraAsked(a: MainActivity) =
        shadowOf(a).peekNextStartedActivityForResult()?.intent?.action == MediaStore.ACTION_IMAGE_CAPTURE

    private fun grant(a: MainActivity) {
        assertEquals(2, shadowOf(a).nextStartedActivityForResult.requestCode)
        shadowOf(a.application).grantPermissions(*perms)
        a.onRequestPermissionsResult(2, perms, IntArray(3) { PackageManager.PERMISSION_GRANTED })
    }

    /** Does the camera app's part: writes the photo to the uri that it was given and answers. */
    private fun camera(a: MainActivity, w: Int = 3120, h: Int = 4160, jpeg: Boolean = true, result: Int = Activity.RESULT_OK) {
        val sent = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.intent.action)
        val uri = sent.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", uri.scheme)
        if (result == Activity.RESULT_OK) {
            a.contentResolver.openOutputStream(uri)!!.use {
                if (jpeg) ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", it) else it.write(1)
            }
        }
        shadowOf(a).receiveResult(sent.intent, result, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The crosshair's view: Robolectric lays it out but draws no frame, so draw one, as the screen
    // does before the user can press next
    private fun centerView(a: MainActivity): AntCenterView {
        val v = a.findViewById<AntCenterView>(R.id.image)
        v.draw(Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)))
        return v
    }

    private fun touch(v: View, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun drag(v: View, x: Float, y: Float, dx: Float, dy: Float) {
        touch(v, MotionEvent.ACTION_DOWN, x, y)
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy)
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy)
    }

    // From the description screen to the camera, permissions granted
    private fun toCamera(a: MainActivity, h: String = "1.2") {
        click(a, R.id.fab_next)
        height(a, h)
        grant(a)
    }

    @Test
    fun startShowsDescriptionWithBundledCalibration() {
        val a = start()
        assertNotNull(a.findViewById<View>(R.id.fab_next))
        assertNull(a.findViewById<View>(R.id.antenna_height))
        assertTrue(a.model!!.hasCalibration())
        assertEquals("generic", a.model!!.calibration!!.active.type)
        assertEquals(calFile().absolutePath, a.model!!.calibrationPath)
    }

    @Test
    fun startReadsStoredCalibrationElseAsset() {
        calFile().parentFile!!.mkdirs()
        calFile().writeText(
            "<c><calibration><type>SimpleUserCalibration</type><active>true</active>" +
                "<ax>1</ax><bx>2</bx><ay>3</ay><by>4</by></calibration></c>"
        )
        assertEquals(2.0, start().model!!.calibration!!.getBx(), 0.0)

        // A stored file that breaks off after a good section is not used in part
        calFile().writeText(
            "<c><calibration><type>SimpleUserCalibration</type><active>true</active><bx>2</bx></calibration>" +
                "<calibration><type>FullUserCalibration</type><ax>x</ax></calibration></c>"
        )
        assertEquals("generic", start().model!!.calibration!!.active.type)
    }

    @Test
    fun walkFitsAndSavesTheCalibration() {
        val a = start()
        click(a, R.id.fab_next)
        height(a, "1.2")
        // Permissions are asked before the camera
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        assertFalse(cameraAsked(a))
        grant(a)
        camera(a)
        val first = a.model!!.image1
        assertTrue(File(first).exists())
        assertEquals(1560f, centerView(a).coordinates.x, 0.01f)
        assertEquals(3100f, centerView(a).coordinates.y, 0.01f)
        click(a, R.id.fab_next)
        assertFalse(File(first).exists())

        // The second height, titled to change it; one within 0.01 of the first is not taken
        val title = a.getString(R.string.change_monopole_height, a.getString(R.string.antenna_height))
        assertEquals(title, a.findViewById<TextView>(R.id.top_description).text.toString())
        height(a, "1.205")
        assertEquals(3, a.model!!.state)
        assertFalse(cameraAsked(a))
        height(a, "1.4")
        camera(a)
        val v = centerView(a)
        drag(v, 100f, 100f, 30f, -20f)
        click(a, R.id.fab_next)

        val c1 = a.model!!.antennaCenter1
        val c2 = a.model!!.antennaCenter2
        assertEquals(1560f, c1.x, 0.01f)
        assertTrue(c2.x < c1.x && c2.y > c1.y)
        val fit = CalibrationInfo()
        fit.build(1.2f, c1.x, c1.y, 1.4f, c2.x, c2.y)
        val saved = CamCalibration(calFile().inputStream())
        assertEquals("FullUserCalibration", saved.active.type)
        assertEquals(fit.ax, saved.getAx(), 1e-6)
        assertEquals(fit.bx, saved.getBx(), 1e-6)
        assertEquals(fit.ay, saved.getAy(), 1e-6)
        assertEquals(fit.by, saved.getBy(), 1e-6)
        assertEquals(1, Regex("<active>true</active>").findAll(calFile().readText()).count())

        assertNotNull(a.findViewById<View>(R.id.fab_done))
        click(a, R.id.fab_done)
        assertTrue(a.isFinishing)
    }

    @Test
    fun heightOutsideTheRangeIsRefused() {
        val a = start()
        click(a, R.id.fab_next)
        for (s in listOf("", ".", "0.99", "1.51")) {
            height(a, s)
            assertEquals(a.getString(R.string.antenna_height_limit), toast())
            assertEquals(0, a.model!!.state)
            assertNotNull(a.findViewById<View>(R.id.antenna_height))
        }
    }

    @Test
    fun badPhotoIsDeletedAndTakenAgain() {
        val a = start()
        toCamera(a, "1.5")
        val landscape = a.model!!.image1
        camera(a, 4160, 3120)
        assertEquals(a.getString(R.string.need_potrait_img), toast())
        assertFalse(File(landscape).exists())
        val broken = a.model!!.image1
        camera(a, jpeg = false)
        assertEquals(a.getString(R.string.img_decode_fail), toast())
        assertFalse(File(broken).exists())
        assertEquals(2, a.model!!.state)
        assertTrue(cameraAsked(a))
    }

    @Test
    fun cancelledPhotoGoesBackToTheHeight() {
        val a = start()
        toCamera(a, "1.0")
        camera(a, result = Activity.RESULT_CANCELED)
        assertEquals(0, a.model!!.state)
        assertNotNull(a.findViewById<View>(R.id.antenna_height))
    }

    @Test
    fun deniedPermissionLeavesTheScreen() {
        val a = start()
        click(a, R.id.fab_next)
        height(a, "1.3")
        a.onRequestPermissionsResult(2, perms, intArrayOf(0, -1, 0))
        assertNotNull(a.findViewById<View>(R.id.antenna_height))
        assertFalse(cameraAsked(a))
    }

    @Test
    fun prevAndBackReturnToDescription() {
        val a = start()
        toCamera(a)
        camera(a)
        click(a, R.id.fab_prev)
        assertEquals(-1, a.model!!.state)
        assertNull(a.findViewById<View>(R.id.image))
        click(a, R.id.fab_next)
        a.onBackPressed()
        assertFalse(a.isFinishing)
        assertNull(a.findViewById<View>(R.id.antenna_height))
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun dragAndPinchMoveTheCrosshairPoint() {
        val a = start()
        toCamera(a)
        camera(a)
        val v = centerView(a)
        val zoom = minOf(v.width / 400f, v.height / 600f)
        drag(v, 50f, 60f, 40f, 25f)
        assertEquals(1560f - 40f / zoom, v.coordinates.x, 0.01f)
        assertEquals(3100f - 25f / zoom, v.coordinates.y, 0.01f)

        val fx = v.width / 4f
        val fy = v.height / 3f
        val before = v.touchToBitmap(fx, fy)
        val centre = v.coordinates
        touch(v, MotionEvent.ACTION_DOWN, fx - 20f, fy)
        touch(v, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), fx - 20f, fy, fx + 20f, fy)
        for (d in 40..140 step 20) touch(v, MotionEvent.ACTION_MOVE, fx - d, fy, fx + d, fy)
        touch(v, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), fx - 140f, fy, fx + 140f, fy)
        touch(v, MotionEvent.ACTION_UP, fx - 140f, fy)
        val after = v.touchToBitmap(fx, fy)
        assertEquals(before.x, after.x, 0.01f)
        assertEquals(before.y, after.y, 0.01f)
        // Zoomed in: the centre now lies closer to the focus
        assertTrue(v.coordinates.x < centre.x - 1f)
    }
}
