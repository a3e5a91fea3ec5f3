/*
 * Saves the scan fields held in SharedData as one JSON object in the app's cache directory, and
 * loads them back into SharedData on a later run. It also keeps an in-memory bitmap slot and a
 * camera-active flag that other code reads. saveCache turns each null string into "", so after a
 * save and load a null comes back as an empty string, not null. Every method catches its own
 * exceptions and logs them, so callers never see a failure; loadCache reports one only through its
 * false result.
 */
package ai.fenverel.camera_product_sdk.cache

import ai.fenverel.camera_product_sdk.utils.SharedData
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

object CacheManager {

    private const val CACHE_FILE_NAME = "cache_data.json"
    private const val IMAGE_CACHE_FILE = "cached_image.jpg"

    /**
     * Other code can read this, but only this object can write it, and here only clearImageCache
     * does so, setting it to null.
     */
    var cachedBitmap: Bitmap? = null
        private set
    /**
     * Starts as true and changes only through setCameraState.
     */
    var isCameraActive: Boolean = true // Camera state tracking
        private set

    fun saveCache(context: Context) {
        try {
            val jsonObject = JSONObject().apply {
                // Null values are written as "", so each key is always present in the file.
                put("mrp", SharedData.mrp ?: "")
                put("qty", SharedData.qty ?: "")
                put("mfd", SharedData.mfd ?: "")
                put("exp", SharedData.exp ?: "")
                put("batch", SharedData.batch ?: "")
                put("eancode", SharedData.eancode ?: "")
                put("visibility", SharedData.visibility)
                put("imgbitcode", SharedData.imgbitcode ?: "")
                Log.d("CacheManager", "Saving imgbitcode (length: ${SharedData.imgbitcode?.length})")            }

            val file = File(context.cacheDir, CACHE_FILE_NAME)
            // Replaces any earlier file, and use closes the stream even when the write throws.
            FileOutputStream(file).use { it.write(jsonObject.toString().toByteArray()) }

            Log.d("CacheManager", "Cache saved successfully.")
        } catch (e: Exception) {
            Log.e("CacheManager", "Error saving cache: ${e.message}")
        }
    }

    fun loadCache(context: Context): Boolean {
        return try {
            val file = File(context.cacheDir, CACHE_FILE_NAME)
            // An absent or empty file returns false before any SharedData field is touched.
            if (!file.exists()) return false

            val jsonString = file.readText()
            if (jsonString.isEmpty()) return false

            // A malformed file throws here, before any field is assigned, and the catch returns
            // false.
            val jsonObject = JSONObject(jsonString)
            // optString gives "" for a missing key, so a file without some keys still loads and
            // returns true.
            SharedData.mrp = jsonObject.optString("mrp", "")
            SharedData.qty = jsonObject.optString("qty", "")
            SharedData.mfd = jsonObject.optString("mfd", "")
            SharedData.exp = jsonObject.optString("exp", "")
            SharedData.batch = jsonObject.optString("batch", "")
            SharedData.eancode = jsonObject.optString("eancode", "")
            // Falls back to false when the key is absent.
            SharedData.visibility= jsonObject.optBoolean("visibility", false)
            SharedData.imgbitcode = jsonObject.optString("imgbitcode", "")
            Log.d("CacheManager", "Loaded imgbitcode (length: ${SharedData.imgbitcode?.length})")

            true
        } catch (e: Exception) {
            Log.e("CacheManager", "Error loading cache: ${e.message}")
            false
        }
    }

    fun clearCache(context: Context) {
        try {
            val file = File(context.cacheDir, CACHE_FILE_NAME)
            // The result of delete is not checked here; the exists check below logs whether the
            // file is gone.
            if (file.exists()) {
                file.delete()
                Log.d("CacheManager", "Cache cleared successfully.")
            }

            // Verify if file was deleted
            if (!file.exists()) {
                Log.d("CacheManager", "Cache file does not exist after deletion.")
            } else {
                Log.d("CacheManager", "Cache file still exists after deletion!")
            }
        } catch (e: Exception) {
            Log.e("CacheManager", "Error clearing cache: ${e.message}")
        }
    }

    // Function to clear image cache
    fun clearImageCache() {
        cachedBitmap = null
        Log.d("CacheManager", "Image cache cleared")
    }

    // Camera state management
    fun setCameraState(isActive: Boolean) {
        isCameraActive = isActive
        Log.d("CacheManager", "Camera state set to: $isActive")
    }
}
