package ai.fenverel.camera_product_sdk.orchestrator

import ai.fenverel.camera_product_sdk.ui.Camera.CameraModule
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

object Orchestrator {
    
    /**
     * Start CameraModule with userId and eancode
     *
     * Capture mode is always QCR.
     *
     * @param context Android context
     * @param userId User ID for the capture session
     * @param eanCode EAN code for the capture session
     * @param requestId Request ID for the capture session
     * @param token Token for authentication
     */
    fun passIntent(context: Context, userId: String, eanCode: String, requestId: String, token: String) {
        // Any exception is logged and swallowed, so callers get no signal that capture did not
        // start.
        try {
            // Store userId, eancode, requestId, and token directly in SharedData
            SharedData.userId = userId
            // 🔵 Developer integration log
            Log.d("Orchestrator", "UserId stored in SharedData: $userId")
            
            // SharedData is written before the activity starts, so CameraModule and the upload
            // read these values from there rather than from intent extras; a later call overwrites
            // them for any session still running.
            SharedData.eancode = eanCode
            SharedData.requestId = requestId
            SharedData.tokenid = token
            
            Log.d("Orchestrator", "EAN code stored in SharedData: $eanCode")
            
            // Always use QCR mode (capture_type = "qcr")
            SharedData.captureType = "qcr"

            // Recapture and multicapture are always forced off here, whatever a previous session
            // left in SharedData.
            Log.d("Orchestrator", "Capture type: qcr")

            // Recapture and multicapture are disabled
            SharedData.isRecapture = false

            SharedData.isMulticapture = false

            Log.d("Orchestrator", "QCR (default) capture mode enabled")
            
            val intent = Intent(context, CameraModule::class.java)
            
            // Pass userId as an extra (it is also in SharedData)
            intent.putExtra("USER_ID", userId)
            
            // Pass capture mode extras
            intent.putExtra("CAPTURE_TYPE", "qcr")
            
            // A context that is not an Activity has no task to start the screen in, so it gets a
            // new one.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            Log.d("Orchestrator", "CameraModule started with userId: $userId, captureType: qcr")
        } catch (e: Exception) {
            Log.e("Orchestrator", "Error starting CameraModule: ${e.message}", e)
        }
    }
    
    /**
     * Start QCR capture
     *
     * This is a convenience method that calls passIntent.
     *
     * @param context Android context
     * @param userId User ID for the capture session
     */
    fun startQcrCapture(context: Context, userId: String, eanCode: String, requestId: String, token: String) {
        passIntent(context, userId, eanCode, requestId, token)
    }

    /**
     * Start CameraModule and wait for result
     *
     * Use this method when you need to receive a result back from the CameraModule activity.
     * The result will be returned via Activity.onActivityResult().
     *
     * @param activity The activity from which CameraModule will be started
     * @param userId User ID for the capture session
     * @param eanCode EAN code for the capture session
     * @param requestId Request ID for the capture session
     * @param token Token for authentication
     * @param requestCode Request code for startActivityForResult
     */
    fun passIntentForResult(activity: Activity, userId: String, eanCode: String, requestId: String, token: String, requestCode: Int) {
        // Same SharedData setup as passIntent, without the logging; keep the two in step when
        // adding fields.
        try {
            // Store userId, eancode, requestId, and token directly in SharedData
            SharedData.userId = userId
            SharedData.eancode = eanCode
            SharedData.requestId = requestId
            SharedData.tokenid = token
            
            // QCR mode
            SharedData.captureType = "qcr"
            SharedData.isRecapture = false
            SharedData.isMulticapture = false
            
            // The result comes back through the caller's onActivityResult with this requestCode;
            // exceptions are logged and swallowed, so no result arrives if launching fails.
            val intent = Intent(activity, CameraModule::class.java)
            
            // Pass userId as an extra (it is also in SharedData)
            intent.putExtra("USER_ID", userId)
            intent.putExtra("CAPTURE_TYPE", "qcr")
            
            // Use startActivityForResult to wait for result
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            Log.e("Orchestrator", "Error starting CameraModule for result: ${e.message}", e)
        }
    }
    
    /**
     * Start QCR capture and wait for result
     *
     * This is a convenience method that calls passIntentForResult.
     */
    fun startQcrCaptureForResult(activity: Activity, userId: String, eanCode: String, requestId: String, token: String, requestCode: Int) {
        passIntentForResult(activity, userId, eanCode, requestId, token, requestCode)
    }
}
