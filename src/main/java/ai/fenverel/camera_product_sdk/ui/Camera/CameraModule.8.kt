package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.cache.CacheManager
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.camera_ai.CameraPreview
import com.google.android.material.textfield.TextInputEditText

class CameraModule : AppCompatActivity() {

    private val REQUEST_CODE_CAMERA_PERMISSION = 1001


    private var capturedImages: MutableList<Bitmap> = mutableListOf()

    private lateinit var preview: CameraPreview

    // UI Components
    private lateinit var fullScreenImageView: ImageView
    private lateinit var captureButton: ImageButton
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton
    private lateinit var mrpTextView: TextView
    private lateinit var qtyTextView: TextView
    private lateinit var manufacturingDateTextView: TextView
    private lateinit var expiryDateTextView: TextView
    private lateinit var batchNumberTextView: TextView
    private lateinit var barcodeNumberTextView: TextInputEditText
    private lateinit var scanFrameOverlay: ImageView
    private lateinit var capturedImagePreview: ImageView
    private var cameraPreview: CameraPreview? = null
    lateinit var submitButton: Button
    private var lastDetectedBarcode: String? = null
    var appUUID: String? = null
    private val UUID_KEY = ""


    /**
     * Resets the capture screen back to live preview and wipes every piece of per-scan state. All
     * UI and state work runs inside one runOnUiThread block, so the view updates, data clearing
     * and preview restart happen in a fixed order on the main thread.
     */
    private fun resetUIAfterSubmission(shouldFinish: Boolean = true) {
        Log.d("resetToPreview", "=== STARTING UI RESET ===")
        Log.d("resetToPreview", "Resetting to camera preview mode")

        // This try only catches failures in posting the block. An exception thrown inside the
        // runOnUiThread lambda is raised on the main thread and is not caught here.
        try {
            // Reset UI elements on the main thread first
            Log.d("resetToPreview", "About to reset UI elements on main thread FIRST")
            runOnUiThread {
                Log.d("resetToPreview", "Inside runOnUiThread - resetting UI elements")

                // Show capture button
                val captureButton = findViewById<ImageButton>(R.id.captureButton)
                captureButton.setImageResource(R.drawable.neoicon)
                captureButton.visibility = View.VISIBLE
                Log.d("resetToPreview", "Capture button set to visible")

                // Hide other buttons
                val recaptureButton = findViewById<ImageButton>(R.id.recaptureButton)
                recaptureButton.visibility = View.GONE
                Log.d("resetToPreview", "Recapture button set to gone")

                val multicaptureButton = findViewById<ImageButton>(R.id.multicaptureButton)
                multicaptureButton.visibility = View.GONE
                Log.d("resetToPreview", "Multicapture button set to gone")

                // Hide submit button
                val submitButton = findViewById<Button>(R.id.submitButton)
                submitButton.visibility = View.GONE
                Log.d("resetToPreview", "Submit button set to gone")

                // Hide image views
                fullScreenImageView.visibility = View.GONE
                capturedImagePreview.visibility = View.GONE
                Log.d("resetToPreview", "Image views hidden")

                // Reset scan frame overlay
                updateScanFrameOverlayDrawable()
                scanFrameOverlay.visibility = View.VISIBLE
                Log.d("resetToPreview", "Scan frame overlay set to visible")

                // Hide bottom sheet within the same runOnUiThread block
                val bottomSheetContainer = findViewById<FrameLayout>(R.id.bottom_sheet_container)
                bottomSheetContainer.visibility = View.GONE
                Log.d("resetToPreview", "Bottom sheet container hidden")

                Log.d("resetToPreview", "=== UI RESET COMPLETED SUCCESSFULLY ===")

                // Clear data after the UI reset
                Log.d("resetToPreview", "Starting data cleanup after UI reset")

                // Update button visibility based on data state
                Log.d("resetToPreview", "Updating clear button visibility")
                // This runs after the views are hidden but before the stored values are cleared,
                // so the visibility it computes reflects the old data.
                updateClearButtonVisibility()

                // Reset SharedPreferences
                Log.d("resetToPreview", "Resetting shared preferences")
                resetSharedPreferences()

                // --- Additional clear operations ---
                // 1. Reset TextViews
                Log.d("resetToPreview", "Resetting text view values")
                resetTextViewValues()
                // 2. Set Visibility
                Log.d("resetToPreview", "Setting edit icons visibility")
                setEditIconsVisibilityBasedOnValues()
                // 3. Clear SharedData statics
                Log.d("resetToPreview", "Clearing shared data")
                // shouldProcess is cleared before SharedData.clear() and lastDetectedBarcode is
                // dropped. This way a detection callback that arrives mid-reset sees processing as
                // off, instead of being taken as a new scan.
                SharedData.shouldProcess = false
                lastDetectedBarcode = null
                SharedData.clear()
                // metadataId and capturing are set explicitly after clear(), so these values hold
                // after the reset whatever clear() itself touches.
                SharedData.metadataId = null
                SharedData.capturing = false
                Log.d("resetToPreview", "Capture flag cleared - isCapturing set to false")
                // 4. Clear Cache

                CacheManager.clearCache(this)
                SharedData.imagepreview = false
                // 5. Clear and regenerate the UUID
                appUUID=null
                Log.d("uploadImage", "uuid: $appUUID")

                appUUID = getOrGenerateUUID()
                Log.d("uploadImage", "uuid: $appUUID")

                // Reset camera preview last
                Log.d("resetToPreview", "Resetting camera preview last")
                // The camera is restarted only after all data is cleared, so the first frames of
                // the new preview never see the previous scan's state. The lateinit preview takes
                // precedence, and the nullable cameraPreview is used only when preview was never
                // assigned.
                if (::preview.isInitialized) {
                    preview.resetToPreview()
                    Log.d("resetToPreview", "Camera preview reset via preview.resetToPreview()")
                } else if (cameraPreview != null) {
                    cameraPreview?.resetToPreview()
                    Log.d("resetToPreview", "Camera preview reset via cameraPreview.resetToPreview()")
                }


                Log.d("resetToPreview", "=== COMPLETE RESET FINISHED ===")
                // With shouldFinish false the activity stays open on the reset preview. finish()
                // is called last so that the whole reset has run before the activity starts
                // closing.
                if (shouldFinish) {
                    finish()
                }
            }
        } catch (e: Exception) {
            Log.e("resetToPreview", "Error during UI reset: ${e.message}", e)
        }
    }

