/*
 * Runs one capture session from the camera to a returned result. onCreate binds the bottom-sheet
 * fields and wires their edit icons, IME-done listeners and focus-loss listeners. It then calls
 * setupCamera when the permission is present, and setupCamera configures focus, sizes and flash
 * and installs the capture, recapture and multicapture handlers. A capture focuses, takes a JPEG
 * and hands the bytes to CaptureConfig, whose onComplete fills the fields through updateTextViews
 * and reveals them through showDataFields. Edits are committed into the MyPrefs preferences (and,
 * for some fields, SharedData), which updateTextViews uses as fallbacks; submit goes through
 * submitActual, which returns the six values as the activity result, uploads those that differ
 * from SharedData's initial values and resets the screen. Flags such as isCapturing, read and
 * written through SharedData, tie the button handlers together across calls.
 */
package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.cache.CacheManager
import ai.fenverel.camera_product_sdk.config.Permissions.CameraPermissions
import ai.fenverel.camera_product_sdk.data.api.MediaAPI
import ai.fenverel.camera_product_sdk.utils.SharedData
import ai.fenverel.camera_product_sdk.utils.TopToast
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.example.camera.CaptureConfig
import com.example.camera_ai.CameraPreview
import com.google.android.material.textfield.TextInputEditText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Screen for capturing a product and editing its printed fields (MRP, quantity, manufacturing
 * date, expiry date, batch, barcode). Most lateinit views are bound in onCreate, so no method may
 * touch them before that.
 *
 * Activity that opens the legacy android.hardware.Camera, reads barcodes from preview frames and
 * runs one of three capture flows (recapture, multicapture, normal) chosen by flags in SharedData.
 */
class CameraModule : AppCompatActivity() {
    /**
     * Opened by setupCamera, which runs only once the camera permission is present.
     * reinitializeCameraFocus is the one method that tests ::camera.isInitialized; the focus,
     * flash and capture paths rely on setupCamera having run first.
     */
    private lateinit var camera: Camera
    /**
     * Built in setupCamera and added to the camera_preview frame. The reset, submit and onStop
     * paths check ::preview.isInitialized because a denied permission leaves it unset. The
     * recapture and multicapture handlers use it directly because only setupCamera installs them.
     */
    private lateinit var preview: CameraPreview
    /**
     * Fallback used by the submit, reset and onStop paths only when preview has not been
     * initialized.
     */
    private var cameraPreview: CameraPreview? = null
    /**
     * onRequestPermissionsResult acts only on this code. setupCamera therefore runs after a grant
     * only when the permission request used the same value; results carrying any other request
     * code are ignored.
     */
    private val REQUEST_CODE_CAMERA_PERMISSION = 100
    /**
     * A MutableList, so processImage and CaptureConfig add each capture to it in place.
     */
    private var capturedImages: MutableList<Bitmap> = mutableListOf()
    /**
     * Full-screen image view handed to CameraPreview. The edit icons and enterEditMode hide it
     * while a field is edited, and exitEditMode (reached from every focus-loss listener and from
     * hideKeyboard) shows it again.
     */
    private lateinit var fullScreenImageView: ImageView

    private lateinit var box1: ConstraintLayout
    private lateinit var box2: ConstraintLayout
    private lateinit var box3: ConstraintLayout
    private lateinit var box4: ConstraintLayout
    private lateinit var box5: ConstraintLayout

    /**
     * Button visibility is shared state between several methods. showDataFields and
     * showEditIconsAndSubmitButton show recapture and multicapture; showKeyboard, the reset paths
     * and the recapture and multicapture handlers hide them; resetTextViewValues always makes the
     * capture button visible.
     */
    private lateinit var captureButton: ImageButton
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton
    private lateinit var flashButton: ImageButton
    private lateinit var closeButton: ImageView

    /**
     * The field views are bound from the inflated bottom sheet. onCreate also looks up the same
     * ids on the whole window as EditTexts; when each id occurs once in the window, both names
     * refer to the same view, so an edit and the displayed value share one text.
     */
    private lateinit var mrpTextView: TextView
    private lateinit var qtyTextView: TextView
    private lateinit var manufacturingDateTextView: TextView
    private lateinit var expiryDateTextView: TextView
    private lateinit var batchNumberTextView: TextView
    private lateinit var barcodeNumberTextView: TextInputEditText

    /**
     * Each icon opens one field for editing. setEditIconsVisibilityBasedOnValues shows an icon
     * only when its field has text, while showKeyboard hides all of them and hideKeyboard shows
     * all of them regardless of content.
     */
    private lateinit var mrpEditIcon: ImageView
    private lateinit var qtyEditIcon: ImageView
    private lateinit var mfdEditIcon: ImageView
    private lateinit var expEditIcon: ImageView
    private lateinit var batchEditIcon: ImageView
    private lateinit var barcodeEditIcon: ImageView

    /**
     * Visible while the screen waits for a capture. showDataFields hides it, and
     * updateScanFrameOverlayDrawable restores its corner drawable and its centred 340 dp square
     * size.
     */
    private lateinit var scanFrameOverlay: ImageView

    private lateinit var imageContainer: LinearLayout
    private lateinit var capturedImagePreview: ImageView

    private lateinit var referenceImageOverlay: ImageView

    /**
     * Mirrors the torch state last written by toggleFlash. initializeFlash sets it to false
     * together with FLASH_MODE_OFF, so the icon, this flag and the camera start in agreement.
     */
    private var isFlashOn = false

    /**
     * One CaptureConfig per activity. The recapture, multicapture and normal flows all pass it the
     * JPEG bytes, capturedImages and the fullscreen_* views, and getCameraConfig hands this same
     * instance to callers.
     */
    private val cameraConfig = CaptureConfig()

    fun getCameraConfig(): CaptureConfig {
        return cameraConfig // Simply return the existing instance
    }

    /**
     * Public, and assigned twice in onCreate: first from the bottom sheet, then by id from the
     * window. The value from the second lookup is the one kept.
     */
    lateinit var submitButton: Button

    /**
     * The capture button starts no flow unless this is non-empty. resetTextViewValues copies it
     * from SharedData.eancode and barcode edits overwrite it. The recapture handler writes it back
     * into SharedData.eancode, and resetUIAfterSubmission and clearDataAndFields set it to null.
     */
    private var lastDetectedBarcode: String? = null

    /**
     * Session id sent with uploads. getOrGenerateUUID reads it from, or creates it in, the MyPrefs
     * preferences, and submitActual replaces it with a new one before uploading.
     */
    private var appUUID: String? = null
    private val UUID_KEY = "app_uuid"

    /**
     * Set to true by showKeyboard each time a field is opened for editing.
     */
    private var isManuallyUpdated = false

