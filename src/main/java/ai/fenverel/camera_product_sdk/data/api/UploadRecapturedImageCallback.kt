/*
 * Turns the server's reply to a recaptured image upload into shared product state, following the
 * same path as UploadImageCallback. OkHttp calls onFailure or onResponse on a background thread. A
 * successful JSON reply swaps the capture button for the submit button on the UI thread, writes
 * the metadata fields into SharedData as working and ini* values, and adds the metadata id to
 * MediaAPI.metadataIdMap before reporting success. It differs in defaulting qty to "0", passing
 * the bare exception message on network failure, and showing "Unknown error" for an empty error
 * body.
 */
package ai.fenverel.camera_product_sdk.data.api

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.utils.SharedData

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * OkHttp callback for a recaptured image upload; like the first upload it clears
 * SharedData.isProcessing on every path and records the initial values, qty and barcode too.
 */
class UploadRecapturedImageCallback(
    private val startTime: Long,
    private val callback: (Boolean, String?) -> Unit,
    private val activity: Activity,
    private val lastDetectedBarcode: String?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val endTime = System.currentTimeMillis()
        val durationMs = endTime - startTime
        // Seconds with three decimals, e.g. 250 ms becomes "0.250"; the decimal separator follows
        // the device's default locale.
        val duration = String.format("%.3f", durationMs / 1000.0)
        Log.d("ImageUploadSDK", "API call failed, Duration: ${duration}s (${durationMs}ms)")
        Log.d("ImageUploadSDK", "error:${e.message}")
        SharedData.isProcessing = false
        Log.d("uploadRecapturedImage","API processing failed - isProcessing set to false")
        // e.message may be null, which the String? parameter allows; this is also reached from
        // onResponse when reading the body fails.
        callback(false, e.message)
    }

    override fun onResponse(call: Call, response: okhttp3.Response) {
        val endTime = System.currentTimeMillis()
        val durationMs = endTime - startTime
        val duration = String.format("%.3f", durationMs / 1000.0)
        Log.d("ImageUploadSDK", "API Response Time: ${duration}s (${durationMs}ms)")
        // Read once and kept, since the body stream cannot be consumed twice; a null body becomes
        // empty, and a connection that breaks while it is read is a network failure.
        val responseBody = try { response.body?.string() ?: "" } catch (e: IOException) { return onFailure(call, e) }
        if (response.isSuccessful) {
            try {
                // Only the first and last characters are checked, so surrounding whitespace sends
                // even valid JSON to the invalid-format branch.
                if (responseBody.startsWith("{") && responseBody.endsWith("}")) {
                    // Matching braces around malformed content, e.g. "{bad}", throw JSONException
                    // here and are reported as a parse failure.
                    val jsonObject = JSONObject(responseBody)
                    Log.d("uploaderror",jsonObject.toString())
                    // Without a "metadata" object this and the fields below take their defaults.
                    val metadata = jsonObject.optJSONObject("metadata") ?: JSONObject()
                    val metadataId = metadata.optString("metadata_id", "N/A")
                    // Runs later on the main thread, so the button swap and toast are not ordered
                    // with the SharedData writes or the callback below.
                    activity.runOnUiThread {
                        (activity.findViewById<ImageButton>(R.id.captureButton)).visibility = View.GONE
                        (activity.findViewById<Button>(R.id.submitButton)).visibility = View.VISIBLE
                        Toast.makeText(activity, "Api response time: $duration s", Toast.LENGTH_LONG).show()
                    }
                    // A numeric mrp such as 45 or "45" becomes "45.0"; a missing or non-numeric
                    // one becomes "0.0".
                    val mrp = metadata.optDouble("mrp", 0.0).toString()
                    // A missing qty gives "0" here, so a reply without metadata leaves both
                    // SharedData.qty and iniqty at "0".
                    val qty = metadata.optString("qty", "0")
                    val mfgDate = metadata.optString("mfg_date", "N/A")
                    val expDate = metadata.optString("expiry_date", "N/A")
                    val batch = metadata.optString("batch_no", "N/A")

                    val metadataMap = mutableMapOf(
                        "MRP" to mrp,
                        "qty" to qty,
                        "Mfg. Date" to mfgDate,
                        "Exp. Date" to expDate,
                        "Batch No" to batch,
                        "Metadata ID" to metadataId
                    )
                    // Locked on the collection because several calls can complete on concurrent
                    // OkHttp threads; the "N/A" default id is added as well.
                    synchronized(MediaAPI.metadataIdMap) {
                        MediaAPI.metadataIdMap.add(metadataId)
                    }
                    SharedData.mrp = mrp
                    SharedData.qty = qty
                    SharedData.mfd = mfgDate
                    SharedData.exp = expDate
                    SharedData.batch = batch
                    SharedData.metadataId = metadataId
                    // Set initial values
                    SharedData.iniqty = qty
                    SharedData.inimrp = mrp
                    SharedData.inimfd = mfgDate
                    SharedData.iniexp = expDate
                    SharedData.inibatch = batch
                    // Set barcode values
                    SharedData.eancode = lastDetectedBarcode
                    SharedData.inibarcode = lastDetectedBarcode

                    // Set visibility to true
                    SharedData.visibility = true
                    // Cleared after every SharedData write and before the callback, keeping the
                    // order used on the failure paths.
                    SharedData.isProcessing = false
                    Log.d("uploadRecapturedImage","API processing completed - isProcessing set to false")
                    callback(true, "Details stored globally.")
                } else {
                    SharedData.isProcessing = false
                    Log.d("uploadRecapturedImage","API processing error - isProcessing set to false")
                    callback(false, "Invalid JSON response")
                }
            } catch (e: JSONException) {
                SharedData.isProcessing = false
                Log.d("uploadRecapturedImage","API processing parse error - isProcessing set to false")
                callback(false, "Failed to parse JSON")
            }
        } else {
            // An empty body, including a null one turned empty above, is reported as "Unknown
            // error", e.g. a 503 with no body ends in "Response body: Unknown error".
            val errorBody = if (responseBody.isEmpty()) "Unknown error" else responseBody
            SharedData.isProcessing = false
            Log.d("uploadRecapturedImage","API processing upload failed - isProcessing set to false")
            callback(false, "Upload failed: ${response.message}, Response body: $errorBody")
        }
    }
}
