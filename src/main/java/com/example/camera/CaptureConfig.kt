/*
 * Saves camera JPEG bytes to app-private storage, decodes them, turns the bitmap upright from the
 * file's EXIF orientation tag, adds it to the caller's list and hands the saved file to MediaAPI
 * for upload. Both public methods follow that path and differ in the MediaAPI call and in success
 * handling. Upload results are moved onto the UI thread, where success runs onComplete and failure
 * plays a tone, shows the message and resets a CameraModule host. Failures before the handoff
 * instead clear the SharedData processing and capture flags.
 */
package com.example.camera

import ai.fenverel.camera_product_sdk.data.api.MediaAPI
import ai.fenverel.camera_product_sdk.ui.Camera.CameraModule
import ai.fenverel.camera_product_sdk.utils.SharedData
import ai.fenverel.camera_product_sdk.utils.TopToast
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.AudioManager
import android.media.ExifInterface
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class CaptureConfig {
    /**
     * Handles a first capture. The file must be written before rotation because
     * rotateImageToPortrait reads the orientation back from that file, not from the byte array.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun processCapturedImage(
        activity: Activity,
        data: ByteArray,
        capturedImages: MutableList<Bitmap>,
        priceValueText: TextView,
        qtyValueText: TextView,
        expiryValueText: TextView,
        mfdValueText: TextView,
        batchValueText: TextView,
        boundingBoxesList: List<Map<String, Any>>,
        lastDetectedBarcode: String?,
        userId: String?,
        onComplete: () -> Unit,
        barcodeValueText: Any
    ) {

        // Millisecond timestamp name, so two captures in the same millisecond share a name and the
        // second write replaces the first file.
        val fileName = "IMG_${System.currentTimeMillis()}.jpg"
        val imageFile = File(activity.filesDir, fileName)

        try {
            FileOutputStream(imageFile).use { outputStream ->
                outputStream.write(data)
            }

            // Kept as a handle so the callback can cancel it as soon as the upload answers,
            // instead of letting it run its full long duration.
            val processingToast =
                TopToast.showWithHandle(activity, "Processing...", Toast.LENGTH_LONG)

            // decodeByteArray returns null for bytes that are not a decodable image; passing that
            // to rotateImageToPortrait throws, which lands in the catch block below.
            val originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            val rotatedBitmap = rotateImageToPortrait(originalBitmap, imageFile.absolutePath)

            // Width over height of the upright image, e.g. a 4000x3000 frame tagged ROTATE_90
            // becomes 3000x4000 and logs 0.75.
            val aspectRatio = rotatedBitmap.width.toFloat() / rotatedBitmap.height
            Log.d(
                "ImageUpload",
                "Captured Image Aspect Ratio: $aspectRatio (${rotatedBitmap.width}x${rotatedBitmap.height})"
            )

            // Added before the upload starts, so the list keeps the bitmap even when the upload
            // later fails.
            capturedImages.add(rotatedBitmap)

            val sharedPreferences =
                activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            // Falls back to a fresh random UUID when no "app_uuid" is stored; it is not written
            // back here, so each such call gets a different value.
            val appUUID =
                sharedPreferences.getString("app_uuid", null) ?: UUID.randomUUID().toString()

            MediaAPI.uploadImage(
                boundingBoxesList,
                activity,
                imageFile,
                appUUID,
                priceValueText,
                expiryValueText,
                mfdValueText,
                batchValueText,
                lastDetectedBarcode,
                userId
            ) { success, message ->
                activity.runOnUiThread {
                    // Cancelled on both outcomes, before the branch.
                    processingToast.cancel()

                    if (success) {
                        onComplete()
                    } else {
                        // Play error sound when upload fails
                        val toneGenerator =
                            ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                        // This plays a 200 ms error tone on the notification stream at full volume.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, 200)
                        // Released once the tone has played, so no audio track is left behind.
                        Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)

                        Log.d("uploaderror", message.toString())
                        TopToast.show(activity, "Failed to upload image: $message", Toast.LENGTH_SHORT)
                        // Only a CameraModule host is reset; any other Activity keeps its state
                        // after the toast.
                        if (activity is CameraModule) {
                            activity.resetToInitialState()
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Covers writing, decoding, EXIF reading, rotation and preference access; upload
            // failures arrive only through the callback.
            e.printStackTrace()
            SharedData.isProcessing = false
            SharedData.isCapturing = false
            Log.e("CaptureConfig", "Exception during image processing - flags cleared")
            TopToast.show(activity, "Failed to save image", Toast.LENGTH_SHORT)
            if (activity is CameraModule) {
                activity.resetToInitialState()
            }
        }
    }

    /**
     * Same save, decode, rotate and append steps as processCapturedImage, but with no progress
     * toast and through MediaAPI.uploadRecapturedImage.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun processRecapturedImage(
        activity: Activity,
        data: ByteArray,
        capturedImages: MutableList<Bitmap>,
        priceValueText: TextView,
        qtyValueText: TextView,
        expiryValueText: TextView,
        mfdValueText: TextView,
        batchValueText: TextView,
        boundingBoxesList: List<Map<String, Any>>,
        lastDetectedBarcode: String?,
        userId: String?,
        onComplete: () -> Unit,
        barcodeValueText: Any
    ) {

        val fileName = "IMG_${System.currentTimeMillis()}.jpg"
        val imageFile = File(activity.filesDir, fileName)
        try {

            FileOutputStream(imageFile).use { outputStream ->
                outputStream.write(data)
            }

            val originalBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            val rotatedBitmap = rotateImageToPortrait(originalBitmap, imageFile.absolutePath)

            val aspectRatio = rotatedBitmap.width.toFloat() / rotatedBitmap.height
            Log.d(
                "ImageUpload",
                "Recaptured Image Aspect Ratio: $aspectRatio (${rotatedBitmap.width}x${rotatedBitmap.height})"
            )

            capturedImages.add(rotatedBitmap)

            // Upload image using MediaAPI
            val sharedPreferences =
                activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
            val appUUID =
                sharedPreferences.getString("app_uuid", null) ?: UUID.randomUUID().toString()

            MediaAPI.uploadRecapturedImage(
                boundingBoxesList,
                activity,
                imageFile,
                appUUID,
                priceValueText,
                expiryValueText,
                mfdValueText,
                batchValueText,
                lastDetectedBarcode,
                userId
            ) { success, message ->
                activity.runOnUiThread {
                    if (success) {
                        // Recapture mode is cleared only on success, so after a failed upload
                        // SharedData.isRecapture stays as it was.
                        SharedData.isRecapture = false
                        onComplete()

                    } else {
                        // Play error sound when upload fails
                        val toneGenerator =
                            ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_AUTOREDIAL_LITE, 200)
                        // Released once the tone has played, so no audio track is left behind.
                        Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)

                        Log.d("uploaderror", message.toString())
                        TopToast.show(activity, "Failed to upload image: $message", Toast.LENGTH_SHORT)
                        if (activity is CameraModule) {
                            activity.resetToInitialState()
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // Clears the same two flags as the first-capture path; isRecapture is left untouched.
            e.printStackTrace()
            SharedData.isProcessing = false
            SharedData.isCapturing = false
            Log.e("CaptureConfig", "Exception during recapture processing - flags cleared")
            TopToast.show(activity, "Failed to save image", Toast.LENGTH_SHORT)
            if (activity is CameraModule) {
                activity.resetToInitialState()
            }
        }
    }

    /**
     * Returns a new bitmap turned clockwise by the angle in the file's EXIF orientation tag; a
     * missing tag reads as ORIENTATION_NORMAL.
     */
    private fun rotateImageToPortrait(bitmap: Bitmap, imagePath: String): Bitmap {
        val exif = ExifInterface(imagePath)
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )

        val matrix = Matrix()
        // Only the three rotation values change the matrix; NORMAL, UNDEFINED and the flip or
        // transpose values leave it as identity, so those images keep their decoded orientation.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                matrix.postRotate(90f)
            }

            ExifInterface.ORIENTATION_ROTATE_180 -> {
                matrix.postRotate(180f)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                matrix.postRotate(270f)
            }
        }

        // With a 90 or 270 degree matrix the output's width and height are swapped relative to the
        // input; the true flag filters the resampled pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

}
