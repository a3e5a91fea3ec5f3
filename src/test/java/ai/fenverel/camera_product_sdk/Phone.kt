package ai.fenverel.camera_product_sdk

import ai.fenverel.camera_product_sdk.utils.SharedData
import android.Manifest
import android.hardware.Camera
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** The device's part in tests: the camera permission and one back camera in Robolectric's camera shadow. */
object Phone {
    fun grantCameraAndRegisterBackCamera() {
        SharedData.clear()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
    }
}
