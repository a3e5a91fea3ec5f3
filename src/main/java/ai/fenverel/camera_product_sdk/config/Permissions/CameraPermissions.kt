/*
 * Checks and requests the runtime CAMERA permission through the AndroidX compat helpers.
 */
package ai.fenverel.camera_product_sdk.config.Permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object CameraPermissions {
    /**
     * The request result comes back to the activity's onRequestPermissionsResult with this code,
     * 100.
     */
    private const val REQUEST_CODE_CAMERA_PERMISSION = 100

    /**
     * The context must not be null, because !! throws NullPointerException.
     */
    fun checkCameraPermission(context: Context?): Boolean {
        return ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    fun requestCameraPermission(activity: Activity?) {
        ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
    }
}
