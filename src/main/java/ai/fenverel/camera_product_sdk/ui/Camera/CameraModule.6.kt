package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.utils.SharedData
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText

class CameraModule : AppCompatActivity() {

    private lateinit var mrpTextView: TextView
    private lateinit var qtyTextView: TextView
    private lateinit var manufacturingDateTextView: TextView
    private lateinit var expiryDateTextView: TextView
    private lateinit var batchNumberTextView: TextView
    private lateinit var barcodeNumberTextView: TextInputEditText

    private var hasUnsavedChanges: Boolean = false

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
        val sharedPreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val mrpAPIValue= SharedData.mrp
        val qtyAPIValue= SharedData.qty
        val mfdAPIValue= SharedData.mfd
        val expAPIValue= SharedData.exp
        val batchAPIValue= SharedData.batch
        val barcodeAPIValue= SharedData.eancode
        // This block sets interim text. The second runOnUiThread block below overwrites every
        // field, so anything shown here lasts only until that block runs.
        runOnUiThread {
            mrpTextView.text = mrp ?: ""
            qtyTextView.text = qtyAPIValue ?: ""
            manufacturingDateTextView.text = manufacturingDate ?: ""
            expiryDateTextView.text = expiryDate ?: ""
            batchNumberTextView.text = batchNumber ?: ""
            barcodeNumberTextView.setText(barcodeAPIValue?:"")
        }

        // If the stored value is "" or holds no numbers, split and mapNotNull give an empty list,
        // not the 0.0 fallback. That fallback applies only when getString returns null. "12.5,abc"
        // gives [12.5].
        var previousMrp = sharedPreferences.getString("previousMrp", "")?.split(",")?.mapNotNull {
            it.toDoubleOrNull()
        } ?: listOf(0.0)

        var previousQuantity = sharedPreferences.getString("previousQuantity", "") ?: ""
        var previousManufacturingDate = sharedPreferences.getString("previousManufacturingDate", "") ?: ""
        var previousExpiryDate = sharedPreferences.getString("previousExpiryDate", "") ?: ""
        var previousBatchNumber = sharedPreferences.getString("previousBatch", "") ?: ""
        var previousBarcodeNumber = sharedPreferences.getString("previousBarcode", "") ?: ""
        runOnUiThread {
            // The API value wins over the passed value. It replaces the whole stored list with one
            // number, and a non-numeric API value is stored as 0.0.
            mrpTextView.text = if (mrpAPIValue?.isNotEmpty() == true) {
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


            qtyTextView.text = if (qtyAPIValue?.isNotEmpty() == true) {
                previousQuantity = qtyAPIValue
                editor.putString("previousQuantity", qtyAPIValue)
                qty
            } else previousQuantity

            // A passed date of "0" counts as no value, so the stored date is shown and kept.
            manufacturingDateTextView.text = if (mfdAPIValue?.isNotEmpty() == true) {
                previousManufacturingDate = mfdAPIValue
                editor.putString("previousManufacturingDate", mfdAPIValue)
                mfdAPIValue
            } else if (manufacturingDate != null && manufacturingDate != "0") {
                previousManufacturingDate = manufacturingDate
                editor.putString("previousManufacturingDate", manufacturingDate)
                manufacturingDate
            } else previousManufacturingDate

            expiryDateTextView.text = if (expAPIValue?.isNotEmpty() == true) {
                previousExpiryDate = expAPIValue
                editor.putString("previousExpiryDate", expAPIValue)
                expAPIValue
            } else if (expiryDate != null && expiryDate != "0") {
                previousExpiryDate = expiryDate
                editor.putString("previousExpiryDate", expiryDate)
                expiryDate
            } else previousExpiryDate

            batchNumberTextView.text = if (batchAPIValue?.isNotEmpty() == true) {
                previousBatchNumber = batchAPIValue
                editor.putString("previousBatchNumber", batchAPIValue)
                batchAPIValue
            } else if (batchNumber != null && batchNumber != "0") {
                previousBatchNumber = batchNumber
                editor.putString("previousBatchNumber", batchNumber)
                batchNumber
            } else previousBatchNumber

            // Only null falls back to the stored barcode. An empty string is kept and then saved
            // as empty.
            barcodeNumberTextView.setText(barcodeNumber ?: previousBarcodeNumber)
            editor.putString("previousBarcodeNumber", barcodeNumberTextView.text.toString())
            // apply() runs once after all the puts, so every chosen value is written in one
            // asynchronous commit.
            editor.apply()
            setEditIconsVisibilityBasedOnValues()
            // Cleared last because the fields now match what was just saved.
            hasUnsavedChanges = false
        }
    }

    /**
     * Reformats typed text to dd/mm/yyyy style as the user types.
     */
    private fun setupDateAutoFormat(editText: EditText) {
        val listener = object : TextWatcher {
            private var isFormatting = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // setText below fires afterTextChanged again. This flag stops that nested call
                // from reformatting and recursing.
                if (isFormatting || s == null) return
                isFormatting = true
                // Keep the digits and put a slash after the day and the month
                val digits = s.filter { it.isDigit() }
                val formatted = StringBuilder()
                for (i in digits.indices) {
                    // "25122024" becomes "25/12/2024". Length is not capped, so extra digits stay
                    // in the last group: "1234567890" becomes "12/34/567890".
                    if (i == 2 || i == 4) formatted.append('/')
                    formatted.append(digits[i])
                }
                editText.setText(formatted)
                // Puts the cursor at the end after the text is replaced. Editing in the middle
                // therefore moves the cursor to the end.
                editText.setSelection(formatted.length)
                isFormatting = false
            }
        }
        editText.addTextChangedListener(listener) // Add text change listener for automatic formatting
    }

}
