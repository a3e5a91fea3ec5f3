package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.utils.TopToast
import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CameraModule : AppCompatActivity() {



    private lateinit var camera: Camera
    private lateinit var fullScreenImageView: ImageView
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton
    private lateinit var mrpEditIcon: ImageView
    private lateinit var qtyEditIcon: ImageView
    private lateinit var mfdEditIcon: ImageView
    private lateinit var expEditIcon: ImageView
    private lateinit var batchEditIcon: ImageView
    private lateinit var barcodeEditIcon: ImageView
    private lateinit var capturedImagePreview: ImageView
    private val UUID_KEY: String


    private fun formatDateString(input: String): String {
        println("Received input: '$input' with length: ${input.length}") // Log the input being processed
        // Only an 8-digit string is split. "01032024" becomes "01-03-2024"; any other input, such
        // as 7 digits or letters, is returned unchanged.
        if (input.length == 8) {
            if (input.all { it.isDigit() }) {
                // Assuming input format is ddMMyyyy
                val day = input.substring(0, 2)
                val month = input.substring(2, 4)
                val year = input.substring(4, 8)

                // Logging the extracted parts
                println("Extracted day: $day, month: $month, year: $year")

                return "$day-$month-$year"
            }
        }
        println("Input invalid for formatting, returning original: $input") // Log if formatting fails
        return input // Return input unchanged if not valid
    }

    // Function to create a fill-in-the-blanks date TextWatcher
    private fun createFillInBlanksDateTextWatcher(editText: EditText): TextWatcher {
        return object : TextWatcher {
            private val template = "__-__-____"
            private var isUpdating = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            /**
             * setText below fires this watcher again, so isUpdating makes that nested call return
             * at once; without it the watcher would recurse without end.
             */
            override fun afterTextChanged(s: Editable?) {
                if (isUpdating || s == null) return
                isUpdating = true
                // Fill the digits typed so far into the blanks of the template
                val digits = s.filter { it.isDigit() }.take(8)
                val result = StringBuilder()
                var digitIndex = 0
                var cursor = 0
                // Digits fill the blanks left to right, the dashes stay fixed, and any unfilled
                // blank stays '_'. Typing "0103" gives "01-03-____".
                for (c in template) {
                    if (c != '_') {
                        result.append(c)
                    } else if (digitIndex < digits.length) {
                        result.append(digits[digitIndex++])
                        // The cursor goes just after the last placed digit: 5 for "0103". With no
                        // digits it stays at 0.
                        cursor = result.length
                    } else {
                        result.append(c)
                    }
                }
                editText.setText(result)
                editText.setSelection(cursor)
                isUpdating = false
            }
        }
    }


    private var isManuallyUpdated = false

    private fun updateClearButtonVisibility() {
        // View visibility may only be changed on the UI thread, so this is safe to call from
        // camera or worker callbacks.
        runOnUiThread {

            getSubmitButton().visibility = View.GONE
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
        }
    }



    /**
     * Clears focus areas, resets the focus mode and cancels any ongoing autofocus.
     */
    private fun reinitializeCameraFocus() {
        try {
            // Guards against reading the lateinit camera before it is assigned, which would throw.
            if (::camera.isInitialized) {
                // Runs after a 100 ms delay on the main looper, not at once, so the caller does
                // not wait for it.
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val parameters = camera.parameters

                        // Clear any previous focus areas/regions
                        parameters.focusAreas = null
                        parameters.meteringAreas = null

                        // Set focus to continuous mode
                        val supportedFocusModes = parameters.supportedFocusModes
                        // Continuous-picture focus is preferred, with auto focus as the fallback.
                        // If neither is supported the focus mode is left as it was.
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                            Log.d("FocusReinit", "Focus mode set to CONTINUOUS_PICTURE after resume")
                        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                            Log.d("FocusReinit", "Focus mode set to AUTO after resume")
                        } else {
                            Log.w("FocusReinit", "No suitable focus mode found")
                        }

                        // Changes to the parameters copy only take effect once written back to the
                        // camera.
                        camera.parameters = parameters

                        // Cancel any ongoing autofocus
                        try {
                            camera.cancelAutoFocus()
                        } catch (e: Exception) {
                            Log.d("FocusReinit", "No autofocus to cancel")
                        }

                        Log.d("FocusReinit", "Camera focus reinitialized successfully for Zebra device")

                    } catch (e: Exception) {
                        Log.e("FocusReinit", "Error reinitializing focus: ${e.message}")
                    }
                }, 100) // 100ms delay
            }
        } catch (e: Exception) {
            Log.e("FocusReinit", "Camera not initialized: ${e.message}")
        }
    }

    private fun getOrGenerateUUID(): String {
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        var uuid = sharedPreferences.getString(UUID_KEY, null)

        // An id is made only once. Later calls return the stored value until the preference is
        // removed.
        if (uuid == null) {
            val currentTime = System.currentTimeMillis()

            // Format the time in the "Asia/Kolkata" (Mumbai) time zone
            val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US) // Use a consistent format
            format.timeZone = TimeZone.getTimeZone("Asia/Kolkata") // Set time zone to Mumbai

            val formattedCurrentTime = format.format(Date(currentTime))
            val random = (100000..999999).random()

            // A 6-digit random prefix plus the 14-digit time gives a 20-character id.
            uuid = "$random$formattedCurrentTime" // Concatenate the random number and formatted time

            val editor = sharedPreferences.edit()
            editor.putString(UUID_KEY, uuid)
            // apply writes in the background. The value returned below does not wait for the write
            // to finish.
            editor.apply()

            // Log the generated UUID for debugging
            Log.d("UUID_DEBUG", "Generated UUID (Mumbai Time Zone): $uuid")
        }

        return uuid
    }


    private fun showToast(message: String) {
        // Posted to the UI thread so callers on other threads can show a message.
        runOnUiThread {
            TopToast.show(this, message, 0)
        }
    }


    private fun parseDate(dateString: String): Date {
        val formats = arrayOf("dd/MM/yyyy", "dd-MM-yyyy")
        // Slash form is tried first, then dash. A null from parse is turned into an exception,
        // caught here like any parse failure, so the next format is tried.
        for (format in formats) {
            try {
                return SimpleDateFormat(format, Locale.getDefault()).parse(dateString)
                    ?: throw IllegalArgumentException("Invalid date")
            } catch (e: Exception) {
                // Continue to next format
            }
        }
        // Reached only when no format matched, so callers must handle this exception.
        throw IllegalArgumentException("Date format not supported")
    }

    private fun showKeyboard(view: View) {
        // Records that a field is being edited by hand before the controls are hidden.
        isManuallyUpdated = true
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        hideEditIconsAndSubmitButton()
    }

    private fun hideEditIconsAndSubmitButton() {
        mrpEditIcon.visibility = View.GONE
        qtyEditIcon.visibility = View.GONE
        mfdEditIcon.visibility = View.GONE
        expEditIcon.visibility = View.GONE
        batchEditIcon.visibility = View.GONE
        barcodeEditIcon.visibility = View.GONE
        getSubmitButton().visibility = View.GONE
        recaptureButton.visibility = View.GONE
        multicaptureButton.visibility = View.GONE
    }

    private fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        // Exit edit mode when the keyboard is hidden
        exitEditMode()
        showEditIconsAndSubmitButton()
    }

    private fun showEditIconsAndSubmitButton() {
        mrpEditIcon.visibility = View.VISIBLE
        qtyEditIcon.visibility = View.VISIBLE
        mfdEditIcon.visibility = View.VISIBLE
        expEditIcon.visibility = View.VISIBLE
        batchEditIcon.visibility = View.VISIBLE
        barcodeEditIcon.visibility = View.VISIBLE
        getSubmitButton().visibility = View.VISIBLE
        recaptureButton.visibility = View.VISIBLE
        multicaptureButton.visibility = View.VISIBLE
    }

    private fun enterEditMode() {
        capturedImagePreview.visibility = View.GONE
        fullScreenImageView.visibility = View.GONE
    }

    private fun exitEditMode() {
        capturedImagePreview.visibility = View.VISIBLE
        fullScreenImageView.visibility = View.VISIBLE
    }

    private fun updateSharedPreference(key: String, value: String) {
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

}
