package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.utils.SharedData
import android.content.SharedPreferences
import android.hardware.Camera
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.example.camera_ai.CameraPreview
import com.google.android.material.textfield.TextInputEditText

class CameraModule : AppCompatActivity() {
    private lateinit var camera: Camera
    private lateinit var preview: CameraPreview
    private lateinit var fullScreenImageView: ImageView
    // Declare the button as a class-level variable
    private lateinit var captureButton: ImageButton
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton



    // Data Fields
    private lateinit var mrpTextView: TextView
    private lateinit var qtyTextView: TextView
    private lateinit var manufacturingDateTextView: TextView
    private lateinit var expiryDateTextView: TextView
    private lateinit var batchNumberTextView: TextView
    private lateinit var barcodeNumberTextView: TextInputEditText

    // Edit Icons
    private lateinit var mrpEditIcon: ImageView
    private lateinit var qtyEditIcon: ImageView
    private lateinit var mfdEditIcon: ImageView
    private lateinit var expEditIcon: ImageView
    private lateinit var batchEditIcon: ImageView
    private lateinit var barcodeEditIcon: ImageView

    private lateinit var capturedImagePreview: ImageView
    private var lastDetectedBarcode: String? = null





    /**
     * Each edit icon shows only for a non-empty field; submit, re-capture and multi-capture appear
     * once any field has text and hide when all six are empty.
     */
    private fun setEditIconsVisibilityBasedOnValues() {
        val mrpText = mrpTextView.text.toString()
        val qtyText = qtyTextView.text.toString()
        val mfdText = manufacturingDateTextView.text.toString()
        val expText = expiryDateTextView.text.toString()
        val batchText = batchNumberTextView.text.toString()
        val barcodeText = barcodeNumberTextView.text.toString()

        mrpEditIcon.visibility = if (mrpText != "") View.VISIBLE else View.GONE
        qtyEditIcon.visibility = if (qtyText != "") View.VISIBLE else View.GONE
        mfdEditIcon.visibility = if (mfdText != "") View.VISIBLE else View.GONE
        expEditIcon.visibility = if (expText != "") View.VISIBLE else View.GONE
        batchEditIcon.visibility = if (batchText != "") View.VISIBLE else View.GONE
        barcodeEditIcon.visibility = if (barcodeText != "") View.VISIBLE else View.GONE

        // Check if all fields are empty
        val allEmpty = (mrpText == "" && qtyText == ""
                && mfdText == "" && expText == ""
                && batchText == "" && barcodeText == "")

        // Show or hide the submit button and Re-capture button based on the condition
        getSubmitButton().visibility = if (allEmpty) View.GONE else View.VISIBLE
        recaptureButton.visibility = if (allEmpty) View.GONE else View.VISIBLE
        multicaptureButton.visibility = if (allEmpty) View.GONE else View.VISIBLE
    }

    // Calculate rotation compensation
    private fun getRotationCompensation(): Int {
        val deviceRotation = windowManager.defaultDisplay.rotation
        val degrees = when (deviceRotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val cameraInfo = Camera.CameraInfo()
        // Camera id 0 is fixed here, so the compensation reflects that camera's mounting
        // orientation whichever camera is actually open.
        Camera.getCameraInfo(0, cameraInfo) // 0 is the default camera
        // Adding 360 before the modulo keeps the result non-negative: with a camera orientation of
        // 90 and a display rotation of 270, (90 - 270 + 360) % 360 = 180 instead of -180.
        return (cameraInfo.orientation - degrees + 360) % 360
    }

    // Utility function to find the best supported size for the camera
    private fun getBestPictureSize(sizes: List<Camera.Size>): Camera.Size {
        // Find the size with the highest resolution
        var bestSize = sizes[0]
        for (size in sizes) {
            // Compares by pixel count only; on a tie the earlier size in the list is kept because
            // the test is strictly greater.
            if (size.width * size.height > bestSize.width * bestSize.height) {
                bestSize = size
            }
        }
        return bestSize
    }

    // Utility function to get the best preview size for the camera
    private fun getBestPreviewSize(sizes: List<Camera.Size>): Camera.Size {
        // Find the size with the highest resolution for smooth preview
        var bestSize = sizes[0]
        for (size in sizes) {
            if (size.width * size.height > bestSize.width * bestSize.height) {
                bestSize = size
            }
        }
        return bestSize
    }

    private fun setCameraDisplayOrientation() {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info) // Assuming you're using the back camera (camera ID 0).
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        // Same formula as getRotationCompensation: a sensor mounted at 90 with the display at
        // ROTATION_0 gives 90; at ROTATION_90 it gives 0.
        val displayOrientation = (info.orientation - degrees + 360) % 360
        // Requires camera to be initialized; calling this before the lateinit is set throws
        // UninitializedPropertyAccessException.
        camera.setDisplayOrientation(displayOrientation)
    }

    private fun resetTextViewValues() {
        mrpTextView.text = ""
        qtyTextView.text = ""
        manufacturingDateTextView.text = ""
        expiryDateTextView.text = ""
        batchNumberTextView.text = ""
        // The barcode field is refilled from SharedData.eancode rather than cleared, so a known
        // code survives a reset; null becomes an empty field.
        barcodeNumberTextView.setText(SharedData.eancode ?: "")
        // Kept in step with the text just set, so lastDetectedBarcode and the field start from the
        // same value.
        lastDetectedBarcode = SharedData.eancode
        captureButton.visibility = View.VISIBLE
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun resetToInitialState() {
        // Wrapped in runOnUiThread because the view changes below must happen on the main thread
        // and this may be called from elsewhere.
        runOnUiThread {
            // Hide data fields
            hideDataFields()

            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.GONE
            captureButton.visibility = View.VISIBLE
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
            getSubmitButton().visibility = View.GONE

            resetTextViewValues()

            // preview may not be assigned yet when a reset arrives early; the guard avoids an
            // UninitializedPropertyAccessException.
            if (::preview.isInitialized) {
                preview.resetToPreview()
            }
            Log.d("ResetInitialState", "UI reset to initial state after API failure")
        }
    }


    private fun resetSharedPreferences() {
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Reset SharedPreferences values
        editor.putString("previousMrp", "")
        editor.putString("previousQuantity", "")
        editor.putString("previousManufacturingDate", "")
        editor.putString("previousExpiryDate", "")
        editor.putString("previousBatch", "")
        editor.putString("previousBarcode", "")
        editor.putString("UUID_KEY", "")
        // apply() writes asynchronously; values read back from these preferences right away
        // already see the empty strings.
        editor.apply()

        Log.d("resetSharedPreferences", "SharedPreferences reset: previousMrp='', previousQuantity='', previousManufacturingDate='', previousExpiryDate='', previousBatch='', previousBarcode=''," +
                "$sharedPreferences.UUID_KEY")
        Log.d("resetShareddata", "Reset data:  ${SharedData.mrp}, ${SharedData.mfd},  ${SharedData.exp}, ${SharedData.qty}")

    }


}