    // After a successful auto-focus, switch back to continuous focus following a short delay
    private val autoFocusCallback = Camera.AutoFocusCallback { success, _ ->
        if (success) {
            Log.d("Focus", "Auto-focus successful")
            // The switch back is posted on the main looper 2000 ms later, so the tapped focus
            // holds for two seconds. Focus and metering areas are cleared so continuous focus no
            // longer weighs the tapped rectangle. Nothing changes on devices without
            // FOCUS_MODE_CONTINUOUS_PICTURE, or after a failed focus; both stay in AUTO with the
            // tapped area.
            Handler(Looper.getMainLooper()).postDelayed({
                val params = camera.parameters
                if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    params.focusAreas = null
                    params.meteringAreas = null
                    camera.parameters = params
                    Log.d("Focus", "Returned to continuous focus mode after delay")
                }
            }, 2000L)
        } else {
            Log.w("Focus", "Auto-focus failed")
        }
    }

    /**
     * Set to true by the MRP, quantity, manufacturing date, batch and barcode edit icons, and back
     * to false by updateTextViews and submitActual.
     */
    private var hasUnsavedChanges: Boolean = false

    private var isEditing = true

    /**
     * The whole inflated bottom sheet. hideDataFields and showDataFields toggle it as one view, so
     * everything inflated from bottom_sheet_product_details hides and shows with it.
     */
    @RequiresApi(26)
    private lateinit var dataFieldsContainer: View
    /**
     * Instruction text. showDataFields hides it once a capture's values arrive, and the recapture
     * handler shows it again for the next shot.
     */
    private lateinit var steadyCaptureMessage: TextView

    /**
     * super.onBackPressed runs first. clearDataAndFields then wipes SharedData, the stored UUID
     * and the field texts, so the next launch starts without this session's values and gets a new
     * UUID.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // Clear data and reset fields when the user presses the back button
        clearDataAndFields()
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Sets up in a fixed order: layout, capture type, view binding, UUID, preference reset, field
     * locking, listeners and finally the camera. The listeners and the camera code use the
     * lateinit views, so binding must stay ahead of them. setupCamera runs here only when the
     * permission is already granted.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("MissingInflatedId", "CutPasteId", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_custom_cam)
        supportActionBar?.hide()

        // Get capture type from Intent
        val captureTypeFromIntent = intent.getStringExtra("CAPTURE_TYPE")

        // A missing CAPTURE_TYPE extra leaves SharedData.captureType unchanged, so it keeps
        // whatever value was set before this launch.
        if (captureTypeFromIntent != null) {
            SharedData.captureType = captureTypeFromIntent
            Log.d(TAG, "Capture type from intent: $captureTypeFromIntent")
        }

        Log.d(TAG, "Current capture type: ${SharedData.captureType}")

        // Get screen dimensions
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val screenWidth = displayMetrics.widthPixels.toFloat()
        val screenHeight = displayMetrics.heightPixels.toFloat()

        // Calculate dynamic values based on screen size
        val buttonWidth = (screenWidth * 0.4).toInt()  // 40% of screen width
        val buttonHeight = (screenHeight * 0.1).toInt()  // 10% of screen height
        val marginStart = (screenWidth * 0.03).toInt()  // 3% of screen width
        val marginTop = (screenHeight * 0.02).toInt()  // 2% of screen height

        // Layout setup
        val bottomSheetContainer = findViewById<FrameLayout>(R.id.bottom_sheet_container)
        val cameraPreviewView = findViewById<FrameLayout>(R.id.camera_preview)

        // Tap on the preview to focus at that point
        cameraPreviewView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Maps the tap from view pixels into the camera's -1000..1000 focus space and
                // focuses there. The listener returns true, so the frame consumes every event,
                // including those other than ACTION_DOWN.
                val focusRect = calculateTapArea(event.x, event.y, v.width, v.height)
                setFocusArea(focusRect)
            }
            true
        }

        // Inflated without attaching and then added by hand, so the sheet's layout params are
        // generated from bottom_sheet_container. Most fields below are looked up inside this
        // sheet; the rest use findViewById on the whole window.
        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_product_details, bottomSheetContainer, false)
        bottomSheetContainer.addView(bottomSheetView)

        mrpTextView = bottomSheetView.findViewById(R.id.mrpTextView)
        manufacturingDateTextView = bottomSheetView.findViewById(R.id.mfdEditText)
        expiryDateTextView = bottomSheetView.findViewById(R.id.expEditText)
        batchNumberTextView = bottomSheetView.findViewById(R.id.batchNumberTextView)
        barcodeNumberTextView = bottomSheetView.findViewById(R.id.barcodeNumberTextView)
        mrpEditIcon = bottomSheetView.findViewById(R.id.mrpEditIcon)
        qtyEditIcon = bottomSheetView.findViewById(R.id.quantityEditIcon)
        mfdEditIcon = bottomSheetView.findViewById(R.id.mfdEditIcon)
        expEditIcon = bottomSheetView.findViewById(R.id.expEditIcon)
        batchEditIcon = bottomSheetView.findViewById(R.id.batchEditIcon)
        submitButton = bottomSheetView.findViewById(R.id.submitButton)
        barcodeEditIcon = findViewById(R.id.barcodeEditIcon)
        qtyTextView = bottomSheetView.findViewById(R.id.quantityTextView)
        fullScreenImageView = findViewById(R.id.full_screen_image)
        capturedImagePreview = findViewById(R.id.capturedImagePreview)
        capturedImagePreview.visibility = View.GONE
        closeButton = findViewById(R.id.close_button)
        // dataFieldsContainer is the whole sheet, so hideDataFields hides every field and icon
        // inflated into it, not a sub-panel.
        dataFieldsContainer = bottomSheetView
        steadyCaptureMessage = findViewById(R.id.instructionText)
        captureButton = findViewById(R.id.captureButton)
        captureButton.visibility = View.VISIBLE
        imageContainer = findViewById(R.id.image_container)
        recaptureButton = findViewById(R.id.recaptureButton)
        multicaptureButton = findViewById(R.id.multicaptureButton)
        flashButton = findViewById(R.id.flashButton)
        scanFrameOverlay = findViewById(R.id.scan_frame_overlay)

        // The UUID persists across launches until submitActual or clearDataAndFields removes it
        // from MyPrefs.
        appUUID= getOrGenerateUUID()
        Log.d("UUID", "App UUID: $appUUID")


        // Blanks the saved previous-value keys before any capture, so updateTextViews cannot fall
        // back to values saved for an earlier product.
        resetSharedPreferences()

        hideDataFields()

        val mrpEditText: EditText = findViewById(R.id.mrpTextView)
        val quantityEditText: EditText = findViewById(R.id.quantityTextView)
        val mfdEditText: EditText = findViewById(R.id.mfdEditText)
        val expEditText: EditText = findViewById(R.id.expEditText)
        val batchEditText: EditText = findViewById(R.id.batchNumberTextView)
        val barcodeEditText: EditText = findViewById(R.id.barcodeNumberTextView)
        // Seeds the barcode field and lastDetectedBarcode from SharedData.eancode, so eancode must
        // be set before launch for the capture button to work. With it null, lastDetectedBarcode
        // is null and capture taps start nothing.
        resetTextViewValues()

        // All six fields start disabled and unfocusable, so only the edit icons can open them. The
        // barcode field is also hidden until showDataFields makes it visible.
        listOf(mrpEditText, quantityEditText, mfdEditText, expEditText, batchEditText, barcodeNumberTextView).forEach { editText ->
            editText.isFocusable = false // Ensure fields are non-editable
            editText.isFocusableInTouchMode = false // Ensure fields are non-editable
            editText.isEnabled = false // Ensure fields are non-editable
            editText.visibility = if (editText == barcodeNumberTextView) View.GONE else editText.visibility // Hide barcodeNumberTextView
        }
        submitButton = findViewById(R.id.submitButton)
        // Submit stays hidden until a capture fills the fields and showDataFields reveals it.
        submitButton.visibility = View.GONE

        listOf(mrpEditText ,quantityEditText, mfdEditText, expEditText, batchEditText).forEach { editText ->
            editText.isFocusable = false // Ensure fields are non-editable
            editText.isFocusableInTouchMode = false // Ensure fields are non-editable
            editText.isEnabled = false // Ensure fields are non-editable
        }

        // Copies mrpTextView's current text into the edit field, enables it and opens the
        // keyboard. The value is validated and stored only when focus leaves the field or IME done
        // is pressed; meanwhile showKeyboard hides every icon and submit.
        mrpEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.GONE
            hasUnsavedChanges = true
            val originalMrp = mrpTextView.text.toString()
            mrpEditText.setText(originalMrp) // Keep previous value initially
            mrpEditText.isFocusable = true
            mrpEditText.isFocusableInTouchMode = true
            mrpEditText.isEnabled = true
            mrpEditText.apply {

                isEnabled = true
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
                setSelection(text?.length ?: 0) // Move cursor to end
                showKeyboard(this)
                requestFocus()
                setSelection(text?.length ?: 0)
                showKeyboard(this)

            }
        }

        // Same sequence as MRP, for quantity. The focus-loss commit accepts only whole numbers or
        // an empty string.
        qtyEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.GONE
            hasUnsavedChanges = true
            val originalQuantity = qtyTextView.text.toString()
            quantityEditText.setText(originalQuantity) // Keep previous value initially
            quantityEditText.isFocusable = true
            quantityEditText.isFocusableInTouchMode = true
            quantityEditText.isEnabled = true
            quantityEditText.apply {
                isEnabled = true
                isFocusable = true
                isFocusableInTouchMode = true
                requestFocus()
                setSelection(text?.length ?: 0) // Move cursor to end
                showKeyboard(this)
                requestFocus()
                setSelection(text?.length ?: 0)
                showKeyboard(this)
            }
        }

        // Unlike MRP, the old date is replaced by the DD-MM-YYYY placeholder instead of being
        // kept, and enterEditMode hides both image views.
        mfdEditIcon.setOnClickListener {
            isEditing = true
            enterEditMode()
            hasUnsavedChanges = true
            mfdEditText.apply {
                isEnabled = true
                isFocusable = true
                isFocusableInTouchMode = true

                // Clear existing content and set format
                clearFocus()
                // On a first click the placeholder is set before the watcher is attached, so it
                // stays as written. The first digit typed turns it into the template: typing 1 at
                // position 0 gives 1DD-MM-YYYY, whose only digit is 1, rewritten as 1_-__-____
                // with the cursor at 1.
                setText("DD-MM-YYYY")

                // Register text change listener for better input handling
                addTextChangedListener(createFillInBlanksDateTextWatcher(mfdEditText))

                // Request focus and position cursor
                requestFocus()
                // With the cursor at 0, typed digits land before the placeholder letters, which
                // the watcher then drops because it keeps digits only.
                setSelection(0)
                showKeyboard(this)
            }
        }

        mfdEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // IME done stores the trimmed text as typed, without formatDateString, and the
                    // field keeps focus. The focus-loss listener below formats and stores the
                    // value again when focus later leaves.
                    var mfd_new_value = mfdEditText.text.toString().trim()

                    SharedData.mfd = mfd_new_value

                    updateSharedPreference(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, mfd_new_value)
                    hideKeyboard(mfdEditText)

                    true
                }
                else -> false
            }
        }

        mfdEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                exitEditMode()
                // Runs on any loss of focus, including the clearFocus in dispatchTouchEvent after
                // a tap elsewhere. exitEditMode shows both image views again before the value is
                // stored.
                var mfd_new_value = mfdEditText.text.toString().trim()

                // Format the date before storing
                mfd_new_value = formatDateString(mfd_new_value)
                // setText passes through any attached template watcher. A formatted value such as
                // 12-34-5678 keeps the same eight digits, so the template rebuilds identical text.
                mfdEditText.setText(mfd_new_value) // Update the UI with formatted date

                SharedData.mfd = mfd_new_value
                updateSharedPreference(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, mfd_new_value)
                hideKeyboard(mfdEditText)
            }
        }

        expEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // clearFocus triggers the focus-change listener below at once, which formats,
                    // locks and stores the value. The text read next is therefore already
                    // formatted, and it is stored a second time.
                    expEditText.clearFocus()
                    hideKeyboard(expEditText)
                    val exp_new_value = expEditText.text.toString().trim()

                    expEditText.isEnabled = false
                    expEditText.isFocusable = false
                    expEditText.isFocusableInTouchMode = false

                    updateSharedPreference(PREF_KEY_PREVIOUS_EXPIRY_DATE, exp_new_value)

                    SharedData.exp = exp_new_value

                    true
                }
                else -> false
            }
        }

        expEditText.setOnFocusChangeListener { _, hasFocus -> // Ensures focus change both ways
            if (!hasFocus) {
                exitEditMode()
                // formatDateString formats eight bare digits, e.g. 12345678 becomes 12-34-5678.
                // Text that already holds dashes, such as the template output, is stored
                // unchanged.
                var exp_new_value = expEditText.text.toString().trim()

                // Format the date before storing
                exp_new_value = formatDateString(exp_new_value)
                expEditText.setText(exp_new_value) // Update the UI with formatted date

                // Unlike the manufacturing date, the expiry field is locked again after each
                // commit, so a further change needs the edit icon.
                expEditText.isEnabled = false
                expEditText.isFocusable = false
                expEditText.isFocusableInTouchMode = false

                updateSharedPreference(PREF_KEY_PREVIOUS_EXPIRY_DATE, exp_new_value)
                SharedData.exp = exp_new_value

                hideKeyboard(expEditText)
            }
        }

        // Same placeholder flow as the manufacturing date, but it leaves capturedImagePreview and
        // hasUnsavedChanges untouched.
        expEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            expEditText.apply {
                isEnabled = true
                isFocusable = true
                isFocusableInTouchMode = true

                // Clear existing content and set format
                clearFocus()
                setText("DD-MM-YYYY")

                // Register text change listener for better input handling
                addTextChangedListener(createFillInBlanksDateTextWatcher(expEditText))

                requestFocus()
                setSelection(0)
                showKeyboard(this)
            }
        }

        batchEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.GONE
            hasUnsavedChanges = true
            val originalBatch = batchNumberTextView.text.toString()
            batchEditText.setText(originalBatch) // Keep previous value initially
            batchEditText.isFocusable = true
            batchEditText.isFocusableInTouchMode = true
            batchEditText.isEnabled = true
            batchEditText.visibility = View.VISIBLE // Ensure it's visible for editing
            batchNumberTextView.visibility = View.GONE // Hide the original display
            batchEditText.apply {
                requestFocus()
                setSelection(text?.length ?: 0) // Move cursor to end
                showKeyboard(this)
            }
        }


        barcodeEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.GONE
            hasUnsavedChanges = true
            val originalBarcode = barcodeNumberTextView.text.toString()
            barcodeNumberTextView.setText(originalBarcode) // Keep previous value initially
            barcodeNumberTextView.isFocusable = true
            barcodeNumberTextView.isFocusableInTouchMode = true
            barcodeNumberTextView.isEnabled = true
            barcodeNumberTextView.visibility = View.VISIBLE // Ensure it's visible for editing
            barcodeNumberTextView.visibility = View.GONE

            barcodeNumberTextView.requestFocus()
            barcodeNumberTextView.setSelection(barcodeNumberTextView.text?.length ?: 0) // Set cursor to end of text
            showKeyboard(barcodeNumberTextView)
        }

        barcodeNumberTextView.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    barcodeNumberTextView.clearFocus()
                    hideKeyboard(barcodeNumberTextView)
                    val barcode_new_value = barcodeNumberTextView.text.toString().trim()
                    barcodeNumberTextView.setText(barcode_new_value)

                    // Disable and make fields non-focusable to prevent multiple edits
                    barcodeNumberTextView.isEnabled = false
                    barcodeNumberTextView.isFocusable = false
                    barcodeNumberTextView.isFocusableInTouchMode = false

                    barcodeNumberTextView.visibility = View.GONE
                    barcodeNumberTextView.visibility = View.VISIBLE
                    barcodeNumberTextView.setText(barcode_new_value)

                    lastDetectedBarcode = barcode_new_value

                    SharedData.eancode = barcode_new_value


                    updateSharedPreference("previousBarcode",barcode_new_value)

                    true
                }
                else -> false
            }
        }

        mrpEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Validates on focus loss. Non-empty text that does not parse as a Double, e.g. 12,50,
        // shows a toast and leaves the field open. 12.50 or an empty string is stored in MyPrefs
        // and SharedData.mrp, and the field is locked.
        mrpEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                exitEditMode()
                val mrp_new_value = mrpEditText.text.toString().trim()
                if (mrp_new_value.toDoubleOrNull() == null && mrp_new_value.isNotEmpty()) {
                    showToast("Invalid MRP input. Please enter a valid number.")
                } else {
                    mrpEditText.setText(mrp_new_value)

                    updateSharedPreference("previousMrp",mrp_new_value)
                    SharedData.mrp = mrp_new_value
                    Log.d("uploadData", "MRP changed." + SharedData.mrp)


                    mrpEditText.isEnabled = false
                    mrpEditText.isFocusable = false
                    mrpEditText.isFocusableInTouchMode = false
                    hideKeyboard(mrpEditText)
                }
            }
        }

        // Quantity must parse as an Int, so 2.5 is refused with a toast. A valid value goes only
        // to MyPrefs, because submitActual later takes SharedData.qty from qtyTextView.
        quantityEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                exitEditMode()
                val quantity_new_value = quantityEditText.text.toString().trim()
                if (quantity_new_value.toIntOrNull() == null && quantity_new_value.isNotEmpty()) {
                    showToast("Invalid Quantity input. Please enter a valid integer.")
                } else {
                    quantityEditText.setText(quantity_new_value)

                    updateSharedPreference(PREF_KEY_PREVIOUS_QUANTITY,quantity_new_value)


                    quantityEditText.isEnabled = false
                    quantityEditText.isFocusable = false
                    quantityEditText.isFocusableInTouchMode = false

                    hideKeyboard(quantityEditText)
                }
            }
        }


        // Handle touch events outside the EditText
        bottomSheetView.setOnTouchListener { _, _ ->
            if (mrpEditText.isFocused) mrpEditText.clearFocus()
            // Clearing focus here runs the MRP and quantity commit listeners. Returning false lets
            // the same touch continue to other views.
            if (quantityEditText.isFocused) quantityEditText.clearFocus()
            false // Return false to allow other views to handle the touch event
        }

        // clearFocus runs the batch focus listener first, which trims, stores and locks the field.
        // The rest of this handler repeats those steps on the same text.
        batchEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    batchEditText.clearFocus()
                    hideKeyboard(batchEditText)
                    val batch_new_value = batchEditText.text.toString().trim()
                    batchEditText.setText(batch_new_value)

                    // Disable and make fields non-focusable to prevent multiple edits
                    batchEditText.isEnabled = false
                    batchEditText.isFocusable = false
                    batchEditText.isFocusableInTouchMode = false
                    updateSharedPreference("previousBatch",batch_new_value)
                    true
                }
                else -> false
            }
        }

        // Stores the batch only in MyPrefs. SharedData.batch is taken from batchNumberTextView in
        // submitActual.
        batchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                exitEditMode()
                val batch_new_value = batchEditText.text.toString().trim()
                batchEditText.setText(batch_new_value)

                updateSharedPreference("previousBatch",batch_new_value)
                batchEditText.isEnabled = false
                batchEditText.isFocusable = false
                batchEditText.isFocusableInTouchMode = false

                hideKeyboard(batchEditText)
            }
        }

        // Opens the batch field for editing with batchNumberTextView's text and the cursor at the
        // end. The commit happens in the batch IME or focus listener.
        batchEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            hasUnsavedChanges = true
            val originalBatch = batchNumberTextView.text.toString()
            batchEditText.setText(originalBatch) // Keep previous value initially
            batchEditText.isEnabled = true
            batchEditText.isFocusable = true
            batchEditText.isFocusableInTouchMode = true
            batchEditText.requestFocus()
            batchEditText.setSelection(batchEditText.text?.length ?: 0) // Move cursor to end
            showKeyboard(batchEditText)
        }

        // Loads barcodeNumberTextView's text into the field found by the same id and opens it. The
        // barcode focus listener commits the value.
        barcodeEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            hasUnsavedChanges = true
            val originalBarcode = barcodeNumberTextView.text.toString()
            barcodeEditText.setText(originalBarcode) // Keep previous value initially
            barcodeEditText.isEnabled = true
            barcodeEditText.isFocusable = true
            barcodeEditText.isFocusableInTouchMode = true
            barcodeEditText.requestFocus()
            barcodeEditText.setSelection(barcodeEditText.text?.length ?: 0) // Move cursor to end
            showKeyboard(barcodeEditText)
        }

        // Set keyboard actions to hide when done
        mrpEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                // clearFocus first runs the MRP focus listener, which validates and may show a
                // toast. This handler then trims the text, locks the field and saves the text to
                // MyPrefs.
                EditorInfo.IME_ACTION_DONE -> {
                    mrpEditText.clearFocus()
                    hideKeyboard(mrpEditText)
                    val mrp_new_value = mrpEditText.text.toString().trim()
                    mrpEditText.setText(mrp_new_value)

                    // Disable and make fields non-focusable to prevent multiple edits
                    mrpEditText.isEnabled = false
                    mrpEditText.isFocusable = false
                    mrpEditText.isFocusableInTouchMode = false

                    updateSharedPreference("previousMrp",mrp_new_value)
                    true
                }
                else -> false
            }
        }

        quantityEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                // As with MRP, clearFocus runs the quantity focus listener before this handler
                // trims, locks and saves the value.
                EditorInfo.IME_ACTION_DONE -> {
                    quantityEditText.clearFocus()
                    hideKeyboard(quantityEditText)
                    val quantity_new_value = quantityEditText.text.toString().trim()
                    quantityEditText.setText(quantity_new_value)

                    // Disable and make fields non-focusable to prevent multiple edits
                    quantityEditText.isEnabled = false
                    quantityEditText.isFocusable = false
                    quantityEditText.isFocusableInTouchMode = false

                    updateSharedPreference(PREF_KEY_PREVIOUS_QUANTITY,quantity_new_value)
                    true
                }
                else -> false
            }
        }

        barcodeNumberTextView.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                // Only trims and redisplays the barcode. The clearFocus at the start has already
                // run the focus listener, which stores it in lastDetectedBarcode,
                // SharedData.eancode and MyPrefs.
                EditorInfo.IME_ACTION_DONE -> {
                    barcodeNumberTextView.clearFocus()
                    hideKeyboard(barcodeNumberTextView)
                    val barcode_new_value = barcodeNumberTextView.text.toString().trim()
                    barcodeNumberTextView.setText(barcode_new_value)
                    barcodeNumberTextView.visibility = View.GONE
                    barcodeNumberTextView.visibility = View.VISIBLE
                    true
                }
                else -> false
            }
        }

        barcodeNumberTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // An empty field is not stored, so clearing the barcode text leaves lastDetectedBarcode
        // and SharedData.eancode at their previous values and capture keeps working. hideKeyboard
        // then restores the icons and buttons.
        barcodeNumberTextView.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val barcode_new_value = barcodeNumberTextView.text.toString().trim()
                if (barcode_new_value.isNotEmpty()) {
                    barcodeNumberTextView.setText(barcode_new_value)
                    lastDetectedBarcode = barcode_new_value

                    SharedData.eancode = barcode_new_value
                    updateSharedPreference("previousBarcodeNumber",barcode_new_value)
                }
                barcodeNumberTextView.visibility = View.GONE
                barcodeNumberTextView.visibility = View.VISIBLE
                hideKeyboard(barcodeNumberTextView)
            }
        }

        val initialMrp = SharedData.inimrp ?: ""
        val initialMfd = SharedData.inimfd ?: ""
        val initialExp = SharedData.iniexp ?: ""
        val initialBatch = SharedData.inibatch ?: ""
        val initialBarcode = SharedData.inibarcode ?: "__"
        val initialQty = SharedData.iniqty ?: "__"


        // Only barcode, batch and expiry are required. isFieldMissing also treats placeholders
        // such as 0, N/A or the DD-MM-YYYY text from the date edit icons as missing. The first
        // missing field stops the submit with its own toast.
        submitButton.setOnClickListener {
            Log.d("SubmitButton", "Submit button clicked!") // Add log to confirm click

              val barcode = barcodeNumberTextView.text.toString()
              val batch = batchNumberTextView.text.toString()
              val exp = expiryDateTextView.text.toString()

              if (isFieldMissing(barcode)) {
                  showToast("Please fill EAN (Barcode) field")
                  return@setOnClickListener
              }

              if (isFieldMissing(batch)) {
                  showToast("Please fill Batch Number field")
                  return@setOnClickListener
              }

              if (isFieldMissing(exp)) {
                  showToast("Please fill Expiry Date field")
                  return@setOnClickListener
              }

              // If all fields are filled, show scan overlay
              scanFrameOverlay.visibility = View.VISIBLE
          // submitActual receives the window's EditTexts for MRP, quantity and batch, and copies
          // their text into the displayed fields before reading them.
          submitActual(mrpEditText,quantityEditText,batchEditText)
      }

        // Without the permission, setupCamera is deferred to onRequestPermissionsResult, and the
        // capture, recapture, multicapture and flash handlers stay unset until then.
        if (CameraPermissions.checkCameraPermission(this)) {
            setupCamera()
        } else {
            CameraPermissions.requestCameraPermission(this)
        }
    }



    /**
     * Only input of exactly eight digits is split into day, month and year joined by dashes, e.g.
     * 12345678 becomes 12-34-5678. The parts are not checked as a real date. Anything else,
     * including text that already has dashes, is returned unchanged.
     */
    private fun formatDateString(input: String): String {
        println("Received input: '$input' with length: ${input.length}") // Log the input being processed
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
        // Each call returns a new watcher bound to one EditText, with its own template and its own
        // isUpdating flag.
        return object : TextWatcher {
            private val template = "__-__-____"
            private var isUpdating = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The flag stops recursion, because editText.setText inside afterTextChanged fires
                // this same watcher again. take(8) caps the digits at the eight blanks, so extra
                // digits are dropped.
                if (isUpdating || s == null) return
                isUpdating = true
                // Fill the digits typed so far into the blanks of the template
                val digits = s.filter { it.isDigit() }.take(8)
                // Fills the blanks left to right and leaves the cursor after the last filled
                // digit; digits 120 produce 12-0_-____ with the cursor at 4. Deleting a dash keeps
                // the same digits, so the template comes back unchanged.
                val result = StringBuilder()
                var digitIndex = 0
                var cursor = 0
                for (c in template) {
                    if (c != '_') {
                        result.append(c)
                    } else if (digitIndex < digits.length) {
                        result.append(digits[digitIndex++])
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


    /**
     * Hides submit, recapture and multicapture on the UI thread. resetUIAfterSubmission calls it
     * before setEditIconsVisibilityBasedOnValues, which may show them again.
     */
    private fun updateClearButtonVisibility() {
        runOnUiThread {

            submitButton.visibility = View.GONE
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
        }
    }



    /**
     * Clears focus areas, resets the focus mode and cancels any ongoing autofocus.
     */
    private fun reinitializeCameraFocus() {
        // The runnable is posted 100 ms later, and the initialization check is made when posting,
        // not when the runnable runs. Continuous picture focus is preferred and AUTO is the
        // fallback; any failure, including a cancelAutoFocus error, is only logged.
        try {
            if (::camera.isInitialized) {
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val parameters = camera.parameters

                        // Clear any previous focus areas/regions
                        parameters.focusAreas = null
                        parameters.meteringAreas = null

                        // Set focus to continuous mode
                        val supportedFocusModes = parameters.supportedFocusModes
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                            Log.d("FocusReinit", "Focus mode set to CONTINUOUS_PICTURE after resume")
                        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            parameters.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                            Log.d("FocusReinit", "Focus mode set to AUTO after resume")
                        } else {
                            Log.w("FocusReinit", "No suitable focus mode found")
                        }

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

    /**
     * The id is six random digits from 100000..999999 followed by the current time as
     * yyyyMMddHHmmss in the Asia/Kolkata zone, twenty characters in all. It is stored with
     * apply(), and later calls return the stored value until the key is removed.
     */
    private fun getOrGenerateUUID(): String {
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        var uuid = sharedPreferences.getString(UUID_KEY, null)

        if (uuid == null) {
            val currentTime = System.currentTimeMillis()

            // Format the time in the "Asia/Kolkata" (Mumbai) time zone
            val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.US) // Use a consistent format
            format.timeZone = TimeZone.getTimeZone("Asia/Kolkata") // Set time zone to Mumbai

            val formattedCurrentTime = format.format(Date(currentTime))
            val random = (100000..999999).random()

            uuid = "$random$formattedCurrentTime" // Concatenate the random number and formatted time

            val editor = sharedPreferences.edit()
            editor.putString(UUID_KEY, uuid)
            editor.apply()

            // Log the generated UUID for debugging
            Log.d("UUID_DEBUG", "Generated UUID (Mumbai Time Zone): $uuid")
        }

        return uuid
    }


    /**
     * runOnUiThread lets capture callbacks and other non-main code call this. On the main thread
     * the toast is shown at once.
     */
    private fun showToast(message: String) {
        runOnUiThread {
            TopToast.show(this, message, Toast.LENGTH_SHORT)
        }
    }


    /**
     * Tries dd/MM/yyyy, then dd-MM-yyyy, each with a new SimpleDateFormat in the default locale.
     * The first format that parses wins, and IllegalArgumentException is thrown when neither does.
     */
    private fun parseDate(dateString: String): Date {
        val formats = arrayOf("dd/MM/yyyy", "dd-MM-yyyy")
        for (format in formats) {
            try {
                return SimpleDateFormat(format, Locale.getDefault()).parse(dateString)
                    ?: throw IllegalArgumentException("Invalid date")
            } catch (e: Exception) {
                // Continue to next format
            }
        }
        throw IllegalArgumentException("Date format not supported")
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it. The icons, submit and the
     * capture-mode buttons stay hidden until hideKeyboard restores them, so submit cannot be
     * tapped while a field is being typed into.
     */
    private fun showKeyboard(view: View) {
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
        submitButton.visibility = View.GONE
        recaptureButton.visibility = View.GONE
        multicaptureButton.visibility = View.GONE
    }

    /**
     * Besides closing the keyboard, this always calls exitEditMode and shows all icons and
     * buttons, whether or not the fields hold values. dispatchTouchEvent reaches it on every
     * outside tap while a view has focus.
     */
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
        submitButton.visibility = View.VISIBLE
        recaptureButton.visibility = View.VISIBLE
        multicaptureButton.visibility = View.VISIBLE
    }

    /**
     * Hides both image views while a date field is being edited.
     */
    private fun enterEditMode() {
        capturedImagePreview.visibility = View.GONE
        fullScreenImageView.visibility = View.GONE
    }

    /**
     * Shows both image views again. Called from every field's focus-loss listener and from
     * hideKeyboard.
     */
    private fun exitEditMode() {
        capturedImagePreview.visibility = View.VISIBLE
        fullScreenImageView.visibility = View.VISIBLE
    }

    /**
     * apply() writes the value to memory at once and to disk asynchronously, so a following
     * getString on MyPrefs already sees the new value.
     */
    private fun updateSharedPreference(key: String, value: String) {
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }


    /**
     * Configures the camera and installs every capture-side listener. It is the only place where
     * recapture, multicapture, capture and flash get their handlers, so none of them respond until
     * it has run.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SuspiciousIndentation")
    private fun setupCamera() {

        // Camera.open() without an id opens the first back-facing camera.
        camera = Camera.open()
        Log.d("CameraSetup", "Camera opened successfully")

        val params = camera.parameters



        val focusModes = params.supportedFocusModes
        Log.d("CameraSetup", "Supported focus modes: $focusModes")

        // Prefers continuous picture focus, then AUTO. The choice decides whether the 150 ms
        // initial autofocus below runs.
        when {
            focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) -> {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                Log.d("CameraSetup", "Focus mode set to CONTINUOUS_PICTURE")
            }
            focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) -> {
                params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                Log.d("CameraSetup", "Focus mode set to AUTO")
            }
            else -> {
                Log.w("CameraSetup", "No suitable continuous or auto focus mode found!")
            }
        }
        // The focus mode is applied on its own first. The same params object is applied again
        // below with the sizes and JPEG quality added.
        camera.parameters = params


        val sizes = params.supportedPictureSizes
        // Both pickers take the largest width × height from the supported list, e.g. 4000x3000
        // over 1920x1080. Both read the list at index 0 first, so an empty list throws.
        val bestSize = getBestPictureSize(sizes)
        params.setPictureSize(bestSize.width, bestSize.height)
        Log.d("CameraSetup", "Picture size set to: ${bestSize.width}x${bestSize.height}")


        val previewSizes = params.supportedPreviewSizes
        val bestPreviewSize = getBestPreviewSize(previewSizes)
        params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height)
        Log.d("CameraSetup", "Preview size set to: ${bestPreviewSize.width}x${bestPreviewSize.height}")


        // Maximum JPEG quality for the bytes handed to CaptureConfig and decoded for display.
        params.jpegQuality = 100
        Log.d("CameraSetup", "JPEG quality set to: 100")


        camera.parameters = params
        Log.d("CameraSetup", "Initial camera parameters applied")


        // CameraPreview is given the frame and both image views; the recapture, multicapture and
        // reset paths later call its resetToPreview. The trailing lambda is empty.
        preview = CameraPreview( this, camera, findViewById(R.id.camera_preview), fullScreenImageView, capturedImagePreview) {}
        val previewFrame = findViewById<FrameLayout>(R.id.camera_preview).apply {
            addView(preview)
        }
        Log.d("CameraSetup", "Camera preview started")

        // Display orientation is set once, from the display rotation at this moment, and is not
        // recomputed elsewhere in this class.
        setCameraDisplayOrientation()
        Log.d("CameraSetup", "Camera display orientation set")


        // initializeFlash hides the flash button on devices without torch mode, so toggleFlash is
        // reachable mainly where torch is supported.
        initializeFlash()


        // Trigger initial autofocus for devices with auto focus mode
        // Devices with continuous focus will handle this automatically
        Handler(Looper.getMainLooper()).postDelayed({
            // Runs 150 ms after setup. Only AUTO mode needs an explicit autoFocus, because
            // continuous picture mode focuses on its own.
            try {
                if (camera != null) {
                    val params = camera.parameters
                    if (params.focusMode == Camera.Parameters.FOCUS_MODE_AUTO) {
                        camera.autoFocus { success, _ ->
                            Log.d("CameraSetup", "Initial autofocus triggered: ${if (success) "success" else "failed"}")
                        }
                    } else if (params.focusMode == Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
                        Log.d("CameraSetup", "Continuous focus mode active, autofocus will work automatically")
                    } else {
                        Log.w("CameraSetup", "Focus mode is ${params.focusMode}, no autofocus triggered")
                    }
                }
            } catch (e: Exception) {
                Log.e("CameraSetup", "Error triggering initial autofocus: ${e.message}")
            }
        }, 150)



        // ========== MANUAL TOUCH-TO-FOCUS ==========
        previewFrame.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Cancels any running focus, switches to AUTO when supported, sets the tapped area
                // and starts autoFocusCallback. Every event is consumed, and any camera error is
                // only logged.
                try {
                    if (camera == null) {
                        Log.w("FocusTap", "Camera not initialized, ignoring tap")
                        return@setOnTouchListener true
                    }
                    
                    try {
                        camera.cancelAutoFocus()
                    } catch (e: Exception) {
                        Log.d("FocusTap", "Could not cancel autofocus: ${e.message}")
                    }
                    
                    val params = try {
                        camera.parameters
                    } catch (e: Exception) {
                        Log.e("FocusTap", "Cannot get camera parameters: ${e.message}")
                        return@setOnTouchListener true
                    }
                    
                    if (params == null) {
                        Log.w("FocusTap", "Camera parameters are null, ignoring tap")
                        return@setOnTouchListener true
                    }

                    if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    }


                    val rect = calculateTapArea(event.x, event.y, previewFrame.width, previewFrame.height)
                    Log.d("FocusTap", "Focus area calculated: $rect")
                    // One focus area with weight 1000, the highest weight the Camera API allows.
                    params.focusAreas = listOf(Camera.Area(rect, 1000))

                    camera.parameters = params
                    // autoFocusCallback goes back to continuous focus 2 s after a successful focus;
                    // the capture path focuses again before each shot.
                    camera.autoFocus(autoFocusCallback)
                    Log.d("FocusTap", "Autofocus triggered successfully")
                } catch (e: Exception) {
                    Log.e("FocusTap", "Failed to set focus: ${e.message}")
                }
            }
            true
        }

        //For Reading barcode
        camera.setPreviewCallback { data, _ ->
            val previewSize = camera.parameters.previewSize
            // Called for every preview frame with the raw bytes and the current preview size.
            // BarcodeCheck sets SharedData.shouldProcess to true each time, so a false written by
            // recapture or multicapture lasts only until the next frame.
            BarcodeCheck(data, previewSize)
        }






        // Returns to live preview for a recapture. It clears isCapturing and isProcessing so the
        // next capture tap is accepted, hides the result, blanks the saved values and fields, and
        // clears SharedData and the cache while keeping the barcode.
        recaptureButton.setOnClickListener {

            SharedData.isProcessing = false
            Log.d("RecaptureButton", "Recapture button clicked - isProcessing set to false")

            SharedData.isCapturing = false
            Log.d("RecaptureButton", "Recapture button clicked - isCapturing set to false")

            capturedImagePreview.visibility = View.GONE
            fullScreenImageView.visibility = View.GONE

            hideDataFields()


            scanFrameOverlay.visibility = View.VISIBLE
            findViewById<TextView>(R.id.instructionText).visibility = View.VISIBLE
            resetSharedPreferences()
            resetTextViewValues()
            // resetTextViewValues leaves the barcode text set, so this call can show submit and
            // the capture-mode buttons; the handler hides them again a few lines below.
            setEditIconsVisibilityBasedOnValues()
            SharedData.isRecapture = true
            Log.d("recapture", "Recapture - ${SharedData.isRecapture}")
            SharedData.shouldProcess = false
            // isRecapture was set just before this clear and is set again at the end, so it is
            // true when the handler returns, whatever clear() resets.
            SharedData.clear()
            // The host's barcode stays, so a capture after a failed recapture upload still has one.
            SharedData.eancode = lastDetectedBarcode

            CacheManager.clearCache(this)
            preview.resetToPreview()
            SharedData.imagepreview = false
            Log.d("recapture", "$lastDetectedBarcode, ${SharedData.eancode}" )
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
            submitButton.visibility = View.GONE
            captureButton.visibility = View.VISIBLE
            captureButton.setImageResource(R.drawable.neoicon)
            SharedData.isRecapture = true
            Log.d("recapture", "Recapture - ${SharedData.isRecapture}")
        }

        // Same return to preview as recapture, but SharedData is not cleared, the cache is kept
        // and isRecapture is left as it is. The capture handler tests isRecapture first, so an
        // earlier recapture still takes precedence while that flag stays true.
        multicaptureButton.setOnClickListener {
            SharedData.isProcessing = false
            Log.d("MulticaptureButton", "Multicapture button clicked - isProcessing set to false")

            SharedData.isCapturing = false
            Log.d("MulticaptureButton", "Multicapture button clicked - isCapturing set to false")

            capturedImagePreview.visibility = View.GONE
            fullScreenImageView.visibility = View.GONE
            hideDataFields()
            scanFrameOverlay.visibility = View.VISIBLE
            SharedData.isMulticapture = true
            SharedData.capture_type = true
            resetSharedPreferences()
            resetTextViewValues()
            setEditIconsVisibilityBasedOnValues()
            SharedData.isMulticapture = true
            SharedData.capture_type = true
            SharedData.shouldProcess = false
            preview.resetToPreview()
            SharedData.imagepreview = false
            Log.d("multicapture", "$lastDetectedBarcode, ${SharedData.eancode}" )
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
            submitButton.visibility = View.GONE
            captureButton.visibility = View.VISIBLE
            captureButton.setImageResource(R.drawable.neoicon)
            SharedData.isMulticapture = true
            SharedData.capture_type = true



        }
        captureButton.setOnClickListener {
            // Focuses the camera, then takes the picture
            fun takePictureWithFocus(pictureCallback: Camera.PictureCallback) {
                // The three flows call this local function rather than the member of the same
                // name. It runs autoFocus in any focus mode and takes the picture in the callback
                // whether focus succeeded or not.
                camera.autoFocus { _, _ ->
                    camera.takePicture(null, null, pictureCallback)
                }
            }

            Log.d("CaptureFlow", "=== CAPTURE BUTTON CLICKED ===")
            Log.d("CaptureFlow", "Current isCapturing state: ${SharedData.isCapturing}")
            Log.d("CaptureFlow", "Current isProcessing state: ${SharedData.isProcessing}")
            
            // isCapturing guards against double taps; it is set to false by the null-data
            // branches below, by recapture/multicapture, and by resetToInitialState after a failed
            // upload, so a successful shot keeps it true until one of those buttons is pressed.
            if (SharedData.isCapturing) {
                Log.w("CaptureButton", " Capture already in progress - ignoring click")
                Log.w("CaptureFlow", "isCapturing=true, blocking capture attempt")
                TopToast.show(this@CameraModule, "Capture in progress. Please wait.", Toast.LENGTH_SHORT)
                return@setOnClickListener
            }

            Log.d("CaptureFlow", " isCapturing check passed, proceeding with capture")
            
            // With lastDetectedBarcode null or empty, the tap only reaches the final log line: no
            // flow starts and isCapturing stays false.
            if (!lastDetectedBarcode.isNullOrEmpty()) {
                Log.d("CaptureFlow", " Barcode detected: $lastDetectedBarcode")
                // Set before the picture is taken, so a second tap during focus and capture is
                // refused. Besides the releases named above, resetUIAfterSubmission also clears it
                // after a submit.
                SharedData.isCapturing = true
                Log.d("CaptureButton", " Capture started - isCapturing set to TRUE")
                Log.d("CaptureFlow", "=== CAPTURE IN PROGRESS ===")
                Log.d("CaptureFlow", "isRecapture: ${SharedData.isRecapture}, isMulticapture: ${SharedData.isMulticapture}")
                
                // Flow order is isRecapture, then isMulticapture, then the normal flow; exactly
                // one runs per accepted tap.
                if (SharedData.isRecapture) {
                    Log.d("CaptureFlow", " Starting RECAPTURE flow")
                    captureButton.visibility = View.VISIBLE
                    takePictureWithFocus(Camera.PictureCallback { data, _ ->
                        Log.d("CaptureFlow", " Recapture picture callback received")
                        if (data != null) {
                            // The JPEG is decoded only for display; CaptureConfig receives the
                            // original bytes.
                            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                            Log.d("ImageCapture", "Recaptured Image Aspect Ratio: $aspectRatio (${bitmap.width}x${bitmap.height})")

                            // The still is shown before CaptureConfig starts, and
                            // SharedData.imagepreview is set to mark that a capture is on screen.
                            preview.showCapturedImage(bitmap)

                            SharedData.imagepreview = true

                            // ToneGenerator at full volume plays the call-drop tone for 200 ms as
                            // the shutter sound; a new generator is made on every capture and
                            // released once the tone has played.
                            val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 200)
                            Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)

                            // Differs from the other two flows only in calling
                            // processRecapturedImage. onComplete reads SharedData when it runs, so
                            // the fields show whatever CaptureConfig has stored there by then;
                            // showDataFields then reveals the sheet.
                            cameraConfig.processRecapturedImage(
                                this@CameraModule,
                                data,
                                capturedImages,
                                findViewById(R.id.fullscreen_price),
                                findViewById(R.id.fullscreen_qty),
                                findViewById(R.id.fullscreen_exp),
                                findViewById(R.id.fullscreen_mfd),
                                findViewById(R.id.fullscreen_batch),
                                emptyList(),
                                lastDetectedBarcode,
                                SharedData.userId,
                                onComplete = {
                                    updateTextViews(
                                        SharedData.mrp,
                                        SharedData.qty,
                                        SharedData.mfd,
                                        SharedData.exp,
                                        SharedData.batch,
                                        SharedData.eancode
                                    )
                                    showDataFields()

                                },
                                barcodeValueText = findViewById(R.id.fullscreen_barcode),
                            )
                        } else {
                            SharedData.isCapturing = false
                            Log.e("CaptureFlow", " Recapture FAILED - data is null")
                            Log.d("CaptureButton", " Recapture failed - isCapturing set to FALSE")
                            Log.d("CaptureFlow", "=== CAPTURE ENDED (FAILED) ===")
                            showToast("Failed to capture image")
                        }
                    })
                } else if (SharedData.isMulticapture) {
                    Log.d("CaptureFlow", " Starting MULTICAPTURE flow")
                    if (lastDetectedBarcode.isNullOrEmpty()){
                        Log.w("CaptureFlow", " Multicapture blocked - barcode is empty")
                        showToast("Barcode is empty")
                    }
                    else{
                        Log.d("CaptureFlow", " Multicapture proceeding with barcode: $lastDetectedBarcode")
                        takePictureWithFocus(Camera.PictureCallback { data, _ ->
                            Log.d("CaptureFlow", " Multicapture picture callback received")
                            if (data != null) {
                                Log.d("CaptureFlow", " Multicapture data received, size: ${data.size} bytes")
                                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                                Log.d("CaptureFlow", " Multicapture Bitmap decoded: ${bitmap.width}x${bitmap.height}")
                                val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                                Log.d("ImageCapture", "Multicaptured Image Aspect Ratio: $aspectRatio (${bitmap.width}x${bitmap.height})")

                                preview.showCapturedImage(bitmap)

                                SharedData.imagepreview = true

                                val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                                toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 200)
                                Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)





                                // This call matches the normal flow's argument for argument; the
                                // two branches differ only in their log messages.
                                cameraConfig.processCapturedImage(
                                    this@CameraModule,
                                    data,
                                    capturedImages,
                                    findViewById(R.id.fullscreen_price),
                                    findViewById(R.id.fullscreen_qty),
                                    findViewById(R.id.fullscreen_exp),
                                    findViewById(R.id.fullscreen_mfd),
                                    findViewById(R.id.fullscreen_batch),
                                    emptyList(),
                                    lastDetectedBarcode,
                                    SharedData.userId,
                                    onComplete = {
                                        updateTextViews(
                                            SharedData.mrp,
                                            SharedData.qty,
                                            SharedData.mfd,
                                            SharedData.exp,
                                            SharedData.batch,
                                            SharedData.eancode
                                        )
                                        showDataFields()
                                    },
                                    barcodeValueText = findViewById(R.id.fullscreen_barcode),
                                )
                            } else {
                                SharedData.isCapturing = false
                                Log.e("CaptureFlow", " Multicapture FAILED - data is null")
                                Log.d("CaptureButton", " Multicapture failed - isCapturing set to FALSE")
                                Log.d("CaptureFlow", "=== CAPTURE ENDED (FAILED) ===")
                                showToast("Failed to capture image")
                            }
                        })
                    }
                }
                else {
                    // Normal flow, taken when neither isRecapture nor isMulticapture is set.
                    Log.d("CaptureFlow", " Starting QCR CAPTURE flow")
                    takePictureWithFocus(Camera.PictureCallback { data, _ ->
                        Log.d("CaptureFlow", " Normal capture picture callback received")
                        if (data != null) {
                            Log.d("CaptureFlow", " Normal capture data received, size: ${data.size} bytes")
                            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                            Log.d("CaptureFlow", " Normal capture Bitmap decoded: ${bitmap.width}x${bitmap.height}")
                            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                            Log.d("ImageCapture", "Captured Image Aspect Ratio: $aspectRatio (${bitmap.width}x${bitmap.height})")

                            preview.showCapturedImage(bitmap)

                            SharedData.imagepreview = true

                            val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, 200)
                            Handler(Looper.getMainLooper()).postDelayed({ toneGenerator.release() }, 200)





                            cameraConfig.processCapturedImage(
                                this@CameraModule,
                                data,
                                capturedImages,
                                findViewById(R.id.fullscreen_price),
                                findViewById(R.id.fullscreen_qty),
                                findViewById(R.id.fullscreen_exp),
                                findViewById(R.id.fullscreen_mfd),
                                findViewById(R.id.fullscreen_batch),
                                emptyList(),
                                lastDetectedBarcode,
                                SharedData.userId,
                                onComplete = {
                                    updateTextViews(
                                        SharedData.mrp,
                                        SharedData.qty,
                                        SharedData.mfd,
                                        SharedData.exp,
                                        SharedData.batch,
                                        SharedData.eancode
                                    )
                                    showDataFields()
                                },
                                barcodeValueText = findViewById(R.id.fullscreen_barcode),
                            )
                        } else {
                            SharedData.isCapturing = false
                            Log.e("CaptureFlow", " Normal capture FAILED - data is null")
                            Log.d("CaptureButton", " Capture failed - isCapturing set to FALSE")
                            Log.d("CaptureFlow", "=== CAPTURE ENDED (FAILED) ===")
                            showToast("Failed to capture image")
                        }
                    })
                }
            }
            // takePicture is asynchronous, so this line logs before any picture callback runs.
            Log.d("CaptureFlow", "=== CAPTURE BUTTON HANDLER COMPLETED ===")
        }

        flashButton.setOnClickListener {
            toggleFlash()
        }
    }




    /**
     * Switches between FLASH_MODE_TORCH and FLASH_MODE_OFF according to isFlashOn and updates the
     * icon to match. Devices without torch get a toast, and any camera error is logged and shown
     * as a toast.
     */
    private fun toggleFlash() {
        try {
            val params = camera.parameters

            // Check if the device supports flash modes like torch
            val supportedFlashModes = params.supportedFlashModes
            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                if (isFlashOn) {
                    // If flash is currently ON, turn it OFF
                    params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                    isFlashOn = false
                    flashButton.setImageResource(R.drawable.ic_flash_off)  // Update the button icon to flash off
                    Log.d("Flash", "Flash turned OFF")
                } else {
                    // If flash is currently OFF, turn it ON (use torch mode for continuous light)
                    params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    isFlashOn = true
                    flashButton.setImageResource(R.drawable.ic_flash_on)  // Update the button icon to flash on
                    Log.d("Flash", "Flash turned ON")
                }
                camera.parameters = params  // Apply the updated flash mode
            } else {
                // Device doesn't support torch (continuous flash)
                showToast("Flash not supported on this device")
                Log.w("Flash", "Flash not supported on this device")
            }
        } catch (e: Exception) {
            Log.e("Flash", "Error toggling flash: ${e.message}")
            showToast("Error controlling flash")
        }
    }

    /**
     * Forces the flash off at setup, so isFlashOn starts false with a matching icon. Without torch
     * support, or on any error, the flash button is hidden instead.
     */
    private fun initializeFlash() {
        try {
            val params = camera.parameters
            val supportedFlashModes = params.supportedFlashModes

            if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                // Set flash to OFF by default
                params.flashMode = Camera.Parameters.FLASH_MODE_OFF
                camera.parameters = params
                isFlashOn = false
                flashButton.setImageResource(R.drawable.ic_flash_off)
                Log.d("Flash", "Flash initialized in OFF state")
            } else {
                // Device doesn't support flash - hide the button
                flashButton.visibility = View.GONE
                Log.w("Flash", "Flash not supported, hiding flash button")
            }
        } catch (e: Exception) {
            Log.e("Flash", "Error initializing flash: ${e.message}")
            flashButton.visibility = View.GONE
        }
    }

    /**
     * Maps a tap to a 300-unit square in the camera's -1000..1000 space. A tap at (250, 1500) in a
     * 1000x2000 view gives centre (-500, 500) and Rect(-650, 350, -350, 650). Near an edge the
     * square is clipped: a tap at (0, 0) gives Rect(-1000, -1000, -850, -850).
     */
    private fun calculateTapArea(x: Float, y: Float, width: Int, height: Int): Rect {
        val focusAreaSize = 300

        // Convert the (x, y) from screen coordinates to camera coordinates (-1000 to 1000)
        val left = ((x / width) * 2000 - 1000).toInt() - focusAreaSize / 2
        val top = ((y / height) * 2000 - 1000).toInt() - focusAreaSize / 2
        val right = left + focusAreaSize
        val bottom = top + focusAreaSize

        return Rect(
            left.coerceIn(-1000, 1000),
            top.coerceIn(-1000, 1000),
            right.coerceIn(-1000, 1000),
            bottom.coerceIn(-1000, 1000)
        )
    }

    /**
     * Used by the onCreate tap listener, and acts only when the camera supports focus areas. It
     * runs one AUTO focus on the rectangle; in the callback it writes continuous picture mode back
     * using the same params object, so the focus area stays set.
     */
    private fun setFocusArea(focusRect: Rect) {
        try {
            val params = camera.parameters
            if (params.maxNumFocusAreas > 0) {
                params.focusAreas = listOf(Camera.Area(focusRect, 1000))  // Create a new Area object
                params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO  // Set focus mode to auto
                camera.parameters = params
                camera.autoFocus { success, _ ->  // Perform autofocus
                    if (success) {
                        Log.d("ontap ", "Focus Achieved")
                    } else {
                        Log.d("ontap ", "Focus Failed")
                    }
                    params.focusMode =
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE  // Reset focus mode for further actions
                    camera.parameters = params
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Runs before any child sees the touch. An ACTION_DOWN outside the focused view's visible
     * rectangle clears its focus, which fires that field's commit listener, and hideKeyboard then
     * restores the buttons. The event is still passed on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (view != null) {
                val outRect = Rect()
                view.getGlobalVisibleRect(outRect)
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    view.clearFocus()
                    hideKeyboard(view)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }


    /**
     * Called from onComplete after updateTextViews, and both use runOnUiThread in that order. Its
     * showEditIconsAndSubmitButton therefore runs last and leaves every icon visible, even those
     * that setEditIconsVisibilityBasedOnValues hid for empty fields.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun showDataFields() {
        runOnUiThread {
            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.VISIBLE
            showEditIconsAndSubmitButton()

            val bottomSheetContainer = findViewById<FrameLayout>(R.id.bottom_sheet_container)
            bottomSheetContainer.visibility = View.VISIBLE
            findViewById<View>(R.id.scan_frame_overlay).visibility = View.GONE
            dataFieldsContainer.visibility = View.VISIBLE
            steadyCaptureMessage.visibility = View.GONE
            barcodeNumberTextView.visibility = View.VISIBLE
            submitButton.visibility = View.VISIBLE
            recaptureButton.visibility = View.VISIBLE
            multicaptureButton.visibility = View.VISIBLE
        }
    }

    /**
     * Hides only the sheet container; buttons outside the sheet keep their current visibility.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun hideDataFields() {
        runOnUiThread {
            dataFieldsContainer.visibility = View.GONE
        }
    }

    /**
     * Sets SharedData.shouldProcess to true for each preview frame and logs lastDetectedBarcode as
     * it stands. data and previewSize are not read here.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun BarcodeCheck(data: ByteArray, previewSize: Camera.Size) {

        SharedData.shouldProcess = true
        Log.d("BarcodeCheck", "Barcode detected: $lastDetectedBarcode. Proceeding with image processing.")
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Suppress("DEPRECATION")
    private fun processFrameForBarcode(data: ByteArray, previewSize: Camera.Size) {
    }






    // Fills the product fields: API values come first, then the given values, then the saved ones.
    @RequiresApi(Build.VERSION_CODES.O)
    private fun updateTextViews(
        mrp: String?,
        qty: String?,
        manufacturingDate: String?,
        expiryDate: String?,
        batchNumber: String?,
        barcodeNumber: String?
    ) {
        // Every caller here passes the SharedData fields themselves, so each argument equals its
        // SharedData snapshot. In practice the choice is the SharedData value, or else the saved
        // preference. All preference changes go through one editor, applied at the end of the
        // second UI-thread block.
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val mrpAPIValue= SharedData.mrp
        val qtyAPIValue= SharedData.qty
        val mfdAPIValue= SharedData.mfd
        val expAPIValue= SharedData.exp
        val batchAPIValue= SharedData.batch
        val barcodeAPIValue= SharedData.eancode
        // The first block shows the raw values at once, and the second block below overwrites each
        // field with the chosen value. Here quantity and barcode come from the snapshot, the other
        // fields from the arguments.
        runOnUiThread {
            mrpTextView.text = mrp ?: ""
            qtyTextView.text = qtyAPIValue ?: ""
            manufacturingDateTextView.text = manufacturingDate ?: ""
            expiryDateTextView.text = expiryDate ?: ""
            batchNumberTextView.text = batchNumber ?: ""
            barcodeNumberTextView.setText(barcodeAPIValue?:"")
        }

        // The saved MRP is a comma list parsed as doubles, with unparsable parts dropped. The
        // blank value written by resetSharedPreferences gives an empty list, which displays as
        // empty text.
        var previousMrp = sharedPreferences.getString("previousMrp", "")?.split(",")?.mapNotNull {
            it.toDoubleOrNull()
        } ?: listOf(0.0)

        var previousQuantity = sharedPreferences.getString(PREF_KEY_PREVIOUS_QUANTITY, "") ?: ""
        var previousManufacturingDate = sharedPreferences.getString(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, "") ?: ""
        var previousExpiryDate = sharedPreferences.getString(PREF_KEY_PREVIOUS_EXPIRY_DATE, "") ?: ""
        var previousBatchNumber = sharedPreferences.getString("previousBatch", "") ?: ""
        var previousBarcodeNumber = sharedPreferences.getString("previousBarcode", "") ?: ""
        runOnUiThread {
            mrpTextView.text = if (mrpAPIValue?.isNotEmpty() == true) {
                // A non-numeric SharedData MRP shows as 0.0. Numbers are shown in Double form (45
                // becomes 45.0) and saved as the new single-item list.
                val newMrp = mrpAPIValue.toDoubleOrNull() ?: 0.0
                previousMrp = listOf(newMrp)
                editor.putString("previousMrp", previousMrp.joinToString(","))
                newMrp.toString()
            } else if (mrp?.isNotEmpty() == true && mrp.any { it.code != 0 }) {
                val maxMrp = mrp.maxOrNull() ?: 0.0
                @Suppress("UNCHECKED_CAST")
                previousMrp = listOf(maxMrp) as List<Double>
                editor.putString("previousMrp", previousMrp.joinToString(","))
                maxMrp.toString()
            } else {
                previousMrp.joinToString(", ")
            }


            // Quantity shows the qty argument when the snapshot is non-empty, and the saved
            // quantity otherwise; the snapshot is the value saved.
            qtyTextView.text = if (qtyAPIValue?.isNotEmpty() == true) {
                previousQuantity = qtyAPIValue
                editor.putString(PREF_KEY_PREVIOUS_QUANTITY, qtyAPIValue)
                qty
            } else previousQuantity

            // The argument branch accepts any non-null value other than 0, including an empty
            // string. Because callers pass SharedData itself, an empty mfd shows empty text rather
            // than the saved date; the saved value appears only when the argument is null or 0.
            manufacturingDateTextView.text = if (mfdAPIValue?.isNotEmpty() == true) {
                previousManufacturingDate = mfdAPIValue
                editor.putString(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, mfdAPIValue)
                mfdAPIValue
            } else if (manufacturingDate != null && manufacturingDate != "0") {
                previousManufacturingDate = manufacturingDate
                editor.putString(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, manufacturingDate)
                manufacturingDate
            } else previousManufacturingDate

            // Expiry follows the same three-way choice as the manufacturing date: snapshot, then
            // argument, then saved value.
            expiryDateTextView.text = if (expAPIValue?.isNotEmpty() == true) {
                previousExpiryDate = expAPIValue
                editor.putString(PREF_KEY_PREVIOUS_EXPIRY_DATE, expAPIValue)
                expAPIValue
            } else if (expiryDate != null && expiryDate != "0") {
                previousExpiryDate = expiryDate
                editor.putString(PREF_KEY_PREVIOUS_EXPIRY_DATE, expiryDate)
                expiryDate
            } else previousExpiryDate

            // Batch follows the same three-way choice as the dates.
            batchNumberTextView.text = if (batchAPIValue?.isNotEmpty() == true) {
                previousBatchNumber = batchAPIValue
                editor.putString("previousBatchNumber", batchAPIValue)
                batchAPIValue
            } else if (batchNumber != null && batchNumber != "0") {
                previousBatchNumber = batchNumber
                editor.putString("previousBatchNumber", batchNumber)
                batchNumber
            } else previousBatchNumber

            // A null barcode falls back to the saved value read above; whatever ends up shown is
            // then saved.
            barcodeNumberTextView.setText(barcodeNumber ?: previousBarcodeNumber)
            editor.putString("previousBarcodeNumber", barcodeNumberTextView.text.toString())
            editor.apply()
            // Icon and button visibility is recomputed from the final texts, and hasUnsavedChanges
            // is cleared because the fields now match what was loaded.
            setEditIconsVisibilityBasedOnValues()
            hasUnsavedChanges = false
        }
    }

    /**
     * Adds a watcher that keeps only digits and puts a slash before the third and fifth, e.g.
     * 12345678 becomes 12/34/5678. There is no length cap, so ten digits give 12/34/567890, and
     * the cursor always moves to the end.
     */
    private fun setupDateAutoFormat(editText: EditText) {
        val listener = object : TextWatcher {
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // isFormatting stops the setText below from re-entering this watcher.
                if (isFormatting || s == null) return
                isFormatting = true
                // Keep the digits and put a slash after the day and the month
                val digits = s.filter { it.isDigit() }
                val formatted = StringBuilder()
                for (i in digits.indices) {
                    if (i == 2 || i == 4) formatted.append('/')
                    formatted.append(digits[i])
                }
                editText.setText(formatted)
                editText.setSelection(formatted.length)
                isFormatting = false
            }
        }
        editText.addTextChangedListener(listener) // Add text change listener for automatic formatting
    }






    /**
     * An icon shows only for a field with text. Submit, recapture and multicapture hide only when
     * all six fields are empty, so a barcode alone, which resetTextViewValues copies from
     * SharedData.eancode, keeps them visible.
     */
    private fun setEditIconsVisibilityBasedOnValues() {
        val mrpText = mrpTextView.text.toString()
        val qtyText = qtyTextView.text.toString()
        val mfdText = manufacturingDateTextView.text.toString()
        val expText = expiryDateTextView.text.toString()
        val batchText = batchNumberTextView.text.toString()
        val barcodeText = barcodeNumberTextView.text.toString()

        mrpEditIcon.visibility = if (mrpText != "") View.VISIBLE else View.GONE
        qtyEditIcon.visibility = if (qtyText != "") View.VISIBLE else View.GONE
        mfdEditIcon.visibility = if (mfdText != "") View.VISIBLE else View.GONE
        expEditIcon.visibility = if (expText != "") View.VISIBLE else View.GONE
        batchEditIcon.visibility = if (batchText != "") View.VISIBLE else View.GONE
        barcodeEditIcon.visibility = if (barcodeText != "") View.VISIBLE else View.GONE

        // Check if all fields are empty
        val allEmpty = (mrpText == "" && qtyText == ""
                && mfdText == "" && expText == ""
                && batchText == "" && barcodeText == "")

        // Show or hide the submit button and Re-capture button based on the condition
        submitButton.visibility = if (allEmpty) View.GONE else View.VISIBLE
        recaptureButton.visibility = if (allEmpty) View.GONE else View.VISIBLE
        multicaptureButton.visibility = if (allEmpty) View.GONE else View.VISIBLE
    }

    // Calculate rotation compensation
    private fun getRotationCompensation(): Int {
        // Returns sensor orientation minus display rotation, kept in 0..359 by adding 360. A
        // sensor at 90 with the display at ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        val deviceRotation = windowManager.defaultDisplay.rotation
        val degrees = when (deviceRotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(0, cameraInfo) // 0 is the default camera
        return (cameraInfo.orientation - degrees + 360) % 360
    }

    // Utility function to find the best supported size for the camera
    private fun getBestPictureSize(sizes: List<Camera.Size>): Camera.Size {
        // Find the size with the highest resolution
        var bestSize = sizes[0]
        // Only a strictly larger area replaces the pick, so among equal areas the size listed
        // first wins; 1600x1200 and 1920x1000 both cover 1920000 pixels.
        for (size in sizes) {
            if (size.width * size.height > bestSize.width * bestSize.height) {
                bestSize = size
            }
        }
        return bestSize
    }

    // Utility function to get the best preview size for the camera
    private fun getBestPreviewSize(sizes: List<Camera.Size>): Camera.Size {
        // Find the size with the highest resolution for smooth preview
        var bestSize = sizes[0]
        // Same largest-area, first-wins rule, applied to preview sizes.
        for (size in sizes) {
            if (size.width * size.height > bestSize.width * bestSize.height) {
                bestSize = size
            }
        }
        return bestSize
    }

    /**
     * Computes the same angle as getRotationCompensation and applies it with
     * setDisplayOrientation. A rotation outside the four cases leaves degrees at 0.
     */
    private fun setCameraDisplayOrientation() {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info) // Assuming you're using the back camera (camera ID 0).
        val rotation = windowManager.defaultDisplay.rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        val displayOrientation = (info.orientation - degrees + 360) % 360
        camera.setDisplayOrientation(displayOrientation)
    }

    /**
     * Clears five fields but reloads the barcode from SharedData.eancode and syncs
     * lastDetectedBarcode to it, so the barcode survives every reset that calls this. It also
     * makes the capture button visible.
     */
    private fun resetTextViewValues() {
        mrpTextView.text = ""
        qtyTextView.text = ""
        manufacturingDateTextView.text = ""
        expiryDateTextView.text = ""
        batchNumberTextView.text = ""
        barcodeNumberTextView.setText(SharedData.eancode ?: "")
        lastDetectedBarcode = SharedData.eancode
        captureButton.visibility = View.VISIBLE
    }

    /**
     * Public, so other code can return the screen to live preview, as its log line notes after an
     * API failure. Everything runs on the UI thread, and the preview is reset only if setupCamera
     * created it.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun resetToInitialState() {
        runOnUiThread {
            // Hide data fields
            hideDataFields()
            // Ends the failed capture, so the next tap on capture is not refused.
            SharedData.isCapturing = false

            fullScreenImageView.visibility = View.GONE
            capturedImagePreview.visibility = View.GONE
            captureButton.visibility = View.VISIBLE
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
            submitButton.visibility = View.GONE

            resetTextViewValues()

            if (::preview.isInitialized) {
                preview.resetToPreview()
            }
            Log.d("ResetInitialState", "UI reset to initial state after API failure")
        }
    }


    /**
     * Blanks the previous-value keys that updateTextViews falls back to, in a single apply().
     */
    private fun resetSharedPreferences() {
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Reset SharedPreferences values
        editor.putString("previousMrp", "")
        editor.putString(PREF_KEY_PREVIOUS_QUANTITY, "")
        editor.putString(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, "")
        editor.putString(PREF_KEY_PREVIOUS_EXPIRY_DATE, "")
        editor.putString("previousBatch", "")
        editor.putString("previousBarcode", "")
        editor.putString("UUID_KEY", "")
        editor.apply()

        Log.d("resetSharedPreferences", "SharedPreferences reset: previousMrp='', previousQuantity='', previousManufacturingDate='', previousExpiryDate='', previousBatch='', previousBarcode=''," +
                "$sharedPreferences.UUID_KEY")
        Log.d("resetShareddata", "Reset data:  ${SharedData.mrp}, ${SharedData.mfd},  ${SharedData.exp}, ${SharedData.qty}")

    }




    /**
     * Full reset after a submit, done in one runOnUiThread block. It resets buttons and images
     * first, then saved values, fields, SharedData, cache and UUID, then the preview, and finally
     * calls finish() when shouldFinish is true. Called from the main thread, the block runs at
     * once, so the catch covers its failures too.
     */
    private fun resetUIAfterSubmission(shouldFinish: Boolean = true) {
        Log.d("resetToPreview", "=== STARTING UI RESET ===")
        Log.d("resetToPreview", "Resetting to camera preview mode")

        try {
            // Reset UI elements on the main thread first
            Log.d("resetToPreview", "About to reset UI elements on main thread FIRST")
            runOnUiThread {
                Log.d("resetToPreview", "Inside runOnUiThread - resetting UI elements")

                // Show capture button
                val captureButton = findViewById<ImageButton>(R.id.captureButton)
                captureButton.setImageResource(R.drawable.neoicon)
                captureButton.visibility = View.VISIBLE
                Log.d("resetToPreview", "Capture button set to visible")

                // Hide other buttons
                val recaptureButton = findViewById<ImageButton>(R.id.recaptureButton)
                recaptureButton.visibility = View.GONE
                Log.d("resetToPreview", "Recapture button set to gone")

                val multicaptureButton = findViewById<ImageButton>(R.id.multicaptureButton)
                multicaptureButton.visibility = View.GONE
                Log.d("resetToPreview", "Multicapture button set to gone")

                // Hide submit button
                val submitButton = findViewById<Button>(R.id.submitButton)
                submitButton.visibility = View.GONE
                Log.d("resetToPreview", "Submit button set to gone")

                // Hide image views
                fullScreenImageView.visibility = View.GONE
                capturedImagePreview.visibility = View.GONE
                Log.d("resetToPreview", "Image views hidden")

                // Reset scan frame overlay
                updateScanFrameOverlayDrawable()
                scanFrameOverlay.visibility = View.VISIBLE
                Log.d("resetToPreview", "Scan frame overlay set to visible")

                // Hide bottom sheet within the same runOnUiThread block
                val bottomSheetContainer = findViewById<FrameLayout>(R.id.bottom_sheet_container)
                // The container hidden here is made visible again by showDataFields after the next
                // capture.
                bottomSheetContainer.visibility = View.GONE
                Log.d("resetToPreview", "Bottom sheet container hidden")

                Log.d("resetToPreview", "=== UI RESET COMPLETED SUCCESSFULLY ===")

                // Clear data after the UI reset
                Log.d("resetToPreview", "Starting data cleanup after UI reset")

                // Update button visibility based on data state
                Log.d("resetToPreview", "Updating clear button visibility")
                updateClearButtonVisibility()

                // Reset SharedPreferences
                Log.d("resetToPreview", "Resetting shared preferences")
                resetSharedPreferences()

                // --- Additional clear operations ---
                // 1. Reset TextViews
                Log.d("resetToPreview", "Resetting text view values")
                resetTextViewValues()
                // 2. Set Visibility
                Log.d("resetToPreview", "Setting edit icons visibility")
                // resetTextViewValues runs before SharedData.clear, so the barcode field still
                // holds the submitted eancode. When that is non-empty, this call shows submit and
                // the capture-mode buttons again unless the activity finishes right after.
                setEditIconsVisibilityBasedOnValues()
                // 3. Clear SharedData statics
                Log.d("resetToPreview", "Clearing shared data")
                // shouldProcess is set false here, but the next preview frame passing through
                // BarcodeCheck sets it true again while the camera runs.
                SharedData.shouldProcess = false
                // lastDetectedBarcode is nulled after resetTextViewValues refilled it, so a
                // capture after this reset needs a new barcode.
                lastDetectedBarcode = null
                SharedData.clear()
                SharedData.metadataId = null
                SharedData.isCapturing = false
                Log.d("resetToPreview", "Capture flag cleared - isCapturing set to false")
                // 4. Clear Cache

                CacheManager.clearCache(this)
                SharedData.imagepreview = false
                // 5. Clear and regenerate the UUID
                appUUID=null
                Log.d("uploadImage", "uuid: $appUUID")

                // Setting appUUID to null does not touch MyPrefs, and submitActual has already
                // stored a new id, so getOrGenerateUUID returns that same id here.
                appUUID = getOrGenerateUUID()
                Log.d("uploadImage", "uuid: $appUUID")

                // Reset camera preview last
                Log.d("resetToPreview", "Resetting camera preview last")
                if (::preview.isInitialized) {
                    preview.resetToPreview()
                    Log.d("resetToPreview", "Camera preview reset via preview.resetToPreview()")
                } else if (cameraPreview != null) {
                    cameraPreview?.resetToPreview()
                    Log.d("resetToPreview", "Camera preview reset via cameraPreview.resetToPreview()")
                }


                Log.d("resetToPreview", "=== COMPLETE RESET FINISHED ===")
                // finish() comes after setResult in submitActual, so the result Intent set there
                // is delivered. With shouldFinish false, the screen stays on the live preview.
                if (shouldFinish) {
                    finish()
                }
            }
        } catch (e: Exception) {
            Log.e("resetToPreview", "Error during UI reset: ${e.message}", e)
        }
    }

    /**
     * Lighter reset that only hides the result buttons and images and restores the scan frame and
     * the preview. Fields, preferences and SharedData are left as they are.
     */
    private fun resetToPreviewMode() {
        try {
            runOnUiThread {

                // Hide all capture-related UI
                val recaptureButton = findViewById<ImageButton>(R.id.recaptureButton)
                recaptureButton.visibility = View.GONE

                val multicaptureButton = findViewById<ImageButton>(R.id.multicaptureButton)
                multicaptureButton.visibility = View.GONE

                val submitButton = findViewById<Button>(R.id.submitButton)
                submitButton.visibility = View.GONE

                // Hide image views, show preview overlay
                fullScreenImageView.visibility = View.GONE
                capturedImagePreview.visibility = View.GONE

                // Reset scan frame overlay
                updateScanFrameOverlayDrawable()
                scanFrameOverlay.visibility = View.VISIBLE


                // Reset camera preview if exists
                if (::preview.isInitialized) {
                    preview.resetToPreview()
                    Log.d("DishaFlow", "Camera preview reset")
                }

                Log.d("DishaFlow", "=== DISHA RESET COMPLETED ===")
            }
        } catch (e: Exception) {
            Log.e("DishaFlow", "Error during disha reset: ${e.message}", e)
        }
    }

    // Helper method to update scan frame overlay drawable
    private fun updateScanFrameOverlayDrawable() {
        // Restores the corner-frame image, centred in the parent as a 340 dp square with no
        // margins; at density 2.75 that is 935 px. If the view's layout params are not
        // ConstraintLayout ones, only the image and scale type change.
        scanFrameOverlay.background = null
        scanFrameOverlay.setImageResource(R.drawable.scan_frame_corners)
        scanFrameOverlay.scaleType = ImageView.ScaleType.FIT_CENTER

        val layoutParams = scanFrameOverlay.layoutParams as? ConstraintLayout.LayoutParams
        layoutParams?.let { params ->
            params.width = dpToPx(340)
            params.height = dpToPx(340)
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET
            params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.setMargins(0, 0, 0, 0)
            scanFrameOverlay.layoutParams = params
            scanFrameOverlay.requestLayout()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        // Truncates rather than rounds: 340 dp at density 2.625 is 892.5 and becomes 892.
        return (dp * density).toInt()
    }

    // Method to clear all captured data and fields
    private fun clearDataAndFields() {

        // SharedData.clear() runs first. Then the product values are set to empty strings and
        // visibility, metadataId and envid are reset explicitly, so those fields end with these
        // values whatever clear() does.
        SharedData.clear()
        // Clear SharedData values
        SharedData.mrp = ""
        SharedData.qty = ""
        SharedData.mfd = ""
        SharedData.exp = ""
        SharedData.batch = ""
        SharedData.eancode = ""

        SharedData.visibility = false

        SharedData.metadataId=null
        SharedData.envid=null

        lastDetectedBarcode = null

        // Remove the stored UUID from SharedPreferences

        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        // Removing the UUID key makes the next getOrGenerateUUID create a new id.
        with(sharedPreferences.edit()) {
            remove(UUID_KEY)
            apply()
        }

        Log.d("ClearData", "All SharedData flags cleared including capture_type and isAccepted")

        // Clear UI fields
        runOnUiThread {
            // Field texts are cleared on the UI thread, after the SharedData and preference work
            // above has already run synchronously.
            mrpTextView.text = ""
            qtyTextView.text = ""
            manufacturingDateTextView.text = ""
            expiryDateTextView.text = ""
            batchNumberTextView.setText("")
            barcodeNumberTextView.setText("")
        }
    }

    /**
     * Only the first grant result is checked. A grant runs setupCamera; anything else shows a
     * toast and finishes the activity, so this path never leaves the screen open without a camera.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupCamera()
            } else {
                Toast.makeText(this, "Camera permission is required", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // Helper function to decode Base64 to Bitmap
    fun decodeBase64ToBitmap(base64String: String?): Bitmap? {
        // Null or empty input returns null before decoding. Malformed Base64 throws
        // IllegalArgumentException, which is caught and logged, and bytes that are not an image
        // make decodeByteArray return null, so each failure yields null.
        return try {
            if (base64String.isNullOrEmpty()) return null
            val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        } catch (e: Exception) {
            Log.e("CacheManager", "Error decoding Base64 to Bitmap: ${e.message}")
            null
        }
    }

    /**
     * Stops the preview through whichever preview object exists. Any error is logged, so onStop
     * always completes.
     */
    override fun onStop() {
        super.onStop()
        // Stop the camera preview
        try {
            if (::preview.isInitialized) {
                preview.stopPreview()
            } else {
                cameraPreview?.stopPreview()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping camera preview in onStop: ${e.message}")
        }
        Log.d("camera","camera stop")
    }

    /**
     * Appends the bitmap to capturedImages and shows it full screen. It hides the small preview,
     * the capture button, every icon and button, the scan frame and the bottom sheet. The UI part
     * runs on the UI thread, so it can be called from a capture callback.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun processImage(bitmap: Bitmap) {
        capturedImages.add(bitmap)

        runOnUiThread {
            fullScreenImageView.setImageBitmap(bitmap)
            fullScreenImageView.visibility = View.VISIBLE
            capturedImagePreview.visibility = View.GONE

            captureButton.visibility = View.GONE

            hideEditIconsAndSubmitButton()


            findViewById<View>(R.id.scan_frame_overlay).visibility = View.GONE

            findViewById<FrameLayout>(R.id.bottom_sheet_container).visibility = View.GONE

        }
    }

    /**
     * Runs the submit in this order: hide the captured images and fields, move any visible edit
     * text into its display field, and renew the UUID. It then copies the six display fields into
     * SharedData, saves them as the activity result and to preferences, uploads the changed values
     * and resets the screen.
     */
    private fun submitActual(mrpEditText: EditText, quantityEditText: EditText, batchEditText: EditText) {
        // Hide the preview immediately
        try {
            // Run the image view updates on the UI thread
            runOnUiThread {
                // Hide everything immediately without animation delay
                capturedImagePreview.visibility = View.GONE
                // Drawables are cleared so these views no longer reference the captured bitmaps.
                // Errors in this block are logged and the submit goes on.
                fullScreenImageView.visibility = View.GONE

                // Clear drawables to free memory immediately
                capturedImagePreview.setImageDrawable(null)
                fullScreenImageView.setImageDrawable(null)
            }

            // Hide data fields
            hideDataFields()

            // Hide overlay immediately
            if (::preview.isInitialized) {
                preview.resetToPreview()
            } else if (cameraPreview != null) {
                cameraPreview?.resetToPreview()
            }
        } catch (e: Exception) {
            Log.e("submitactual", "Error during submit: ${e.message}", e)
        }

        // Runs whenever the MRP edit field is visible: copies its trimmed text into mrpTextView,
        // then hides the edit field. hideKeyboard here also shows the icons and buttons again.
        if (mrpEditText.visibility == View.VISIBLE) {
            val newMrp = mrpEditText.text.toString().trim()
            mrpTextView.text = newMrp
            mrpEditText.visibility = View.GONE
            mrpTextView.visibility = View.VISIBLE
            mrpEditText.clearFocus()
            hideKeyboard(mrpEditText)
        }

        // Update other fields if they are visible
        if (quantityEditText.visibility == View.VISIBLE) {
            val newQty = quantityEditText.text.toString().trim()
            qtyTextView.text = newQty
            quantityEditText.visibility = View.GONE
            qtyTextView.visibility = View.VISIBLE
            quantityEditText.clearFocus()
            hideKeyboard(quantityEditText)
        }

        // Handle batch number
        if (batchEditText.visibility == View.VISIBLE) {
            val newBatch = batchEditText.text.toString().trim()
            batchNumberTextView.text = newBatch
            batchEditText.visibility = View.GONE
            batchNumberTextView.visibility = View.VISIBLE
            batchEditText.clearFocus()
            hideKeyboard(batchEditText)
        }

        // The typed barcode is adopted here only when no barcode was known; in every case
        // SharedData.eancode is set from the field text further down.
        if (barcodeNumberTextView.visibility == View.VISIBLE) {
            val newBarcode = barcodeNumberTextView.text.toString().trim()
            // Only set the barcode if it's new and non-empty
            if (newBarcode.isNotEmpty() && lastDetectedBarcode == null) {
                barcodeNumberTextView.setText(newBarcode)
                lastDetectedBarcode = newBarcode
                SharedData.eancode = newBarcode
                // Save the barcode to shared preferences
                updateSharedPreference("previousBarcodeNumber", newBarcode)
            }
            barcodeNumberTextView.visibility = View.GONE
            barcodeNumberTextView.visibility = View.VISIBLE
            barcodeNumberTextView.clearFocus()
            hideKeyboard(barcodeNumberTextView)
        }

        // Reset the UUID after submitting to ensure the next session has a fresh UUID
        val sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE)
        // Clear the old UUID from preferences to force creation of a new one
        sharedPreferences.edit().remove(UUID_KEY).apply()
        // Generate a new UUID for the next session
        appUUID = getOrGenerateUUID()
        // apply() updates the in-memory preferences at once, so getOrGenerateUUID no longer finds
        // the old id and stores a new one.
        Log.d("UUID", "New UUID generated on submit: $appUUID")

        hasUnsavedChanges = false

        // Blank or whitespace-only texts become empty strings, never null, so the comparisons
        // below treat a blank field as empty text.
        SharedData.mrp = mrpTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.qty = qtyTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.mfd = manufacturingDateTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.exp = expiryDateTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.batch = batchNumberTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        SharedData.eancode = barcodeNumberTextView.text.toString().takeIf { it.isNotBlank() } ?: ""
        
        // Persist the result to SharedPreferences
        val scanResultPrefs = getSharedPreferences("ril_scan_result", MODE_PRIVATE)
        // Stored in the scan-result preferences with has_result set to true, under the keys mrp,
        // qty, mfg_date, expiry_date, batch_no and ean_code.
        scanResultPrefs.edit().apply {
            putString("mrp", SharedData.mrp ?: "")
            putString("qty", SharedData.qty ?: "")
            putString("mfg_date", SharedData.mfd ?: "")
            putString("expiry_date", SharedData.exp ?: "")
            putString("batch_no", SharedData.batch ?: "")
            putString("ean_code", SharedData.eancode ?: "")
            putBoolean("has_result", true)
            apply()
        }

        // Send result back to calling activity
        val intent = Intent().apply {
            // The result Intent uses shorter keys: mrp, qty, mfd, exp, batch and ean.
            putExtra("mrp", SharedData.mrp ?: "")
            putExtra("qty", SharedData.qty ?: "")
            putExtra("mfd", SharedData.mfd ?: "")
            putExtra("exp", SharedData.exp ?: "")
            putExtra("batch", SharedData.batch ?: "")
            putExtra("ean", SharedData.eancode ?: "")
        }
        // The result is set before resetUIAfterSubmission can call finish(), which is needed for
        // the caller to receive it.
        setResult(Activity.RESULT_OK, intent)
        Log.d("ScannerBridge", "Scan result saved to SharedPreferences before resetToPreview()")

        // Compares five fields with the initial values in SharedData; the barcode is not part of
        // this test, so a changed barcode alone counts as no change and the screen closes without
        // an upload. A null initial value differs from the empty string set above, so inimrp null
        // with a blank MRP field still counts as a change.
        val hasChanges = SharedData.mrp != SharedData.inimrp ||
                SharedData.mfd != SharedData.inimfd ||
                SharedData.qty != SharedData.iniqty ||
                SharedData.exp != SharedData.iniexp ||
                SharedData.batch != SharedData.inibatch

        Log.d("uploadData", "Has Changes: $hasChanges")

        if (!hasChanges) {
            Log.d("uploadData", "No updates detected. Exiting.")
            resetUIAfterSubmission()
            return
        }

        // Retrieve the text from MFD and EXP TextViews
        val mfd = manufacturingDateTextView.text.toString()
        val exp = expiryDateTextView.text.toString()


        // Log for debugging
        Log.d("uploadData", "MFD: $mfd, EXP: $exp")

        // Collect only the changed values
        val updatedDataMap = mutableMapOf<String, String>()

        // Each key appears only when its value differs from the initial one, so with only the
        // expiry changed the map holds just expiry_date. Once one of the five others has changed,
        // the barcode goes in as barcode_no when it differs.
        if (SharedData.mrp != SharedData.inimrp) {
            Log.d("uploadData", "MRP added to update map. ${SharedData.mrp}")
            updatedDataMap["mrp"] = SharedData.mrp ?: ""
            Log.d("uploadData", "MRP added to update map.")
        }
        if (SharedData.qty != SharedData.iniqty) {
            updatedDataMap["qty"] = SharedData.qty ?: ""
            Log.d("uploadData", "Qty added to updated map.")
        }
        if (SharedData.mfd != SharedData.inimfd) {
            updatedDataMap["mfg_date"] = SharedData.mfd ?: ""
            Log.d("uploadData", "MFG Date added to update map.  $updatedDataMap[\"mfg_date\"]")
        }
        if (SharedData.exp != SharedData.iniexp) {
            updatedDataMap["expiry_date"] = SharedData.exp ?: ""
            Log.d("uploadData", "EXP Date added to update map.")
        }
        if (SharedData.batch != SharedData.inibatch) {
            updatedDataMap["batch_no"] = SharedData.batch ?: ""
            Log.d("uploadData", "Batch No added to update map.")
        }
        if (SharedData.eancode != SharedData.inibarcode) {
            updatedDataMap["barcode_no"] = SharedData.eancode ?: ""
            Log.d("uploadData", "Barcode added to update map.")
        }
        // Perform the upload with only changed values
        if (updatedDataMap.isNotEmpty()) {
            // The upload runs on an IO coroutine in a scope not tied to the activity, so it
            // continues after finish(). The map is wrapped under key_value and sent with
            // metadataId and appUUID, each replaced by an empty string when null.
            CoroutineScope(Dispatchers.IO).launch {
                MediaAPI().uploadUpdatedData(this@CameraModule, mapOf("key_value" to updatedDataMap), SharedData.metadataId ?: "", appUUID ?: "")
            }
        } else {
            Log.d("uploadData", "No updates found to upload.")
        }

        // When an upload has started, resetUIAfterSubmission is told not to finish, so the
        // activity stays open on the preview; with nothing to upload, it finishes.
        Log.d("uploadData", "Resetting UI immediately for smooth transition")
        // Reset UI without delay
        resetUIAfterSubmission(shouldFinish = updatedDataMap.isEmpty())
    }


    /**
     * Check if a field should be considered "missing": empty or a placeholder value
     */
    private fun isFieldMissing(text: String): Boolean {
        // Trims and lowercases with the default locale, so " N/A " or DD-MM-YYYY count as missing;
        // a value such as 0.0 is not on the list and passes.
        val trimmed = text.trim().lowercase(Locale.getDefault())
        return trimmed.isEmpty() ||
               trimmed == "null" ||
               trimmed == "nan" ||
               trimmed == "n/a" ||
               trimmed == "0" ||
               trimmed == "dd-mm-yyyy"
    }

    /**
     * Take a picture, running a quick autofocus first when the camera is in AUTO focus mode
     */
    private fun takePictureWithFocus(module: CameraModule, pictureCallback: Camera.PictureCallback) {
        // Focuses first only in AUTO mode and captures at once in any other mode. If reading the
        // parameters throws, it still takes the picture, so the callback is reached whenever
        // takePicture itself succeeds.
        try {
            val parameters = module.camera.parameters
            val currentFocusMode = parameters.focusMode

            if (currentFocusMode == Camera.Parameters.FOCUS_MODE_AUTO) {
                // AUTO mode - trigger quick autofocus then capture
                Log.d("CaptureFlow", " AUTO mode - triggering quick autofocus before capture")

                module.camera.autoFocus { success, camera ->
                    Log.d("CaptureFlow", " Quick autofocus: ${if (success) "success" else "failed"}, taking picture now")
                    module.camera.takePicture(null, null, pictureCallback)
                }
            } else {
                // CONTINUOUS mode - instant capture, no waiting
                Log.d("CaptureFlow", " CONTINUOUS mode - taking picture immediately")
                module.camera.takePicture(null, null, pictureCallback)
            }
        } catch (e: Exception) {
            Log.e("CaptureFlow", "Error in focus check, taking picture anyway: ${e.message}")
            module.camera.takePicture(null, null, pictureCallback)
        }
    }

    /**
     * The PREF_KEY_ constants name MyPrefs keys shared by the edit listeners, updateTextViews and
     * resetSharedPreferences. The other previous-value keys are written as string literals at each
     * use.
     */
    companion object {
        private const val TAG = "CameraModule"
        private const val PREF_KEY_PREVIOUS_QUANTITY = "previousQuantity"
        private const val PREF_KEY_PREVIOUS_MANUFACTURING_DATE = "previousManufacturingDate"
        private const val PREF_KEY_PREVIOUS_EXPIRY_DATE = "previousExpiryDate"
        /**
         * Public mutable flag in the companion object, so one value is shared by every instance
         * and every caller.
         */
        var mlkitval = false
    }
}
