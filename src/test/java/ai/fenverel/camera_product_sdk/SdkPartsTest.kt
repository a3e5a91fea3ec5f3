/*
 * Tests three SDK parts with no screen: the request MediaAPI.updateProductStatus sends,
 * CacheManager saving, loading and clearing SharedData, and GraphicOverlay's list of graphics and
 * its coordinate scaling.
 */
package ai.fenverel.camera_product_sdk

import ai.fenverel.camera_product_sdk.Phone.next
import ai.fenverel.camera_product_sdk.cache.CacheManager
import ai.fenverel.camera_product_sdk.data.api.MediaAPI
import ai.fenverel.camera_product_sdk.ui.CameraPreview.GraphicOverlay
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.graphics.Bitmap
import android.graphics.Canvas
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkPartsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun updateProductStatusPostsTheEnvId() {
        val server = MockWebServer()
        server.enqueue(MockResponse())
        MediaAPI.baseUrl = server.url("/").toString().removeSuffix("/")
        // runBlocking waits for the call to finish before the recorded request is read.
        runBlocking { MediaAPI().updateProductStatus("ENV-9") }
        val request = server.next()
        assertEquals("/qcr/updateProductStatus", request.path)
        assertEquals("ENV-9", JSONObject(request.body.readUtf8()).getString("env_id"))
        server.shutdown()
    }

    @Test
    fun theCacheBringsTheProductBackUntilItIsCleared() {
        SharedData.mrp = "120.0"
        SharedData.batch = "B1234"
        SharedData.eancode = Phone.EAN
        SharedData.visibility = true
        CacheManager.saveCache(context)
        // Clearing memory first proves that the values come back from the cache.
        SharedData.clear()

        assertTrue(CacheManager.loadCache(context))
        assertEquals(listOf("120.0", "B1234", Phone.EAN), listOf(SharedData.mrp, SharedData.batch, SharedData.eancode))
        assertTrue(SharedData.visibility)

        CacheManager.clearCache(context)
        SharedData.clear()
        // After clearCache, loadCache reports false and leaves SharedData empty.
        assertFalse(CacheManager.loadCache(context))
        assertEquals("", SharedData.mrp)
    }

    @Test
    fun theOverlayDrawsTheGraphicsItHolds() {
        val overlay = GraphicOverlay(context, Robolectric.buildAttributeSet().build())
        val drawn = mutableListOf<String>()
        // A graphic that records its name when drawn, so the test can see which graphics the
        // overlay still holds.
        class Named(val name: String) : GraphicOverlay.Graphic(overlay) {
            override fun draw(canvas: Canvas) { drawn += name }
        }
        val kept = Named("kept")
        val removed = Named("removed")
        overlay.add(kept)
        overlay.add(removed)
        overlay.remove(removed)
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        overlay.draw(canvas)
        assertEquals(listOf("kept"), drawn)

        overlay.clear()
        drawn.clear()
        overlay.draw(canvas)
        assertEquals(emptyList<String>(), drawn)

        overlay.layout(0, 0, 200, 100)
        overlay.setCameraInfo(100, 50)
        // An overlay of 200 by 100 over a camera frame of 100 by 50 scales by 2 on each axis, so x
        // 10 becomes 20 and y 15 becomes 30.
        assertEquals(listOf(20f, 30f), listOf(kept.translateX(10f), kept.translateY(15f)))
    }
}
