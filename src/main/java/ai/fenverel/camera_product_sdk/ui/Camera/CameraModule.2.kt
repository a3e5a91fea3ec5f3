package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.config.Permissions.CameraPermissions
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText

/**
 * Screen for capturing a product and editing its printed fields (MRP, quantity, manufacturing
 * date, expiry date, batch, barcode). Most lateinit views are bound in onCreate, so no method may
 * touch them before that.
 */
class CameraModule : AppCompatActivity() {

    private lateinit var fullScreenImageView: ImageView
    private lateinit var imageContainer: LinearLayout
    private lateinit var captureButton: ImageButton
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton
    private lateinit var flashButton: ImageButton
    private lateinit var closeButton: ImageView

    private lateinit var mrpTextView: TextView
    private lateinit var qtyTextView: TextView
    private lateinit var manufacturingDateTextView: TextView
    private lateinit var expiryDateTextView: TextView
    private lateinit var batchNumberTextView: TextView
    private lateinit var barcodeNumberTextView: TextInputEditText

    private lateinit var mrpEditIcon: ImageView
    private lateinit var qtyEditIcon: ImageView
    private lateinit var mfdEditIcon: ImageView
    private lateinit var expEditIcon: ImageView
    private lateinit var batchEditIcon: ImageView
    private lateinit var barcodeEditIcon: ImageView
    private lateinit var scanFrameOverlay: ImageView


    private lateinit var capturedImagePreview: ImageView
    lateinit var submitButton: Button
    private var lastDetectedBarcode: String? = null

    var appUUID: String? = null
    private var hasUnsavedChanges = false


