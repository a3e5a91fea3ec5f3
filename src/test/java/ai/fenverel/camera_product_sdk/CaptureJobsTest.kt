/*
 * Drives capture end to end against a local MockWebServer. Phone opens CameraModule through
 * Orchestrator, taps capture and completes the autofocus, and each test then reads the multipart
 * upload the server received and the screen the server's JSON filled. The upload's answer is
 * applied on the main looper, so every check of the screen waits in Phone.loopUntil first.
 * SharedData is state shared across the process that the answer fills. Phone.open clears it before
 * each screen, so one test can open several screens in turn.
 */
package ai.fenverel.camera_product_sdk

import ai.fenverel.camera_product_sdk.Phone.next
import ai.fenverel.camera_product_sdk.cache.CacheManager
import ai.fenverel.camera_product_sdk.data.api.MediaAPI
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.view.View
import android.widget.EditText
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, started and shut
     * down around it.
     */
    private val server = MockWebServer()

    @Before fun start() = server.start()
    @After fun stop() = server.shutdown()

    @Test
    fun captureUploadsThePhotoAndShowsWhatTheServerRead() {
        server.enqueue(Phone.metadata())
        val screen = Phone.open(server).get()

        Phone.capture(screen)
        // Reads the recorded upload first, failing after ten seconds if none came, then idles the
        // screen until the answer has been applied.
        val request = server.next()
        // Waits both for the submit button to show and for SharedData.batch to hold the answer's
        // B1234, then waits again for the batch field, so no order between state and views is
        // assumed.
        Phone.loopUntil { screen.findViewById<View>(R.id.submitButton).visibility == View.VISIBLE && SharedData.batch == "B1234" }
        Phone.loopUntil { screen.findViewById<EditText>(R.id.batchNumberTextView).text.toString() == "B1234" }

        assertEquals("/qcr/process", request.path)
        val body = request.body.readUtf8()
        // The image part's filename must match this pattern for any run of digits. The U7 in it is
        // the user id the host passed.
        assertTrue(Regex("\r\nS001_U7_SDK-01_IMG\\d+\\.jpg\r\n").containsMatchIn(body))
        for (part in listOf("image", "client_name", "ean_code", "env_id", "token", "request_id")) assertTrue(part, body.contains("name=\"$part\""))
        assertTrue(body.contains(Phone.EAN) && body.contains("TOKEN-1") && body.contains("REQ-1"))
        // A first capture sends no capture_type part; multicapture adds it, as the last test
        // checks.
        assertFalse(body.contains("name=\"capture_type\""))
        assertEquals("120.0", screen.findViewById<EditText>(R.id.mrpTextView).text.toString())
        assertEquals("2", screen.findViewById<EditText>(R.id.quantityTextView).text.toString())
        assertEquals("01-03-2025", screen.findViewById<EditText>(R.id.mfdEditText).text.toString())
        assertEquals("01-03-2027", screen.findViewById<EditText>(R.id.expEditText).text.toString())
        assertEquals(Phone.EAN, screen.findViewById<EditText>(R.id.barcodeNumberTextView).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.bottom_sheet_container).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.captureButton).visibility)
        // The answer fills both the current values and the ini copies. The ini copies take mrp,
        // qty and expiry from the answer and the barcode from the host's EAN.
        assertEquals(listOf("120.0", "2", "B1234", "M-1"), listOf(SharedData.mrp, SharedData.qty, SharedData.batch, SharedData.metadataId))
        assertEquals(listOf("120.0", "2", "01-03-2027", Phone.EAN), listOf(SharedData.inimrp, SharedData.iniqty, SharedData.iniexp, SharedData.inibarcode))
    }

    @Test
    fun aSecondTapDuringACaptureIsRefusedAndNoBarcodeTakesNoPicture() {
        server.enqueue(Phone.metadata())
        val screen = Phone.open(server).get()
        Phone.capture(screen)
        // A second tap before the first answer is applied must be refused with a toast, and the
        // server must still count one request.
        screen.findViewById<View>(R.id.captureButton).performClick()
        assertEquals("Capture in progress. Please wait.", Phone.latestToastText())
        Phone.loopUntil { screen.findViewById<EditText>(R.id.batchNumberTextView).text.toString() == "B1234" }
        assertEquals(1, server.requestCount)

        // With an empty EAN the tap must not even request autofocus, so no photo is taken,
        // isCapturing stays false and the count stays at one.
        val blind = Phone.open(server, ean = "").get()
        Phone.capture(blind)
        assertFalse(shadowOf(Phone.camera(blind)).hasRequestedAutoFocus())
        assertFalse(SharedData.isCapturing)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aFailedUploadPutsTheScreenBackAndANewTapTakesANewPicture() {
        val screen = Phone.open(server).get()
        // Four ways an upload can fail: a 500 status, a body that is not JSON, a connection cut
        // during the body, and a server shut down so the connection is refused. Each case sets up
        // its server's reaction just before its own tap.
        val failures = listOf(
            { server.enqueue(MockResponse().setResponseCode(500).setBody("boom")) },
            { server.enqueue(MockResponse().setBody("<html>not json</html>")) },
            { server.enqueue(Phone.metadata().setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)) },
            { server.shutdown() }
        )
        for ((i, fail) in failures.withIndex()) {
            fail()
            Phone.capture(screen)
            Phone.loopUntil { Phone.latestToastText()?.startsWith("Failed to upload image: ") == true && !SharedData.isProcessing }
            // The counts run 1, 2, 3, 3, since the fourth case (i = 3) gives minOf(4, 3) = 3.
            assertEquals(minOf(i + 1, 3), server.requestCount) // the refused connection reaches no server
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.captureButton).visibility)
            for (id in listOf(R.id.submitButton, R.id.recaptureButton, R.id.multicaptureButton)) {
                assertEquals(View.GONE, screen.findViewById<View>(id).visibility)
            }
            assertFalse(SharedData.isCapturing)
            // Forgets the toasts, so the next case cannot pass on this case's toast.
            ShadowToast.reset()
        }

        var result: Pair<Boolean, String>? = null
        // Calls uploadImage directly with a file that does not exist. The callback must report
        // false with the generic message, and must not throw.
        MediaAPI.uploadImage(emptyList(), screen, File(screen.filesDir, "gone/IMG_1.jpg"), "ENV-1", TextView(screen),
            TextView(screen), TextView(screen), TextView(screen), Phone.EAN, "U7") { ok, message -> result = ok to message }
        assertEquals(false to "Failed to process image", result)
    }

    @Test
    fun recaptureSendsThePhotoAgainWithTheMetadataIdAndEndsRecaptureMode() {
        val screen = Phone.openWithResult(server)

        // Recapture must empty the MRP field and SharedData.mrp and bring back the capture button.
        screen.findViewById<View>(R.id.recaptureButton).performClick()
        assertEquals("", screen.findViewById<EditText>(R.id.mrpTextView).text.toString())
        assertEquals("", SharedData.mrp)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.captureButton).visibility)

        // The first recapture upload is cut during the body. The next capture still goes to
        // /qcr/recapture, which shows that a failure leaves recapture mode on.
        server.enqueue(Phone.metadata().setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        Phone.capture(screen)
        Phone.loopUntil { Phone.latestToastText()?.startsWith("Failed to upload image: ") == true && !SharedData.isProcessing }
        // Drains the failed request so that the next server.next returns the second upload.
        server.next()

        server.enqueue(Phone.metadata(mrp = "99.5", batch = "B2", id = "M-2"))
        Phone.capture(screen)
        val again = server.next()
        assertEquals("/qcr/recapture", again.path)
        val body = again.body.readUtf8()
        // The recapture form carries the earlier answer's metadata_id M-1 and a userId part.
        assertTrue(body.contains("name=\"metadata_id\"") && body.contains("M-1") && body.contains("name=\"userId\""))
        // Recapture mode ends once the new answer is applied. The ini copies then hold that
        // reading: mrp 99.5, batch B2 and the unchanged qty 2.
        Phone.loopUntil { !SharedData.isRecapture && screen.findViewById<EditText>(R.id.batchNumberTextView).text.toString() == "B2" }
        assertEquals("99.5", screen.findViewById<EditText>(R.id.mrpTextView).text.toString())
        assertEquals(listOf("99.5", "2", "B2", Phone.EAN), listOf(SharedData.inimrp, SharedData.iniqty, SharedData.inibatch, SharedData.inibarcode))

        // Once recapture mode has ended, the next capture goes to /qcr/process again.
        server.enqueue(Phone.metadata())
        screen.findViewById<View>(R.id.multicaptureButton).performClick()
        Phone.capture(screen)
        assertEquals("/qcr/process", server.next().path)
    }

    @Test
    fun multicaptureKeepsTheDataAndSendsTheNextPhotoAsAMultiCapture() {
        val screen = Phone.openWithResult(server)
        // A saved cache with visibility on lets the test check that multicapture leaves it
        // loadable.
        SharedData.visibility = true
        CacheManager.saveCache(screen)

        screen.findViewById<View>(R.id.multicaptureButton).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.captureButton).visibility)
        // Multicapture keeps the current values, unlike recapture, which empties them.
        assertEquals("120.0", SharedData.mrp)
        assertTrue(CacheManager.loadCache(screen))

        server.enqueue(Phone.metadata())
        Phone.capture(screen)
        val next = server.next()
        assertEquals("/qcr/process", next.path)
        // Multicapture adds a capture_type part. The regex pins its name, a Content-Length of 4
        // and the value true.
        assertTrue(Regex("name=\"capture_type\"\\r\\nContent-Length: 4\\r\\n\\r\\ntrue").containsMatchIn(next.body.readUtf8()))
    }
}
