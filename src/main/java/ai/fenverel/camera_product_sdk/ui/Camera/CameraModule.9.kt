package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.utils.SharedData
import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.camera_ai.CameraPreview
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CameraModule : AppCompatActivity() {

    private lateinit var preview: CameraPreview
    private var cameraPreview: CameraPreview? = null

    private lateinit var capturedImagePreview: ImageView  // ImageView that shows the captured image preview
    private lateinit var fullScreenImageView: ImageView  // ImageView that displays the captured image in full screen
    private lateinit var mrpTextView: TextView  // TextView to display the Maximum Retail Price (MRP)
    private lateinit var qtyTextView: TextView  // TextView to display the quantity
    private lateinit var manufacturingDateTextView: TextView  // TextView to display the manufacturing date
    private lateinit var expiryDateTextView: TextView  // TextView to display the expiry date
    private lateinit var batchNumberTextView: TextView  // TextView to display the batch number
    private lateinit var barcodeNumberTextView: TextInputEditText  // EditText to display and edit the barcode number
    var appUUID: String? = null

    private val UUID_KEY = ""
    private var hasUnsavedChanges = false  // Flag to track if there are unsaved changes

    /**
     * Commits any open edits into their TextViews, saves and returns the result, and uploads only
     * the changed fields.
     */
    private fun submitActual(mrpEditText: EditText, quantityEditText: EditText, batchEditText: EditText) {
        // Hide the preview immediately
        try {
            // Run the image view updates on the UI thread
            runOnUiThread {
                // Hide everything immediately without animation delay
                capturedImagePreview.visibility = View.GONE
                fullScreenImageView.visibility = View.GONE

                // Clear drawables to free memory immediately
                capturedImagePreview.setImageDrawable(null)
                fullScreenImageView.setImageDrawable(null)
            }

            // Hide data fields
            hideDataFields()

            // Hide overlay immediately
            if (::preview.isInitialized) {
                preview.resetToPreview()
            } else if (cameraPreview != null) {
                cameraPreview?.resetToPreview()
            }
        } catch (e: Exception) {
            // A failure while hiding the preview is logged and does not stop the submit.
            Log.e("submitactual", "Error during submit: ${e.message}", e)
        }

        // A field still in edit mode is copied, trimmed, into its TextView, so the values read
        // below reflect the user's edits.
        if (mrpEditText.visibility == View.VISIBLE) {
            val newMrp = mrpEditText.text.toString().trim()
            mrpTextView.text = newMrp
            mrpEditText.visibility = View.GONE
            mrpTextView.visibility = View.VISIBLE
            mrpEditText.clearFocus()
            hideKeyboard(mrpEditText)
        }

        // Update other fields if they are visible
        if (quantityEditText.visibility == View.VISIBLE) {
            val newQty = quantityEditText.text.toString().trim()
            qtyTextView.text = newQty
            quantityEditText.visibility = View.GONE
            qtyTextView.visibility = View.VISIBLE
            quantityEditText.clearFocus()
            hideKeyboard(quantityEditText)
        }

        // Handle batch number
        if (batchEditText.visibility == View.VISIBLE) {
            val newBatch = batchEditText.text.toString().trim()
            batchNumberTextView.text = newBatch
            batchEditText.visibility = View.GONE
            batchNumberTextView.visibility = View.VISIBLE
            batchEditText.clearFocus()
            hideKeyboard(batchEditText)
        }

        if (barcodeNumberTextView.visibility == View.VISIBLE) {
            val newBarcode = barcodeNumberTextView.text.toString().trim()
            // Only set the barcode if it's new and non-empty
            if (newBarcode.isNotEmpty() && lastDetectedBarcode == null) {
                barcodeNumberTextView.setText(newBarcode)
                lastDetectedBarcode = newBarcode
                SharedData.eancode = newBarcode
                // Save the barcode to shared preferences
                updateSharedPreference("previousBarcodeNumber", newBarcode)
            }
            barcodeNumberTextView.visibility = View.GONE
            barcodeNumberTextView.visibility = View.VISIBLE
            barcodeNumberTextView.clearFocus()
            hideKeyboard(barcodeNumberTextView)
        }

        // Reset the UUID after submitting to ensure the next session has a fresh UUID
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        // Clear the old UUID from preferences to force creation of a new one
        sharedPreferences.edit().remove(UUID_KEY).apply()
        // Generate a new UUID for the next session
        appUUID = getOrGenerateUUID()
        Log.d("UUID", "New UUID generated on submit: $appUUID")

        // Cleared before the upload so that leaving the screen afterwards is not treated as having
        // pending edits.
        hasUnsavedChanges = false

        // Blank text, such as "  ", is stored as "", so every SharedData field is non-null from
        // here on.
        SharedData.mrp = mrpTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.qty = qtyTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.mfd = manufacturingDateTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.exp = expiryDateTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.batch = batchNumberTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.eancode = barcodeNumberTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        
        // Persist the result to SharedPreferences
        val scanResultPrefs = getSharedPreferences("ril_scan_result", MODE_PRIVATE)
        // Results are persisted and returned before any upload runs, so the caller sees them even
        // if the upload fails.
        scanResultPrefs.edit().apply {
            putString("mrp", SharedData.mrp ?: "")
            putString("qty", SharedData.qty ?: "")
            putString("mfg_date", SharedData.mfd ?: "")
            putString("expiry_date", SharedData.exp ?: "")
            putString("batch_no", SharedData.batch ?: "")
            putString("ean_code", SharedData.eancode ?: "")
            // has_result is always set to true, even when every field is empty.
            putBoolean("has_result", true)
            apply()
        }

        // Send result back to calling activity
        val intent = Intent().apply {
            putExtra("mrp", SharedData.mrp ?: "")
            putExtra("qty", SharedData.qty ?: "")
            putExtra("mfd", SharedData.mfd ?: "")
            putExtra("exp", SharedData.exp ?: "")
            putExtra("batch", SharedData.batch ?: "")
            putExtra("ean", SharedData.eancode ?: "")
        }
        // Set before any finish in resetUIAfterSubmission, so the calling activity receives this
        // intent.
        setResult(Activity.RESULT_OK, intent)
        Log.d("ScannerBridge", "Scan result saved to SharedPreferences before resetToPreview()")

        // Barcode is left out of this check, so a submit where only the barcode changed takes the
        // early return below and is never uploaded.
        val hasChanges = SharedData.mrp != SharedData.inimrp ||
                SharedData.mfd != SharedData.inimfd ||
                SharedData.qty != SharedData.iniqty ||
                SharedData.exp != SharedData.iniexp ||
                SharedData.batch != SharedData.inibatch

        Log.d("uploadData", "Has Changes: $hasChanges")

        // With no field changes, the UI is reset with its default finish behaviour, and no upload
        // is started.
        if (!hasChanges) {
            Log.d("uploadData", "No updates detected. Exiting.")
            resetUIAfterSubmission()
            return
        }

        // Retrieve the text from MFD and EXP TextViews
        val mfd = manufacturingDateTextView.text.toString()
        val exp = expiryDateTextView.text.toString()


        // Log for debugging
        Log.d("uploadData", "MFD: $mfd, EXP: $exp")

        // Collect only the changed values
        val updatedDataMap = mutableMapOf<String, String>()

        // Only fields that differ from their ini values go into the map; for example, if only MRP
        // went from "100" to "120", the map is {mrp=120}.
        if (SharedData.mrp != SharedData.inimrp) {
            Log.d("uploadData", "MRP added to update map. ${SharedData.mrp}")
            updatedDataMap["mrp"] = SharedData.mrp ?: ""
            Log.d("uploadData", "MRP added to update map.")
        }
        if (SharedData.qty != SharedData.iniqty) {
            updatedDataMap["qty"] = SharedData.qty ?: ""
            Log.d("uploadData", "Qty added to updated map.")
        }
        if (SharedData.mfd != SharedData.inimfd) {
            updatedDataMap["mfg_date"] = SharedData.mfd ?: ""
            Log.d("uploadData", "MFG Date added to update map.  $updatedDataMap[\"mfg_date\"]")
        }
        if (SharedData.exp != SharedData.iniexp) {
            updatedDataMap["expiry_date"] = SharedData.exp ?: ""
            Log.d("uploadData", "EXP Date added to update map.")
        }
        if (SharedData.batch != SharedData.inibatch) {
            updatedDataMap["batch_no"] = SharedData.batch ?: ""
            Log.d("uploadData", "Batch No added to update map.")
        }
        // Barcode is sent under "barcode_no", while the prefs above store it as "ean_code".
        if (SharedData.eancode != SharedData.inibarcode) {
            updatedDataMap["barcode_no"] = SharedData.eancode ?: ""
            Log.d("uploadData", "Barcode added to update map.")
        }
        // Perform the upload with only changed values
        if (updatedDataMap.isNotEmpty()) {
            // This scope is not tied to the activity, so the upload keeps running after the screen
            // finishes.
            CoroutineScope(Dispatchers.IO).launch {
                CameraModuleSubmitActualUpload(this@CameraModule, updatedDataMap)
            }
        } else {
            Log.d("uploadData", "No updates found to upload.")
        }

        Log.d("uploadData", "Resetting UI immediately for smooth transition")
        // Reset UI without delay
        resetUIAfterSubmission(shouldFinish = updatedDataMap.isEmpty())
    }

    private var lastDetectedBarcode: String? = null

}
