package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.graphics.Rect
import android.hardware.Camera
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText

class CameraModule : AppCompatActivity()  {

    private var isFlashOn = false
    private var lastDetectedBarcode : String? =null
    private lateinit var camera: Camera
    private lateinit var fullScreenImageView: ImageView
    private lateinit var flashButton: ImageButton
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton
    private lateinit var barcodeNumberTextView: TextInputEditText
    private lateinit var capturedImagePreview: ImageView
    private lateinit var steadyCaptureMessage: TextView

    @RequiresApi(Build.VERSION_CODES.O)
    private lateinit var dataFieldsContainer: View



    private fun toggleFlash() {
        try {
            val params = camera.parameters

            // Check if the device supports flash modes like torch
            val supportedFlashModes = params.supportedFlashModes
            // Only torch mode is used, so devices with flash but no continuous torch fall through
            // to the unsupported branch.
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if (isFlashOn) {
                    // If flash is currently ON, turn it OFF
                    params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                    isFlashOn = false
                    flashButton.setImageResource(R.drawable.ic_flash_off)  // Update the button icon to flash off
                    Log.d("Flash", "Flash turned OFF")
                } else {
                    // If flash is currently OFF, turn it ON (use torch mode for continuous light)
                    params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    isFlashOn = true
                    flashButton.setImageResource(R.drawable.ic_flash_on)  // Update the button icon to flash on
                    Log.d("Flash", "Flash turned ON")
                }
                // Changes to params take effect only once written back; the flag and icon are
                // updated before this, so if it throws they can disagree with the hardware.
                camera.parameters = params  // Apply the updated flash mode
            } else {
                // Device doesn't support torch (continuous flash)
                showToast("Flash not supported on this device")
                Log.w("Flash", "Flash not supported on this device")
            }
        } catch (e: Exception) {
            Log.e("Flash", "Error toggling flash: ${e.message}")
            showToast("Error controlling flash")
        }
    }

    private fun initializeFlash() {
        try {
            val params = camera.parameters
            val supportedFlashModes = params.supportedFlashModes

            // Same torch check as toggleFlash, so the button is hidden on exactly the devices
            // where toggling would only report unsupported.
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                // Set flash to OFF by default
                params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera.parameters = params
                isFlashOn = false
                flashButton.setImageResource(R.drawable.ic_flash_off)
                Log.d("Flash", "Flash initialized in OFF state")
            } else {
                // Device doesn't support flash - hide the button
                flashButton.visibility = View.GONE
                Log.w("Flash", "Flash not supported, hiding flash button")
            }
        } catch (e: Exception) {
            Log.e("Flash", "Error initializing flash: ${e.message}")
            // Any failure reading or writing parameters also hides the button, so the user never
            // gets a control that cannot work.
            flashButton.visibility = View.GONE
        }
    }

    /**
     * Maps a tap in view pixels to the legacy Camera area space of -1000..1000 on both axes,
     * centred on the touch point.
     */
    private fun calculateTapArea(x: Float, y: Float, width: Int, height: Int): Rect {
        val focusAreaSize = 300

        // Convert the (x, y) from screen coordinates to camera coordinates (-1000 to 1000)
        val left = ((x / width) * 2000 - 1000).toInt() - focusAreaSize / 2
        val top = ((y / height) * 2000 - 1000).toInt() - focusAreaSize / 2
        val right = left + focusAreaSize
        val bottom = top + focusAreaSize

        // Each edge is clamped on its own, so near a border the square shrinks instead of
        // shifting; a tap at the very edge can leave a rect 150 wide rather than 300.
        return Rect(
            left.coerceIn(-1000, 1000),
            top.coerceIn(-1000, 1000),
            right.coerceIn(-1000, 1000),
            bottom.coerceIn(-1000, 1000)
        )
    }

    private fun setFocusArea(focusRect: Rect) {
        try {
            val params = camera.parameters
            // Devices reporting zero focus areas ignore the tap entirely rather than throwing from
            // setParameters.
            if (params.maxNumFocusAreas > 0) {
                // Weight 1000 is the highest the legacy API accepts; with a single area the weight
                // has no rival to compete against.
                params.focusAreas = listOf(Camera.Area(focusRect, 1000))  // Create a new Area object
                params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO  // Set focus mode to auto
                camera.parameters = params
                // The callback runs later, after this method returns, and writes back the same
                // params object captured here, so any parameter changed elsewhere in between is
                // overwritten by this snapshot.
                camera.autoFocus { success, _ ->  // Perform autofocus
                    if (success) {
                        Log.d("ontap ", "Focus Achieved")
                    } else {
                        Log.d("ontap ", "Focus Failed")
                    }
                    // Auto mode only holds focus once; switching back lets the preview keep
                    // refocusing after the tap-driven focus completes.
                    params.focusMode =
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE  // Reset focus mode for further actions
                    camera.parameters = params
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A touch outside the focused view drops focus and the keyboard; the event is still passed on
     * so taps on other views behave normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view != null) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                // Raw coordinates are screen-based, matching the global rect used for the hit
                // test.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    view.clearFocus()
                    hideKeyboard(view)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private fun showDataFields() {
        // Posted to the UI thread so it can be called from camera or preview callbacks running
        // elsewhere.
        runOnUiThread {
            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.VISIBLE
            showEditIconsAndSubmitButton()

            val bottomSheetContainer = findViewById<FrameLayout>(R.id.bottom_sheet_container)
            bottomSheetContainer.visibility = View.VISIBLE
            findViewById<View>(R.id.scan_frame_overlay).visibility = View.GONE
            dataFieldsContainer.visibility = View.VISIBLE
            steadyCaptureMessage.visibility = View.GONE
            barcodeNumberTextView.visibility = View.VISIBLE
            submitButton.visibility = View.VISIBLE
            recaptureButton.visibility = View.VISIBLE
            multicaptureButton.visibility = View.VISIBLE
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun hideDataFields() {
        runOnUiThread {
            dataFieldsContainer.visibility = View.GONE
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun BarcodeCheck(data: ByteArray, previewSize: Camera.Size) {

        // Sets a shared flag that other code reads; nothing in this method examines the frame
        // data.
        SharedData.shouldProcess = true
        Log.d("BarcodeCheck", "Barcode detected: $lastDetectedBarcode. Proceeding with image processing.")
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Suppress("DEPRECATION")
    private fun processFrameForBarcode(data: ByteArray, previewSize: Camera.Size) {
    }





}
