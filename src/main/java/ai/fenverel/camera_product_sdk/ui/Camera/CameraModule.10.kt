package ai.fenverel.camera_product_sdk.ui.Camera

import android.hardware.Camera
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class CameraModule : AppCompatActivity() {
    companion object {
        var mlkitval = false
    }

    private lateinit var camera: Camera

    /**
     * Check if a field should be considered "missing": empty or a placeholder value
     */
    private fun isFieldMissing(text: String): Boolean {
        // Trimming and lowercasing make inputs like "  N/A " or "NULL" match the placeholders, and
        // whitespace-only text counts as empty.
        val trimmed = text.trim().lowercase(Locale.getDefault())
        // A literal "0" also counts as missing.
        return trimmed.isEmpty() ||
               trimmed == "null" ||
               trimmed == "nan" ||
               trimmed == "n/a" ||
               trimmed == "0" ||
               trimmed == "dd-mm-yyyy"
    }

    /**
     * Take a picture, running a quick autofocus first when the camera is in AUTO focus mode
     */
    private fun takePictureWithFocus(module: CameraModule, pictureCallback: Camera.PictureCallback) {
        try {
            val parameters = module.camera.getParameters()
            val currentFocusMode = parameters.getFocusMode()

            if (currentFocusMode == Camera.Parameters.FOCUS_MODE_AUTO) {
                // AUTO mode - trigger quick autofocus then capture
                Log.d("CaptureFlow", " AUTO mode - triggering quick autofocus before capture")

                module.camera.autoFocus { success, camera ->
                    Log.d("CaptureFlow", " Quick autofocus: ${if (success) "success" else "failed"}, taking picture now")
                    // The picture is taken whether autofocus succeeded or failed, so a failed
                    // focus never blocks capture.
                    module.camera.takePicture(null, null, pictureCallback)
                }
            } else {
                // CONTINUOUS mode - instant capture, no waiting
                Log.d("CaptureFlow", " CONTINUOUS mode - taking picture immediately")
                // Every mode other than AUTO lands here, including fixed, macro and infinity, not
                // only the continuous modes.
                module.camera.takePicture(null, null, pictureCallback)
            }
        } catch (e: Exception) {
            Log.e("CaptureFlow", "Error in focus check, taking picture anyway: ${e.message}")
            // Any failure while reading parameters or starting autofocus still falls back to a
            // capture.
            module.camera.takePicture(null, null, pictureCallback)
        }
    }

}