    /**
     * This is a lighter reset than resetUIAfterSubmission. It touches views and the camera only,
     * leaving SharedData, cache, preferences and the UUID as they are, and it does not reshow the
     * capture button.
     */
    private fun resetToPreviewMode() {
        try {
            runOnUiThread {

                // Hide all capture-related UI
                val recaptureButton = findViewById<ImageButton>(R.id.recaptureButton)
                recaptureButton.visibility = View.GONE

                val multicaptureButton = findViewById<ImageButton>(R.id.multicaptureButton)
                multicaptureButton.visibility = View.GONE

                val submitButton = findViewById<Button>(R.id.submitButton)
                submitButton.visibility = View.GONE

                // Hide image views, show preview overlay
                fullScreenImageView.visibility = View.GONE
                capturedImagePreview.visibility = View.GONE

                // Reset scan frame overlay
                updateScanFrameOverlayDrawable()
                scanFrameOverlay.visibility = View.VISIBLE


                // Reset camera preview if exists
                if (::preview.isInitialized) {
                    preview.resetToPreview()
                    Log.d("DishaFlow", "Camera preview reset")
                }

                Log.d("DishaFlow", "=== DISHA RESET COMPLETED ===")
            }
        } catch (e: Exception) {
            Log.e("DishaFlow", "Error during disha reset: ${e.message}", e)
        }
    }

