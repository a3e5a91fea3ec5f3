/*
 * Checks what the screen does after a photo: editing fields behind their edit icons and validating
 * them on leaving, the date mask, submit to the host and to /qcr/update_data, back, the permission
 * request, the torch and tap to focus. Most tests start from Phone.openWithResult, whose first
 * answer fills MRP 120.0, qty 2, dates 01-03-2025 and 01-03-2027 and batch B1234, so the
 * expectations compare against those values. Validation runs when a field loses focus, which leave
 * triggers by clearing focus.
 */
package ai.fenverel.camera_product_sdk

import ai.fenverel.camera_product_sdk.Phone.next
import ai.fenverel.camera_product_sdk.ui.Camera.CameraModule
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import com.example.camera_ai.CameraPreview
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val server = MockWebServer()

    @Before fun start() = server.start()
    @After fun stop() = server.shutdown()

    private fun CameraModule.field(id: Int) = findViewById<EditText>(id)

    /** Leaves the field being edited, as a tap elsewhere does. */
    private fun EditText.leave() = clearFocus()

    @Test
    fun numbersAreCheckedAndValuesKeptWhenAFieldIsLeft() {
        val screen = Phone.openWithResult(server)
        val mrp = screen.field(R.id.mrpTextView)
        // A field is only enabled after its edit icon is tapped. Leaving it with a valid value
        // disables it again.
        screen.findViewById<View>(R.id.mrpEditIcon).performClick()
        assertTrue(mrp.isEnabled)
        // A value that is not a number is refused with a toast, and SharedData keeps the earlier
        // 120.0.
        mrp.setText("abc")
        mrp.leave()
        assertEquals("Invalid MRP input. Please enter a valid number.", Phone.latestToastText())
        assertEquals("120.0", SharedData.mrp)
        // Focus is taken back first, since clearing focus on a field that is not focused would not
        // count as leaving it.
        mrp.requestFocus()
        // Spaces around the value are dropped, so " 130.5 " is stored as 130.5.
        mrp.setText(" 130.5 ")
        mrp.leave()
        assertEquals("130.5", SharedData.mrp)
        assertFalse(mrp.isEnabled)

        val qty = screen.field(R.id.quantityTextView)
        screen.findViewById<View>(R.id.quantityEditIcon).performClick()
        // Quantity must be a whole number, so 2.5 is refused even though it parses as a number.
        qty.setText("2.5")
        qty.leave()
        assertEquals("Invalid Quantity input. Please enter a valid integer.", Phone.latestToastText())
        qty.requestFocus()
        qty.setText("3")
        qty.leave()
        assertEquals("3", qty.text.toString())
        assertFalse(qty.isEnabled)

        val batch = screen.field(R.id.batchNumberTextView)
        screen.findViewById<View>(R.id.batchEditIcon).performClick()
        // Batch text is trimmed in the field itself, not only in the stored value.
        batch.setText("B999 ")
        batch.leave()
        assertEquals("B999", batch.text.toString())

        val barcode = screen.field(R.id.barcodeNumberTextView)
        screen.findViewById<View>(R.id.barcodeEditIcon).performClick()
        barcode.setText("8900000000017")
        barcode.leave()
        // An edited barcode is stored in SharedData.eancode.
        assertEquals("8900000000017", SharedData.eancode)
    }

    @Test
    fun datesAreTypedIntoTheMaskAndStoredAsDdMmYyyy() {
        val screen = Phone.openWithResult(server)
        val mfd = screen.field(R.id.mfdEditText)
        screen.findViewById<View>(R.id.mfdEditIcon).performClick()
        // Tapping the icon replaces the stored date with the empty mask.
        assertEquals("DD-MM-YYYY", mfd.text.toString())
        // Each digit inserted at the cursor fills the next placeholder and skips the dashes, so
        // 0103 gives 01-03-____.
        for (digit in "0103") mfd.text.insert(mfd.selectionStart, digit.toString())
        assertEquals("01-03-____", mfd.text.toString())
        for (digit in "2024") mfd.text.insert(mfd.selectionStart, digit.toString())
        mfd.leave()
        assertEquals("01-03-2024", SharedData.mfd)

        val exp = screen.field(R.id.expEditText)
        screen.findViewById<View>(R.id.expEditIcon).performClick()
        // Eight digits set at once are formatted too: 31122026 becomes 31-12-2026.
        exp.setText("31122026")
        exp.leave()
        assertEquals("31-12-2026", exp.text.toString())
        assertEquals("31-12-2026", SharedData.exp)
    }

    @Test
    fun submitReturnsTheValuesAndPostsOnlyTheChangedFields() {
        // Runs once with a 200 answer and once with a 500. The answer only changes the toast; the
        // result and the saved values are expected either way.
        for ((answer, toast) in listOf(MockResponse() to "Data uploaded successfully", MockResponse().setResponseCode(500) to "Failed to upload data: Server Error")) {
            val screen = Phone.openWithResult(server)
            screen.findViewById<View>(R.id.mrpEditIcon).performClick()
            screen.field(R.id.mrpTextView).setText("130.5")
            screen.field(R.id.mrpTextView).leave()
            server.enqueue(answer)
            screen.findViewById<View>(R.id.submitButton).performClick()

            // Read straight after the tap, with no waiting, so the result must be set before the
            // update's answer arrives.
            val result = shadowOf(screen).resultIntent
            assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
            assertEquals(listOf("130.5", "2", "01-03-2025", "01-03-2027", "B1234", Phone.EAN),
                listOf("mrp", "qty", "mfd", "exp", "batch", "ean").map { result.getStringExtra(it) })
            // The values are also written to this preferences file, with the barcode under the key
            // ean_code.
            val saved = screen.getSharedPreferences("ril_scan_result", Context.MODE_PRIVATE)
            assertEquals("130.5", saved.getString("mrp", null))
            assertEquals(Phone.EAN, saved.getString("ean_code", null))
            val update = server.next()
            assertEquals("/qcr/update_data", update.path)
            // Only MRP differs from the first answer, so key_value holds mrp alone.
            assertEquals("""{"mrp":"130.5"}""", JSONObject(update.body.readUtf8()).getJSONObject("key_value").toString())
            Phone.loopUntil { Phone.latestToastText() == toast }
        }
    }

    @Test
    fun submitRefusesMissingFieldsAndWithNoChangePostsNothingAndCloses() {
        val screen = Phone.openWithResult(server)
        // Each case empties one required field. Batch N/A and the bare date mask count as missing,
        // just like empty text.
        val cases = listOf(
            Triple(R.id.barcodeNumberTextView, "", "Please fill EAN (Barcode) field"),
            Triple(R.id.batchNumberTextView, "N/A", "Please fill Batch Number field"),
            Triple(R.id.expEditText, "DD-MM-YYYY", "Please fill Expiry Date field"),
        )
        for ((id, missing, toast) in cases) {
            val kept = screen.field(id).text.toString()
            screen.field(id).setText(missing)
            screen.findViewById<View>(R.id.submitButton).performClick()
            assertEquals(toast, Phone.latestToastText())
            assertFalse(screen.isFinishing)
            // Puts the old value back, so the next case fails only on its own field.
            screen.field(id).setText(kept)
        }
        // Nothing differs from the first answer now, so submit closes the screen without posting
        // an update: the only request stays the first upload.
        screen.findViewById<View>(R.id.submitButton).performClick()
        Phone.loopUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun backClearsTheDataAndCancels() {
        val screen = Phone.openWithResult(server)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals(listOf("", "", ""), listOf(SharedData.mrp, SharedData.batch, SharedData.eancode))
        assertEquals("", screen.field(R.id.mrpTextView).text.toString())
    }

    @Test
    fun withoutTheCameraPermissionTheScreenAsksForIt() {
        val screen = Phone.open(grant = false).get()
        val asked = shadowOf(screen).lastRequestedPermission
        // The same request code is handed back below to answer the request.
        assertEquals(100, asked.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        val previewFrame = screen.findViewById<FrameLayout>(R.id.camera_preview)
        // No preview is added while the permission is missing.
        assertEquals(0, previewFrame.childCount)

        screen.onRequestPermissionsResult(100, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Granting adds a CameraPreview as the frame's first child.
        assertTrue(previewFrame.getChildAt(0) is CameraPreview)

        val refused = Phone.open(grant = false).get()
        // A second screen gets a denial, which must give a toast and finish it.
        refused.onRequestPermissionsResult(100, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }

    /** A camera whose flash has a torch mode, which Robolectric's default camera lacks. */
    @Implements(Camera::class)
    class TorchCamera : ShadowCamera() {
        /**
         * Every read of the parameters lists off and torch as flash modes, on top of what the
         * shadow reports.
         */
        @Implementation
        override fun getParameters(): Camera.Parameters = super.getParameters().also {
            shadowOf(it).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH)
        }
    }

    @Test
    @Config(shadows = [TorchCamera::class])
    fun theFlashButtonSwitchesTheTorch() {
        // The Config installs TorchCamera, so the flash button shows here. The next test shows it
        // hidden with Robolectric's own camera.
        val screen = Phone.open().get()
        val flash = screen.findViewById<ImageButton>(R.id.flashButton)
        val camera = Phone.camera(screen)
        assertEquals(View.VISIBLE, flash.visibility)
        // Each tap switches the flash mode between torch and off and swaps the button's icon with
        // it.
        flash.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.drawable).createdFromResId)
        flash.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.drawable).createdFromResId)
    }

    @Test
    fun withoutATorchTheFlashButtonIsHidden() {
        val screen = Phone.open().get()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.flashButton).visibility)
    }

    @Test
    fun aTapOnThePreviewFocusesThere() {
        val screen = Phone.open().get()
        val camera = Phone.camera(screen)
        val frame = screen.findViewById<View>(R.id.camera_preview)
        assertFalse(shadowOf(camera).hasRequestedAutoFocus())
        // Focus areas use the camera's range of -1000 to 1000 with a box of 300 around the tap.
        // The centre maps to 0,0 and gives -150 to 150. The corner 0,0 maps to -1000, where the
        // box is cut to -1000 to -850 instead of -1150 to -850.
        for ((x, y, area) in listOf(
            Triple(frame.width / 2f, frame.height / 2f, Rect(-150, -150, 150, 150)),
            Triple(0f, 0f, Rect(-1000, -1000, -850, -850)),
        )) {
            val now = SystemClock.uptimeMillis()
            frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0))
            assertEquals(listOf(area), camera.parameters.focusAreas.map { it.rect })
        }
        // No autofocus had been requested before the taps, so this shows that a tap starts one.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
    }
}
