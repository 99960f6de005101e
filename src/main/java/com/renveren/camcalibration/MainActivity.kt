/*
 * Drives a step-by-step calibration flow whose position is the integer state of a
 * CalibrationModel, swapping the whole content view for each step. onCreate gets the model from
 * the ViewModel provider and loads a calibration from an XML file on external storage, falling
 * back to a bundled asset, then updateView maps the state to a screen. The floating buttons call
 * goNext, goPrev or done, which store input for the current state and redraw. Camera capture
 * writes to a temp file whose path is put in the model, and the camera and permission callbacks
 * re-enter the flow through showImage or updateView.
 */
package com.renveren.camcalibration

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Menu
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Permission request codes; onRequestPermissionsResult does not look at the code, so any of
     * them leads to the same redraw.
     */
    val REQUEST_CAMERA_ACCESS = 1
    val REQUEST_STORAGE_WRITE = 2
    val REQUEST_STORAGE_READ  = 3

    /**
     * Shares the value 1 with REQUEST_CAMERA_ACCESS, but activity results and permission results
     * arrive through separate callbacks.
     */
    val REQUEST_IMAGE = 1

    /**
     * Set once in onCreate; every later use goes through a null check or a safe call.
     */
    var model: CalibrationModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create view model
        model = ViewModelProviders.of(this).get(CalibrationModel::class.java)

        if (model != null)
        {
            // Try to load calibration file from sdcard
            if (!model!!.hasCalibration()) {
                // calibrationPath is set before the open, so the model holds this path even when
                // the file does not exist.
                val fName = Environment.getExternalStorageDirectory().absolutePath + File.separator + "CamCal" + File.separator + "calibration.xml"
                try {
                    model!!.calibrationPath = fName
                    // A missing file throws FileNotFoundException, a subclass of IOException,
                    // which is swallowed so the asset fallback below runs.
                    val input = FileInputStream(fName)
                    input.use { model!!.loadCalibration(it) }
                } catch (e: IOException){
                    /* do nothing */
                }

                // Try to load default calibration file
                if (!model!!.hasCalibration()) {
                    // Outside any try, so an IOException while reading the bundled asset
                    // propagates out of onCreate.
                    val input = assets.open("calibration.xml")
                    input.use { model!!.loadCalibration(it) }
                }
            }
        }

        updateView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    // Sets click handlers for the FAB's present in the current layout.
    private fun setFABs()
    {
        // Setup "next" FAB
        val nFab = findViewById<FloatingActionButton>(R.id.fab_next)
        if (nFab != null) {
            // findViewById returns null when the current layout lacks the id, so only the buttons
            // present on the current screen get handlers.
            nFab.setOnClickListener {goNext()}
        }

        // Setup "previous" FAB
        val pFab = findViewById<FloatingActionButton>(R.id.fab_prev)
        if (pFab != null) {
            pFab.setOnClickListener { goPrev() }
        }

        // Setup "done" FAB
        val fFab = findViewById<FloatingActionButton>(R.id.fab_done)
        if (fFab != null) {
            fFab.setOnClickListener { done() }
        }
    }

    private fun showAppDescription() {
        setContentView(R.layout.activity_description)
    }

    private fun askForAntenna() {
        setContentView(R.layout.activity_ant_height)

        // Set appropriate top description
        if (model != null) {
            // Only states 0 and 3 reach here from updateView, so the alternate title text appears
            // only on the second height step.
            if (model!!.state > 1) {
                val title: TextView? = findViewById<TextView>(R.id.top_description)
                val topDesc = String.format(
                    Locale.ENGLISH,
                    getString(R.string.change_monopole_height),
                    getString(R.string.antenna_height)
                )

                if (title != null) {
                    title.text = topDesc
                }
            }
        }
    }

    private fun isPermissionGranted(perm: String ): Boolean{
        return ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED
    }

    private fun isPermissionGranted(perm: Array<String> ): Boolean{

        var res = true

        // Check each parameter
        for (v in perm){
            // Stays true only when every permission is granted; an empty array yields true.
            res = res && isPermissionGranted(v)
        }

        // Done
        return res
    }

    private fun requestPermission(request: Int, perm: Array<String> ){
        ActivityCompat.requestPermissions(this, perm, request)
    }

    private fun makeShot() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Used as the temp file prefix; createTempFile adds its own random characters after it.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())

        // Check permission
        val perm = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // All three permissions are required; if any is missing they are requested, and a full
        // grant calls updateView, which runs makeShot again for state 1 or 4.
        if (isPermissionGranted(perm)) {
            try {
                // Create temporary file for image storage
                val file = File.createTempFile(timeStamp, ".jpg",
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                )

                if (model != null) {
                    // Stored before the camera starts, because showImage and onActivityResult read
                    // this path to decode or delete the capture.
                    model!!.image = file.absolutePath
                }

                // Create uri for image file storage
                val uri = FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", file)

                // Set up intent setting
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

                // Run activity
                if (takePictureIntent.resolveActivity(packageManager) != null) {
                    // If no activity can handle the intent, nothing is started and no message is
                    // shown.
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE)
                }
            } catch (e: IOException )
            {
                Toast.makeText(this, R.string.img_file_fail, Toast.LENGTH_LONG).show()
            }
        } else {
            requestPermission(REQUEST_STORAGE_WRITE, perm)
        }
    }

    private fun showImage()
    {
        // The layout is set before the permission check, so this screen stays up while the read
        // permission is requested.
        setContentView(R.layout.activity_antenna_center)

        // Check stored permissions
        if (!isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)){
            requestPermission(REQUEST_STORAGE_READ, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE))
            return
        }

        // Get image view
        val img: AntCenterView? = findViewById<AntCenterView>(R.id.image)

        if (img != null){
            // A placeholder drawable is shown until the captured image is handed over below.
            img.setImageDrawable(getDrawable(R.drawable.action_done))
        }

        // Load image from file
        val b = BitmapFactory.decodeFile(model?.image)

        if (b == null){
            Toast.makeText(this, R.string.img_decode_fail, Toast.LENGTH_LONG).show()

            // Delete invalid image
            File(model?.image!!).delete()

            // Remove invalid image from stack
            model?.back()

            // Retrying capture image
            makeShot()

            return
        }

        // Check image dimension
        if ((b.height != 4160) || (b.width != 3120)){
            Toast.makeText(this, R.string.need_potrait_img, Toast.LENGTH_LONG).show()

            // Delete invalid image
            File(model?.image!!).delete()

            // Remove invalid image from stack
            model?.back()

            // Retrying capture image
            makeShot()

            return
        }

        if (model?.image != null && img != null) {
            img.setImage(model!!.image)
        }
        setFABs()
    }

    private fun setAntennaCenter(){

        // Get image
        val img = findViewById<AntCenterView>(R.id.image)

        try {
            // An IOException while reading the coordinates or storing them in the model shows a
            // message instead of ending the activity.
            model?.antennaCenter = img.coordinates
        } catch (e: IOException){
            Toast.makeText(this, R.string.store_res_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun setAntennaHeight() {

        // Get antenna height
        val ah: EditText  = findViewById<EditText>(R.id.antenna_height)

        // Format antenna height
        val s:String = ah.text.toString()

        if (!s.isEmpty()) {
            // toFloatOrNull gives null for text such as "1,2", so it falls into the same range
            // message as "2" or "0.9", while "1.25" is stored.
            val v = s.toFloatOrNull()

            // The accepted range is 1.0 to 1.5 inclusive; an empty field or a value that is no
            // number gets the same message.
            if ((v == null) || (v < 1.0f) || (v > 1.5f)) {
                Toast.makeText(this, R.string.antenna_height_limit, Toast.LENGTH_LONG).show()
            } else {
                // Set new antenna height
                model?.antennaHeight = v
            }
        }
        else {
            Toast.makeText(this, R.string.antenna_height_limit, Toast.LENGTH_LONG).show()
        }
    }

    // Updates view depend on model state. FAB's also set there.
    private fun updateView()
    {
        // Check current GUI state from model
        when (model?.state) {
            -1 -> showAppDescription()
            0 -> askForAntenna()
            1 -> makeShot()
            2 -> showImage()
            3 -> askForAntenna()
            4 -> makeShot()
            5 -> showImage()
            6 -> {
                setContentView(R.layout.activity_complete)
                setFABs()
            }
        }

        // Update options menu
        invalidateOptionsMenu()

        // Update FABs
        setFABs()
    }

    private fun goNext()
    {
        // Check current model state
        when (model?.state){
            -1 -> {
                model?.next()
            }

            0 -> {
                setAntennaHeight()
            }

            2 -> {
                setAntennaCenter()
                // Remove temporary file
                File(model?.image1!!).delete()
            }

            3 -> {
                setAntennaHeight()
            }

            5 -> {
                setAntennaCenter()
                // Remove temporary file
                File(model?.image2!!).delete()
            }
        }

        updateView()
    }

    private fun goPrev() {
        // The model is reset rather than stepped back one state.
        model?.reset()
        updateView()
    }

    private fun done(){
        finish()
    }

    override fun onBackPressed() {
        if (model != null) {
            // finish() does not return from this method, so the reset and updateView below still
            // run before the activity closes.
            if (model!!.getFirstState()) {
                finish()
            }
        }

        model?.reset()
        updateView()
    }

    override fun onActivityResult(requestCode: Int, res: Int, data: Intent?) {

        if (requestCode == REQUEST_IMAGE){
            if (res == RESULT_OK) {
                // On success the captured file at model.image is decoded and checked by showImage.
                showImage()
            } else {
                // A cancelled or failed capture deletes the file made for it, steps the model back
                // twice, then redraws whatever state it now reports.
                File(model?.image!!).delete()
                model?.back()
                model?.back()
                updateView()
            }
        }
        // Other request codes are passed on to the superclass unchanged.
        super.onActivityResult(requestCode, res, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Update activity if permissions is OK!
        var flag = true
        // An empty result array, as from an interrupted request, leaves the screen as it is.
        if ( grantResults.isNotEmpty() ) {
            for (r in grantResults) {
                // Any single denial makes flag false, so the view is redrawn only when every
                // requested permission was granted.
                flag = flag && (r == PackageManager.PERMISSION_GRANTED)
            }

            if (flag) {
                updateView()
            }
        }
    }
}
