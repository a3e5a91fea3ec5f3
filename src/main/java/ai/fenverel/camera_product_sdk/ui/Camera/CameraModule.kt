package ai.fenverel.camera_product_sdk.ui.Camera

import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.camera.CaptureConfig
import com.example.camera_ai.CameraPreview
import com.google.android.material.textfield.TextInputEditText

class CameraModule : AppCompatActivity() {
    private lateinit var camera: Camera
    private lateinit var preview: CameraPreview
    private var cameraPreview: CameraPreview? = null
    private val REQUEST_CODE_CAMERA_PERMISSION = 100
    /**
     * Declared as List, so other code here can only replace the list, not add to it in place.
     */
    private var capturedImages: List<Bitmap> = mutableListOf()
    private lateinit var fullScreenImageView: ImageView

    private lateinit var box1: ConstraintLayout
    private lateinit var box2: ConstraintLayout
    private lateinit var box3: ConstraintLayout
    private lateinit var box4: ConstraintLayout
    private lateinit var box5: ConstraintLayout

    private lateinit var captureButton: ImageButton
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton
    private lateinit var flashButton: ImageButton
    private lateinit var closeButton: ImageView

    private lateinit var mrpTextView: TextView
    private lateinit var qtyTextView: TextView
    private lateinit var manufacturingDateTextView: TextView
    private lateinit var expiryDateTextView: TextView
    private lateinit var batchNumberTextView: TextView
    private lateinit var barcodeNumberTextView: TextInputEditText

    private lateinit var mrpEditIcon: ImageView
    private lateinit var qtyEditIcon: ImageView
    private lateinit var mfdEditIcon: ImageView
    private lateinit var expEditIcon: ImageView
    private lateinit var batchEditIcon: ImageView
    private lateinit var barcodeEditIcon: ImageView

    private lateinit var scanFrameOverlay: ImageView

    private lateinit var imageContainer: LinearLayout
    private lateinit var capturedImagePreview: ImageView

    private lateinit var referenceImageOverlay: ImageView

    private var isFlashOn = false

    private val cameraConfig = CaptureConfig()

    fun getCameraConfig(): CaptureConfig {
        // The same instance is returned on every call, so changes made by callers persist for this
        // activity.
        return cameraConfig // Simply return the existing instance
    }

    lateinit var submitButton: Button

    private var lastDetectedBarcode: String? = null

    private var appUUID: String? = null
    private val UUID_KEY = "app_uuid"

    private var isManuallyUpdated = false

    // After a successful auto-focus, switch back to continuous focus following a short delay
    private val autoFocusCallback = Camera.AutoFocusCallback { success, _ ->
        if (success) {
            Log.d("Focus", "Auto-focus successful")
            // The reset runs 2000 ms later on the main looper, so the manually focused area holds
            // for two seconds before continuous focus takes over again.
            Handler(Looper.getMainLooper()).postDelayed({
                val params = camera.parameters
                // Continuous picture focus is set only when the device lists it; otherwise the
                // camera stays in whatever mode the tap-to-focus left it.
                if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    // Clearing focus and metering areas drops the tapped region, so the camera
                    // goes back to choosing its own areas instead of staying locked on the old tap
                    // point.
                    params.focusAreas = null
                    params.meteringAreas = null
                    // The edited parameters take effect only when assigned back to the camera;
                    // changing the copy from camera.parameters alone does nothing.
                    camera.parameters = params
                    Log.d("Focus", "Returned to continuous focus mode after delay")
                }
            }, 2000L)
        } else {
            // A failed auto-focus schedules no reset, so the focus mode set before the call is
            // kept.
            Log.w("Focus", "Auto-focus failed")
        }
    }

    private var hasUnsavedChanges: Boolean = false

    private var isEditing = true

    @RequiresApi(26)
    private lateinit var dataFieldsContainer: View
    private lateinit var steadyCaptureMessage: TextView

    override fun onBackPressed() {
        // The data is cleared and RESULT_CANCELED is set after the super call, so the caller sees
        // a cancel result whatever the default back handling did.
        super.onBackPressed()
        // Clear data and reset fields when the user presses the back button
        clearDataAndFields()
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        var mlkitval = false
    }
}
