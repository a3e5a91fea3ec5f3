package com.example.camera_ai

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import java.io.IOException

/**
 * Shows the legacy camera's live preview in a SurfaceView, which CameraModule adds to its
 * camera_preview frame, and swaps it for the captured photo and back.
 */
@Suppress("DEPRECATION")
class CameraPreview(
    context: Context,
    private val camera: Camera,
    previewFrame: FrameLayout,
    private val fullScreenImageView: ImageView,
    private val capturedImagePreview: ImageView,
    private val onPreviewStarted: () -> Unit
) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        // Registering the callback is what starts the preview, because the camera can only be
        // attached once surfaceCreated reports a live surface.
        holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera.setPreviewDisplay(holder)
            camera.startPreview()
            // This runs only after startPreview succeeded. On an IOException it is never called,
            // and only the log line shows the failure.
            onPreviewStarted()
        } catch (e: IOException) {
            Log.e("CameraPreview", "Error starting camera preview: ${e.message}")
        }
    }

    /**
     * Size changes are ignored and the preview is not restarted.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The preview is stopped when the surface goes away. Only surfaceCreated or resetToPreview
        // starts it again.
        stopPreview()
    }

    /** Stops the preview and shows the photo in capturedImagePreview. */
    fun showCapturedImage(bitmap: Bitmap) {
        stopPreview()
        capturedImagePreview.setImageBitmap(bitmap)
        capturedImagePreview.visibility = View.VISIBLE
    }

    /** Hides and clears both image views and starts the live preview again. */
    fun resetToPreview() {
        fullScreenImageView.setImageDrawable(null)
        fullScreenImageView.visibility = View.GONE
        capturedImagePreview.setImageDrawable(null)
        capturedImagePreview.visibility = View.GONE
        // This restarts on the same camera without calling setPreviewDisplay again, so the surface
        // must still exist.
        camera.startPreview()
    }

    fun stopPreview() {
        camera.stopPreview()
    }
}
