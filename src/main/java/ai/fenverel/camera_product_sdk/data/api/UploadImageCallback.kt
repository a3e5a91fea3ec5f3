/*
 * Turns the server's reply to a first image upload into shared product state. OkHttp calls
 * onFailure or onResponse on one of its background threads. A successful JSON reply swaps the
 * capture button for the submit button on the UI thread, copies the metadata fields into
 * SharedData as both working and ini* values, and records the metadata id in
 * MediaAPI.metadataIdMap before reporting success. Every other outcome reports failure with a
 * message, and the caller's callback always runs on that background thread.
 */
package ai.fenverel.camera_product_sdk.data.api

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.utils.SharedData
import ai.fenverel.camera_product_sdk.utils.TopToast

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
 * OkHttp callback for a first image upload; every outcome clears SharedData.isProcessing before
 * invoking callback exactly once with a success flag and message.
 */
class UploadImageCallback(
    private val startTime: Long,
    private val callback: (Boolean, String) -> Unit,
    private val activity: Activity,
    private val lastDetectedBarcode: String?
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val endTime = System.currentTimeMillis()
        val durationMs = endTime - startTime
        // Seconds with three decimals from the millisecond gap, e.g. 1345 ms gives "1.345";
        // String.format uses the default locale, so some devices print "1,345".
        val duration = String.format("%.3f", durationMs / 1000.0)
        Log.e("uploadImage", "API call failed, Duration: ${duration}s (${durationMs}ms), Error: ${e.message}")
        e.printStackTrace()
        SharedData.isProcessing = false
        Log.d("uploadImage", "API processing failed - isProcessing set to false")
        // e.message can be null, giving "Network error: null"; this method is also reached from
        // onResponse when reading the body fails.
        callback(false, "Network error: ${e.message}")
    }

    override fun onResponse(call: Call, response: okhttp3.Response) {
        val endTime = System.currentTimeMillis()
        val durationMs = endTime - startTime
        val duration = String.format("%.3f", durationMs / 1000.0)
        Log.d("uploadImage", "API Response Time: ${duration}s (${durationMs}ms)")
        // The body can be read only once, so it is captured here; a missing body becomes an empty
        // string and falls into the invalid-format branch. A connection that breaks while the body
        // is read is a network failure.
        val responseBody = try { response.body?.string() ?: "" } catch (e: IOException) { return onFailure(call, e) }
        if (response.isSuccessful) {
            try {
                Log.d("uploadImage", "API Response Body: $responseBody")
                // The check is on raw characters, so a body with leading or trailing whitespace
                // takes the invalid-format branch even when it is valid JSON.
                if (responseBody.startsWith("{") && responseBody.endsWith("}")) {
                    // Throws JSONException when the braces match but the content is malformed,
                    // e.g. "{bad}", which lands in the catch below.
                    val jsonObject = JSONObject(responseBody)
                    Log.d("uploadImage", "Parsed JSON Response: $jsonObject")
                    val metadata = jsonObject.optJSONObject("metadata") ?: JSONObject()
                    // Posted to the main thread and run later, so the button swap and toast are
                    // not ordered with the SharedData writes or the callback that follow.
                    activity.runOnUiThread {
                        (activity.findViewById<ImageButton>(R.id.captureButton)).visibility = View.GONE
                        (activity.findViewById<Button>(R.id.submitButton)).visibility = View.VISIBLE
                        TopToast.show(activity, "Api response time: $duration s", Toast.LENGTH_LONG)
                    }
                    // If "metadata" is absent, every field takes its default.
                    val mrp = metadata.optDouble("mrp", 0.0).toString()
                    val qty = metadata.optString("qty", "1")
                    val mfgDate = metadata.optString("mfg_date", "N/A")
                    val expDate = metadata.optString("expiry_date", "N/A")
                    val batch = metadata.optString("batch_no", "N/A")
                    val metadataId = metadata.optString("metadata_id", "N/A")
                    // Locked on the collection itself since calls can finish on concurrent OkHttp
                    // threads; the "N/A" default is added too when no id came back.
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
                    // Cleared only after all SharedData fields are written and just before the
                    // callback, the same order used on every failure path.
                    SharedData.isProcessing = false
                    Log.d("UploadImage", "metadataid:${SharedData.metadataId}")
                    Log.d("uploadImage", "API processing completed - isProcessing set to false")
                    callback(true, "Details stored globally.")
                } else {
                    Log.e("uploadImage", "Invalid JSON response format: $responseBody")
                    SharedData.isProcessing = false
                    Log.d("uploadImage", "API processing error - isProcessing set to false")
                    callback(false, "Invalid JSON response")
                }
            } catch (e: JSONException) {
                Log.e("uploadImage", "JSON Parsing Error: ${e.message}")
                e.printStackTrace()
                SharedData.isProcessing = false
                Log.d("uploadImage", "API processing parse error - isProcessing set to false")
                callback(false, "Failed to parse JSON")
            }
        } else {
            // Reuses the body captured above, because it cannot be read again; the failure message
            // carries both the status message and this body.
            Log.e("uploadImage", "Upload failed, HTTP Code: ${response.code}, Response Body: $responseBody")
            SharedData.isProcessing = false
            Log.d("uploadImage", "API processing upload failed - isProcessing set to false")
            callback(false, "Upload failed: ${response.message}, Response body: $responseBody")
        }
    }
}
