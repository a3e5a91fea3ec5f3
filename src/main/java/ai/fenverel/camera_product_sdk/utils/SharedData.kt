package ai.fenverel.camera_product_sdk.utils

import android.util.Log

/**
 * One process-wide instance shared by all callers. Every field is a plain var with no
 * synchronization.
 */
object SharedData {

    /**
     * captureType is a String that clear restores to "qcr". capture_type is a separate Boolean
     * flag.
     */
    var captureType: String = "qcr"
    var mrp: String? = null
    var qty: String? = null
    var mfd: String? = null
    var exp: String? = null
    var batch: String? = null

    var inimrp: String? = null
    var iniqty: String? = null
    var inimfd: String? = null
    var iniexp: String? = null
    var inibatch: String? = null
    var inibarcode: String? = null


    // Track the metadata id
    var metadataId: String? = null

    var eancode: String? = null
    var imgbitcode: String? = null

    // User ID
    var userId: String? = null

    // Request ID
    var requestId: String = " "

    // Controls whether frames should be processed
    var shouldProcess: Boolean = true

    // Controls overlay visibility
    var visibility: Boolean = false

    // Track if capture was done through Re-Capture feature
    var isRecapture: Boolean = false

    // Track multi-capture
    var isMulticapture: Boolean = false

    // Track if image preview is being shown
    var imagepreview: Boolean = false

    // Track capture type
    var capture_type: Boolean = false

    // Track if current product is accepted (true) or rejected (false)
    var isAccepted: Boolean = true
    var tokenid: String = ""

    var envid: String? = null

    // Track if we're currently processing a product or capture
    var isProcessing: Boolean = false

    // Track if we're currently capturing a photo
    var isCapturing: Boolean = false

    /**
     * Clear the per-product shared data
     * Resets the product fields to empty strings and the control flags,
     * leaving userId, requestId, tokenid, envid, metadataId and imgbitcode untouched.
     */
    fun clear() {
        // Reset product data fields
        captureType = "qcr"
        // Cleared fields become empty strings rather than null, so code that checks only for null
        // treats them as set.
        mrp = ""
        qty = ""
        mfd = ""
        exp = ""
        batch = ""

        inimrp = ""
        iniqty = ""
        inimfd = ""
        iniexp = ""
        inibatch = ""
        inibarcode = ""

        eancode = ""

        // Reset control flags
        shouldProcess = false
        // Unlike its initial true, shouldProcess is left false by clear, so frame processing stays
        // off until it is set true again.
        visibility = false
        imagepreview = false
        capture_type = false
        isAccepted = true
        isRecapture = false     // Must reset recapture flag

        isMulticapture = false

        isProcessing = false    // Reset processing flag
        isCapturing = false   // Reset capturing flag

        Log.d("SharedData", "SharedData cleared successfully - all flags reset")
    }
}
