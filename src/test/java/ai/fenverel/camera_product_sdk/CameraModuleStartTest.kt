/*
 * Checks the plain start path. A host calls Orchestrator.passIntent, the intent it fires is
 * replayed into CameraModule, and the screen must come up ready to capture with the host's EAN
 * already in its barcode field.
 */
package ai.fenverel.camera_product_sdk

import ai.fenverel.camera_product_sdk.orchestrator.Orchestrator
import ai.fenverel.camera_product_sdk.ui.Camera.CameraModule
import android.app.Activity
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraModuleStartTest {

    @Test
    fun passIntentStartsTheScreenWithTheBarcodeKnown() {
        // The permission and a back camera come first; without the permission the screen only asks
        // for it and adds no preview, as ScreenJobsTest shows.
        Phone.grantCameraAndRegisterBackCamera()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()

        Orchestrator.passIntent(host, "U7", "8901234567890", "REQ-1", "TOKEN-1")
        // Takes the intent that passIntent fired off the host's record of started activities, so
        // the screen is built with the host's extras.
        val intent = shadowOf(host).nextStartedActivity
        val screen = Robolectric.buildActivity(CameraModule::class.java, intent).setup().get()

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.captureButton).visibility)
        assertEquals("8901234567890", screen.findViewById<EditText>(R.id.barcodeNumberTextView).text.toString())
    }
}