    // Helper method to update scan frame overlay drawable
    private fun updateScanFrameOverlayDrawable() {
        // Clearing the background removes any drawable a capture state set, leaving only the
        // corner frame image.
        scanFrameOverlay.setBackground(null)
        scanFrameOverlay.setImageResource(R.drawable.scan_frame_corners)
        scanFrameOverlay.scaleType = ImageView.ScaleType.FIT_CENTER

        // The size and constraints are reapplied only when the overlay sits directly in a
        // ConstraintLayout. Otherwise the safe cast yields null and only the drawable changes.
        val layoutParams = scanFrameOverlay.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.let { params ->
            params.width = dpToPx(340)
            params.height = dpToPx(340)
            // Clearing topToBottom and bottomToTop drops any anchoring to sibling views, so that
            // the parent constraints below take effect alone.
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.setMargins(0, 0, 0, 0)
            scanFrameOverlay.layoutParams = params
            scanFrameOverlay.requestLayout()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // toInt() truncates the value. For example, 341 dp at density 2.625 gives 895.125, which
        // becomes 895 px.
        return (dp * density).toInt()
    }

    // Method to clear all captured data and fields
    private fun clearDataAndFields() {

        // clear() runs first, and the fields are then set to empty strings rather than null.
        // Readers of SharedData therefore get "" for these fields after this call.
        SharedData.clear()
        // Clear SharedData values
        SharedData.mrp = ""
        SharedData.qty = ""
        SharedData.mfd = ""
        SharedData.exp = ""
        SharedData.batch = ""
        SharedData.eancode = ""

        SharedData.visibility = false

        SharedData.metadataId=null
        SharedData.envid=null

        lastDetectedBarcode = null

        // Remove the stored UUID from SharedPreferences

        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        // apply() writes asynchronously. The key is gone from the in-memory preferences
        // immediately, but the disk write may land later.
        with(sharedPreferences.edit()) {
            remove(UUID_KEY)
            apply()
        }

        Log.d("ClearData", "All SharedData flags cleared including capture_type and isAccepted")

        // Clear UI fields
        runOnUiThread {
            mrpTextView.text = ""
            qtyTextView.text = ""
            manufacturingDateTextView.text = ""
            expiryDateTextView.text = ""
            batchNumberTextView.setText("")
            barcodeNumberTextView.setText("")
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // An empty grantResults means the request was interrupted. This is treated like a
            // denial, so the activity closes.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupCamera()
            } else {
                Toast.makeText(this, "Camera permission is required", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // Helper function to decode Base64 to Bitmap
    fun decodeBase64ToBitmap(base64String: String?): Bitmap? {
        return try {
            // Null and empty input return null without attempting a decode.
            if (base64String.isNullOrEmpty()) return null
            val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not a supported image. Invalid
            // Base64 throws instead, and the catch turns that into null as well.
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            Log.e("CacheManager", "Error decoding Base64 to Bitmap: ${e.message}")
            null
        }
    }

    override fun onStop() {
        super.onStop()
        // Stop the camera preview
        try {
            // This mirrors the reset order: the lateinit preview is preferred, and cameraPreview
            // is used only when preview is unassigned. Errors are logged so that onStop always
            // completes.
            if (::preview.isInitialized) {
                preview.stopPreview()
            } else {
                cameraPreview?.stopPreview()
            }
        } catch (e: Exception) {
            Log.e("CameraModule", "Error stopping camera preview in onStop: ${e.message}")
        }
        Log.d("camera","camera stop")
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun processImage(bitmap: Bitmap) {
        // Every processed bitmap is kept in capturedImages. Nothing in this class removes entries,
        // so the list grows with each capture.
        capturedImages.add(bitmap)

        runOnUiThread {
            fullScreenImageView.setImageBitmap(bitmap)
            fullScreenImageView.visibility = View.VISIBLE
            capturedImagePreview.visibility = View.GONE

            captureButton.visibility = View.GONE

            // Processing a capture hides the capture button, overlay and bottom sheet, leaving the
            // full-screen image as the only visible content until a reset restores the preview.
            hideEditIconsAndSubmitButton()


            findViewById<View>(R.id.scan_frame_overlay).visibility = View.GONE

            findViewById<FrameLayout>(R.id.bottom_sheet_container).visibility = View.GONE

        }
    }

}
