package ai.fenverel.camera_product_sdk.ui.CameraPreview

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

import java.util.HashSet

/**
 * A transparent view that can display a series of custom drawings.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {

    /**
     * The lock guards every read and write of graphics, since add, remove and clear may run off
     * the UI thread while onDraw iterates on it.
     */
    private val lock = Any()
    /**
     * A HashSet, so adding the same graphic twice keeps one copy, and draw order is not insertion
     * order.
     */
    private val graphics = HashSet<Graphic>()

    /** Size of the camera frame whose coordinates the graphics give; set with setCameraInfo. */
    private var previewWidth = 0
    private var previewHeight = 0

    /**
     * The base class for a custom graphics object to be rendered within the graphic overlay. This use is
     * to provide a parent class that handles the scaling of graphics on the screen.
     */
    abstract class Graphic(private val overlay: GraphicOverlay) {

        /**
         * Draw the graphic on the supplied canvas.
         */
        abstract fun draw(canvas: Canvas)

        /**
         * Transformation from one image space coordinate:[x] to the corresponding view coordinate.
         */
        fun translateX(x: Float): Float = (x * overlay.width / overlay.previewWidth)

        /**
         * Transformation from one image space coordinate:[y] to the corresponding view coordinate.
         */
        fun translateY(y: Float): Float = (y * overlay.height / overlay.previewHeight)
    }

    /**
     * Sets the size of the camera frame that graphics' coordinates are in, before they are drawn.
     */
    fun setCameraInfo(previewWidth: Int, previewHeight: Int) {
        synchronized(lock) {
            this.previewWidth = previewWidth
            this.previewHeight = previewHeight
        }
        postInvalidate()
    }

    /**
     * Adds a graphic to this overlay
     */
    fun add(graphic: Graphic) {
        synchronized(lock) {
            graphics.add(graphic)
        }
        // postInvalidate works from any thread, and it is called only after the lock is released.
        postInvalidate()
    }

    /**
     * Removes a graphic from this overlay
     */
    fun remove(graphic: Graphic) {
        synchronized(lock) {
            graphics.remove(graphic)
        }
        postInvalidate()
    }

    /**
     * Removes all graphics from this overlay
     */
    fun clear() {
        synchronized(lock) {
            graphics.clear()
        }
        postInvalidate()
    }

    /**
     * Draw this overlay with graphics
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Holding the lock while drawing stops other threads from changing the set mid-iteration,
        // which would throw ConcurrentModificationException.
        synchronized(lock) {
            graphics.forEach { graphic ->
                graphic.draw(canvas)
            }
        }
    }
}
