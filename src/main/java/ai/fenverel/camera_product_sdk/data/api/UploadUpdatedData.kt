/*
 * Sends a JSON POST with one record of updated key/value data, built from the session fields that
 * Orchestrator.passIntent stores in SharedData. The work runs on Dispatchers.IO, and only the
 * toasts switch to the main thread. SharedData must be filled before the call, or the body carries
 * whatever values it held last. The caller is suspended until the request finishes and its toast
 * has been shown.
 */
package ai.fenverel.camera_product_sdk.data.api

import ai.fenverel.camera_product_sdk.utils.SharedData
import ai.fenverel.camera_product_sdk.utils.TopToast
import android.app.Activity
import android.util.Log
import android.widget.Toast
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

// Function to upload updated data via POST request to the given URL
suspend fun uploadUpdatedData(url: String, data: Map<String, Any>, activity: Activity) {
    withContext(Dispatchers.IO) {
        val client = OkHttpClient()
        Log.d("uploaddataapi", "Starting uploadUpdatedData method")
        Log.d("uploaddataapi", "env_id: ${SharedData.envid}")

        // Prepare the request body
        val jsonBody = JSONObject().apply {
            put("client_name", "northwind")
            put("ean_code", SharedData.eancode)
            put("env_id", SharedData.envid)
            // If data has no "key_value" entry or that value is not a Map, this cast throws before
            // the try block, so the exception reaches the caller.
            put("key_value", JSONObject(data["key_value"] as Map<*, *>))
            put("token", SharedData.tokenid)
            put("request_id", SharedData.requestId)
        }

        // The body is serialized once, so the logged copy matches what is sent.
        val jsonString = jsonBody.toString()
        // The token is left out of the logged body
        Log.d("uploaddataapi", "Prepared JSON body: ${JSONObject(jsonString).apply { remove("token") }}")

        val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), jsonString)

        // Build the POST request
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()

        Log.d("uploaddataapi", "Request built: ${request.url}")

        try {
            Log.d("uploaddataapi", "Executing request")
            val response = client.newCall(request).execute()
            // The body is read before the status check so that both branches can log it.
            val responseBody = response.body?.string()

            if (!response.isSuccessful) {
                Log.d("uploaddataapi", "Request failed: ${response.code} - ${response.message}")
                Log.d("uploaddataapi", "Response body: $responseBody")
                // Toasts touch the UI, so they run on the main thread, and this IO block waits for
                // them.
                withContext(Dispatchers.Main) {
                    uploadFailedToast(activity, response)
                }
            } else {
                Log.d("uploaddataapi", "Request successful: ${response.code}")
                Log.d("uploaddataapi", "Response body: $responseBody")
                withContext(Dispatchers.Main) {
                    uploadSuccessToast(activity)
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught; any other exception from the call reaches the caller.
            Log.d("uploaddataapi", "Error during request execution: ${e.message}")
            withContext(Dispatchers.Main) {
                TopToast.show(activity, "Error uploading data", Toast.LENGTH_SHORT)
            }
        }
    }
}