    private var isEditing = false
    @RequiresApi(Build.VERSION_CODES.O)
    private lateinit var dataFieldsContainer: View
    private lateinit var steadyCaptureMessage: TextView

    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("MissingInflatedId", "CutPasteId", "SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_custom_cam)
        supportActionBar?.hide()

        // Get capture type from Intent
        val captureTypeFromIntent = intent.getStringExtra("CAPTURE_TYPE")

        // A missing extra keeps whatever capture type SharedData already holds, so that value can
        // carry over from an earlier launch.
        if (captureTypeFromIntent != null) {
            SharedData.captureType = captureTypeFromIntent
            Log.d("CameraModule", "Capture type from intent: $captureTypeFromIntent")
        }

        Log.d("CameraModule", "Current capture type: ${SharedData.captureType}")

        // Get screen dimensions
        val displayMetrics = DisplayMetrics()
        // getMetrics on defaultDisplay is deprecated but still returns the pixel size used for the
        // ratios below.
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
                val focusRect = calculateTapArea(event.x, event.y, v.width, v.height)
                setFocusArea(focusRect)
            }
            true
        }

        // The view is inflated with attachToRoot false and then added by hand, so it is attached
        // exactly once.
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
        dataFieldsContainer = bottomSheetView
        steadyCaptureMessage = findViewById(R.id.instructionText)
        captureButton = findViewById(R.id.captureButton)
        captureButton.visibility = View.VISIBLE
        imageContainer = findViewById(R.id.image_container)
        recaptureButton = findViewById(R.id.recaptureButton)
        multicaptureButton = findViewById(R.id.multicaptureButton)
        flashButton = findViewById(R.id.flashButton)
        scanFrameOverlay = findViewById(R.id.scan_frame_overlay)

        // The UUID is set before the preferences reset below.
        appUUID= getOrGenerateUUID()
        Log.d("UUID", "App UUID: $appUUID")


        // Preferences are reset before the fields are cleared and locked, so no earlier session's
        // values show through.
        resetSharedPreferences()

        hideDataFields()

        // These lookups use activity-level ids. They resolve into the inflated bottom sheet, so
        // several of them are the same view objects as the TextView fields bound above.
        val mrpEditText: EditText = findViewById(R.id.mrpTextView)
        val quantityEditText: EditText = findViewById(R.id.quantityTextView)
        val mfdEditText: EditText = findViewById(R.id.mfdEditText)
        val expEditText: EditText = findViewById(R.id.expEditText)
        val batchEditText: EditText = findViewById(R.id.batchNumberTextView)
        val barcodeEditText: EditText = findViewById(R.id.barcodeNumberTextView)
        // This runs after the EditTexts are bound, so the reset applies to the fields that the
        // listeners below read.
        resetTextViewValues()

        listOf(mrpEditText, quantityEditText, mfdEditText, expEditText, batchEditText, barcodeNumberTextView).forEach { editText ->
            editText.isFocusable = false // Ensure fields are non-editable
            editText.isFocusableInTouchMode = false // Ensure fields are non-editable
            editText.isEnabled = false // Ensure fields are non-editable
            // The barcode field starts hidden, and every other field keeps the visibility set in
            // the layout.
            editText.visibility = if (editText == barcodeNumberTextView) View.GONE else editText.visibility // Hide barcodeNumberTextView
        }
        // This rebinds to the activity-level lookup of the same id, replacing the bottom-sheet
        // reference. The button stays hidden until shown elsewhere.
        submitButton = findViewById(R.id.submitButton)
        submitButton.visibility = View.GONE

        // This repeats the lock from the previous loop for all fields except the barcode.
        listOf(mrpEditText ,quantityEditText, mfdEditText, expEditText, batchEditText).forEach { editText ->
            editText.isFocusable = false // Ensure fields are non-editable
            editText.isFocusableInTouchMode = false // Ensure fields are non-editable
            editText.isEnabled = false // Ensure fields are non-editable
        }

        // Opening the editor copies the displayed MRP into the edit field and hides both image
        // views, so the keyboard does not cover a preview.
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
                // The cursor goes to the end of the existing text. A null text gives position 0.
                setSelection(text?.length ?: 0) // Move cursor to end
                showKeyboard(this)
                requestFocus()
                setSelection(text?.length ?: 0)
                showKeyboard(this)

            }
        }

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

        // enterEditMode is used here in place of hiding the image views directly, as the other
        // icons do.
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
                // The field is seeded with the format mask and the cursor is placed at 0, so the
                // fill-in-blanks watcher can overwrite the mask one character at a time.
                setText("DD-MM-YYYY")

                // Register text change listener for better input handling
                addTextChangedListener(createFillInBlanksDateTextWatcher(mfdEditText))

                // Request focus and position cursor
                requestFocus()
                setSelection(0)
                showKeyboard(this)
            }
        }

        // Done stores the unformatted text. Formatting happens only when focus later leaves the
        // field.
        mfdEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    var mfd_new_value = mfdEditText.text.toString().trim()

                    SharedData.mfd = mfd_new_value

                    updateSharedPreference(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, mfd_new_value)
                    hideKeyboard(mfdEditText)

                    true
                }
                else -> false
            }
        }

        // Focus loss is the path that formats the date through formatDateString before it is
        // stored. The Done action above stores the raw trimmed text instead.
        mfdEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                exitEditMode()
                var mfd_new_value = mfdEditText.text.toString().trim()

                // Format the date before storing
                mfd_new_value = formatDateString(mfd_new_value)
                mfdEditText.setText(mfd_new_value) // Update the UI with formatted date

                SharedData.mfd = mfd_new_value
                updateSharedPreference(PREF_KEY_PREVIOUS_MANUFACTURING_DATE, mfd_new_value)
                hideKeyboard(mfdEditText)
            }
        }

        expEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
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

        // The field is formatted, locked again, and then saved both to preferences and
        // SharedData.exp.
        expEditText.setOnFocusChangeListener { _, hasFocus -> // Ensures focus change both ways
            if (!hasFocus) {
                exitEditMode()
                var exp_new_value = expEditText.text.toString().trim()

                // Format the date before storing
                exp_new_value = formatDateString(exp_new_value)
                expEditText.setText(exp_new_value) // Update the UI with formatted date

                expEditText.isEnabled = false
                expEditText.isFocusable = false
                expEditText.isFocusableInTouchMode = false

                updateSharedPreference(PREF_KEY_PREVIOUS_EXPIRY_DATE, exp_new_value)
                SharedData.exp = exp_new_value

                hideKeyboard(expEditText)
            }
        }

        // This icon does not set hasUnsavedChanges, unlike the other edit icons.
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

        // The edit field is shown and the display view hidden. The focus-loss listener does not
        // restore the display view.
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
            // The field ends up GONE even though it was just made visible, so the focus request
            // and keyboard below target a hidden view.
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

                    // The final state is VISIBLE. This GONE/VISIBLE pair is what brings the
                    // barcode field back after Done.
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

        mrpEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                exitEditMode()
                val mrp_new_value = mrpEditText.text.toString().trim()
                // Empty input counts as valid here, so clearing the field stores an empty MRP.
                // Non-numeric text only shows a toast, and the field stays enabled for another
                // try.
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

        quantityEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                exitEditMode()
                val quantity_new_value = quantityEditText.text.toString().trim()
                // Same rule as MRP: empty is accepted, and anything toIntOrNull rejects (for
                // example "2.5") keeps the field editable.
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
            if (quantityEditText.isFocused) quantityEditText.clearFocus()
            false // Return false to allow other views to handle the touch event
        }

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

        // A view keeps only one click listener, so this handler replaces the one set earlier for
        // batchEditIcon and is the one that runs. It leaves batchNumberTextView visible.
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

        // This handler replaces the earlier barcodeEditIcon click listener. barcodeEditText and
        // barcodeNumberTextView come from the same id lookup in the activity.
        barcodeEditIcon.setOnClickListener {
            isEditing = true
            fullScreenImageView.visibility = View.GONE
            hasUnsavedChanges = true
            val originalBatch = barcodeNumberTextView.text.toString()
            barcodeEditText.setText(originalBatch) // Keep previous value initially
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

        // Done stores the quantity preference but never writes to SharedData. The focus-loss
        // listener does the same.
        quantityEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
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

        // This editor-action listener replaces the earlier one on barcodeNumberTextView. From here
        // on, Done only trims the text, and storing the barcode happens in the focus listener
        // below.
        barcodeNumberTextView.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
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

        barcodeNumberTextView.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                val barcode_new_value = barcodeNumberTextView.text.toString().trim()
                // An empty barcode is not stored, so the last good value stays in
                // SharedData.eancode.
                if (barcode_new_value.isNotEmpty()) {
                    barcodeNumberTextView.setText(barcode_new_value)
                    lastDetectedBarcode = barcode_new_value

                    SharedData.eancode = barcode_new_value
                    // This key differs from "previousBarcode", which the earlier Done handler
                    // used.
                    updateSharedPreference("previousBarcodeNumber",barcode_new_value)
                }
                // Toggling GONE then VISIBLE leaves the field visible once focus is lost.
                barcodeNumberTextView.visibility = View.GONE
                barcodeNumberTextView.visibility = View.VISIBLE
                hideKeyboard(barcodeNumberTextView)
            }
        }

        // These initial values are read once at creation. The barcode and quantity fall back to
        // "__" rather than an empty string.
        val initialMrp = SharedData.inimrp ?: ""
        val initialMfd = SharedData.inimfd ?: ""
        val initialExp = SharedData.iniexp ?: ""
        val initialBatch = SharedData.inibatch ?: ""
        val initialBarcode = SharedData.inibarcode ?: "__"
        val initialQty = SharedData.iniqty ?: "__"


        // The checks run in order (barcode, batch, expiry), and the first missing field stops the
        // submit with its own toast. MRP and quantity are not checked.
        submitButton.setOnClickListener {
            Log.d("SubmitButton", "Submit button clicked!") // Add log to confirm click

              val barcode = barcodeNumberTextView.text.toString()
              val batch = batchNumberTextView.text.toString()
              // The expiry is read from expiryDateTextView, which is bound to the same id as
              // expEditText, so it reflects the edited text.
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
          submitactual(mrpEditText,quantityEditText,batchEditText)
      }

        // Without permission, setupCamera is not called here, and the preview stays empty until
        // the permission result is handled.
        if (CameraPermissions.checkCameraPermission(this)) {
            setupCamera()
        } else {
            CameraPermissions.requestCameraPermission(this)
        }
    }

    /**
     * These preference keys are shared between the Done and focus-loss paths, so both write to the
     * same stored entry.
     */
    companion object {
        private const val TAG = "CameraModule"
        private const val PREF_KEY_PREVIOUS_QUANTITY = "previousQuantity"
        private const val PREF_KEY_PREVIOUS_MANUFACTURING_DATE = "previousManufacturingDate"
        private const val PREF_KEY_PREVIOUS_EXPIRY_DATE = "previousExpiryDate"
    }

}
