package ai.fenverel.camera_product_sdk.data.api

import android.util.Log

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Posts {"env_id": envId} as JSON to url on the IO dispatcher; errors are only logged, never
 * thrown to the caller.
 */
suspend fun updateProductStatus(envId: String, url: String): Int? = withContext(Dispatchers.IO) {
    // A new client is built on each call.
    val client = OkHttpClient()

    // Log method start and envId
    Log.d("updateProductStatus", "Starting updateProductStatus method")
    Log.d("updateProductStatus", "env_id: $envId")

    // Create JSON object to send as request body
    val jsonBody = JSONObject().apply {
        put("env_id", envId)
    }

    // Create the RequestBody using OkHttp's new method
    val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
    val requestBody = jsonBody.toString().toRequestBody(mediaType)

    // Create the request
    val request = Request.Builder()
        .url(url)
        .post(requestBody)
        .build()

    try {
        // Execute the request and get the response
        val response: Response = client.newCall(request).execute()
        val responseBody = response.body?.string()


        // Non-2xx responses are logged and not treated as exceptions.
        if (!response.isSuccessful) {
            Log.d("updateProductStatus", "Request failed: ${response.code} - ${response.message}")
        } else {
            Log.d("updateProductStatus", "Request successful: ${response.code}")
            Log.d("updateProductStatus", "Response body: $responseBody")
        }
    } catch (e: IOException) {
        // Handle error
        Log.d("updateProductStatus", "Error during request execution: ${e.message}")
    }
}
