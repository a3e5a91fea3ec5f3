/*
 * Shows a bold white message on a dark translucent box as a toast pinned near the top of the
 * screen, centred horizontally. Both entry points build the same TextView and Toast; the second
 * also returns the Toast it showed. The dp helper turns padding and the top offset from
 * density-independent units into pixels, so spacing stays the same across screens.
 */
package ai.fenverel.camera_product_sdk.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object TopToast {

    fun show(context: Context, message: String, duration: Int = Toast.LENGTH_SHORT) {
        // Create TextView styled like a toast
        val textView = TextView(context).apply {
            text = message
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

            // Bold font
            typeface = Typeface.DEFAULT_BOLD

            // Pixel padding scales with screen density: at density 2.0 this gives 32 px left and
            // right and 24 px top and bottom.
            val paddingHorizontal = dp(context, 16)
            val paddingVertical = dp(context, 12)
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

            // Dark translucent background
            setBackgroundColor(Color.parseColor("#CC333333"))

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val toast = Toast(context)
        toast.duration = duration
        toast.view = textView
        // The y offset is measured down from the top edge, so at density 2.0 the toast sits 160 px
        // below it.
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, dp(context, 80))
        toast.show()
    }

    /**
     * Same toast as show, but defaults to LENGTH_LONG and hands the shown Toast back to the
     * caller.
     */
    fun showWithHandle(context: Context, message: String, duration: Int = Toast.LENGTH_LONG): Toast {
        // Create TextView styled like a toast
        val textView = TextView(context).apply {
            text = message
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)

            // Bold font
            typeface = Typeface.DEFAULT_BOLD

            val paddingHorizontal = dp(context, 16)
            val paddingVertical = dp(context, 12)
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)

            // Dark translucent background
            setBackgroundColor(Color.parseColor("#CC333333"))

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val toast = Toast(context)
        toast.duration = duration
        toast.view = textView
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, dp(context, 80))
        toast.show()


        return toast
    }

    private fun dp(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // The product is truncated, not rounded: 12 dp at density 2.625 gives 31.5, which becomes
        // 31 px.
        return (dp * density).toInt()
    }
}
