/*
 * Shows a host app's side. An activity calls Orchestrator.startQcrCaptureForResult as soon as it
 * is created, with its user id, EAN, request id and token read from system properties. The test
 * then opens the CameraModule intent it fired and prints each visible leaf view with its id and
 * label, then the barcode field's text.
 */
package ai.fenverel.camera_product_sdk.example

import ai.fenverel.camera_product_sdk.Phone
import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.data.api.MediaAPI
import ai.fenverel.camera_product_sdk.orchestrator.Orchestrator
import ai.fenverel.camera_product_sdk.ui.Camera.CameraModule
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: a host app's part, run inside Robolectric (the phone). Not part of the test
 * suite; run it with the command in the README, with the prediction stand-in running.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /** A minimal host: it asks the SDK for a capture as soon as it starts. */
    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Each value falls back to a fixed default when its system property is not set.
            Orchestrator.startQcrCaptureForResult(
                this,
                System.getProperty("sdk.userId", "U001"),
                System.getProperty("sdk.ean", "8901234567890"),
                System.getProperty("sdk.requestId", "REQ-001"),
                System.getProperty("sdk.token", "TOKEN-001"),
                REQUEST_CODE
            )
        }
    }

    @Test
    fun run() {
        Phone.grantCameraAndRegisterBackCamera()
        // Set before the screen opens, so the SDK's requests go to the address given in
        // sdk.server.
        MediaAPI.baseUrl = System.getProperty("sdk.server", "http://127.0.0.1:8765")

        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        // The record of an activity started for a result also keeps the request code, which is
        // printed as 42.
        val fired = shadowOf(host).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(CameraModule::class.java, fired.intent).setup().get()

        println("CameraModule, opened by the host (request code ${fired.requestCode}), shows:")
        printVisible(screen.window.decorView)
        println("barcode field: ${screen.findViewById<EditText>(R.id.barcodeNumberTextView).text}")
    }

    /**
     * Walks the view tree depth first. isShown is false when the view or any parent is hidden, so
     * whole hidden subtrees are skipped. Only leaves are printed.
     */
    private fun printVisible(view: View) {
        if (!view.isShown) return
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printVisible(view.getChildAt(i))
            return
        }
        // A view with no id prints an empty id, since looking up NO_ID as a resource name would
        // throw.
        val id = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
        // The label is a TextView's text, or its hint when the text is empty; other views use
        // their content description.
        val label = (view as? TextView)?.let { it.text.ifEmpty { it.hint ?: "" } } ?: view.contentDescription ?: ""
        println("  ${view.javaClass.simpleName} $id \"$label\"")
    }

    companion object {
        const val REQUEST_CODE = 42
    }
}
