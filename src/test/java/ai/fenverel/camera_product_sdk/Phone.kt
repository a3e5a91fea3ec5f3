package ai.fenverel.camera_product_sdk

import ai.fenverel.camera_product_sdk.data.api.MediaAPI
import ai.fenverel.camera_product_sdk.orchestrator.Orchestrator
import ai.fenverel.camera_product_sdk.ui.Camera.CameraModule
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The device's part in tests: the camera permission and one back camera in Robolectric's camera shadow. */
object Phone {
    const val EAN = "8901234567890"

    fun grantCameraAndRegisterBackCamera(grant: Boolean = true) {
        // SharedData is process-wide, so it is cleared here, or values would leak from one test
        // into the next.
        SharedData.clear()
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Camera id 0, facing back, mounted at 90 degrees.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
    }

    /** A host asks for a capture through Orchestrator, and the screen it fired is started. */
    fun open(server: MockWebServer? = null, ean: String = EAN, grant: Boolean = true): ActivityController<CameraModule> {
        grantCameraAndRegisterBackCamera(grant)
        // server.url("/") ends in "/". Stripping it keeps joined paths such as /qcr/process from
        // gaining a double slash.
        if (server != null) MediaAPI.baseUrl = server.url("/").toString().removeSuffix("/")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        Orchestrator.startQcrCaptureForResult(host, "U7", ean, "REQ-1", "TOKEN-1", 5)
        // startQcrCaptureForResult fires a for-result intent, so it is read from
        // nextStartedActivityForResult.
        return Robolectric.buildActivity(CameraModule::class.java, shadowOf(host).nextStartedActivityForResult.intent).setup()
    }

    /** The prediction server's answer to a photo. */
    fun metadata(mrp: String = "120.0", batch: String = "B1234", id: String = "M-1") = MockResponse().setBody(
        """{"metadata": {"mrp": "$mrp", "qty": "2", "mfg_date": "01-03-2025", "expiry_date": "01-03-2027", "batch_no": "$batch", "metadata_id": "$id"}}"""
    )

    /** The screen after a first photo whose answer has filled the fields. */
    fun openWithResult(server: MockWebServer): CameraModule {
        server.enqueue(metadata())
        val screen = open(server).get()
        capture(screen)
        loopUntil { screen.findViewById<EditText>(R.id.batchNumberTextView).text.toString() == "B1234" && !SharedData.isProcessing }
        server.next()
        return screen
    }

    /**
     * Reads CameraModule's private field "camera" by reflection, so renaming that field breaks
     * every test that uses this.
     */
    fun camera(screen: CameraModule): Camera =
        CameraModule::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(screen) as Camera

    /** Taps capture and lets the autofocus that precedes the shot succeed. */
    fun capture(screen: CameraModule) {
        screen.findViewById<android.view.View>(R.id.captureButton).performClick()
        val camera = camera(screen)
        // The autofocus callback is run only if the tap asked for focus. With no EAN none is
        // asked, and no picture is taken.
        if (shadowOf(camera).hasRequestedAutoFocus()) shadowOf(camera).invokeAutoFocusCallback(true, camera)
    }

    /** Runs the main looper until the condition holds, as the app's upload threads post back to it. */
    fun loopUntil(condition: () -> Boolean) {
        // The 10 s bound makes a condition that never holds fail the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The pause lets the upload threads progress between idles of the main looper.
            Thread.sleep(10)
        }
    }

    /** The next request the server got, failing rather than waiting for ever when none comes. */
    fun MockWebServer.next(): RecordedRequest = takeRequest(10, TimeUnit.SECONDS) ?: error("no request reached the server")

    /**
     * Gives null when no toast was shown or when its view is not a TextView.
     */
    fun latestToastText(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()
}
