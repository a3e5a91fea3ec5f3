package ai.fenverel.camera_product_sdk.ui.Camera

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.cache.CacheManager
import ai.fenverel.camera_product_sdk.utils.SharedData
import ai.fenverel.camera_product_sdk.utils.TopToast
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.example.camera.CaptureConfig
import com.example.camera_ai.CameraPreview

/**
 * Activity that opens the legacy android.hardware.Camera, reads barcodes from preview frames and
 * runs one of three capture flows (recapture, multicapture, normal) chosen by flags in SharedData.
 */
class CameraModule : AppCompatActivity() {

    private lateinit var camera: Camera
    private lateinit var preview: CameraPreview
    private var capturedImages: List<Bitmap> = mutableListOf()
    private lateinit var fullScreenImageView: ImageView
    private lateinit var captureButton:ImageButton
    private lateinit var recaptureButton: ImageButton
    private lateinit var multicaptureButton: ImageButton
    private lateinit var flashButton:ImageButton
    private lateinit var scanFrameOverlay: ImageView
    private lateinit var capturedImagePreview: ImageView
    private val cameraConfig: CaptureConfig = CaptureConfig()


    private var lastDetectedBarcode: String? = null

    private val autoFocusCallback = Camera.AutoFocusCallback { _, _ -> }


    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "SuspiciousIndentation")
    private fun setupCamera() {

        // Camera.open() returns the first back-facing camera, or null when there is none;
        // assigning null here to a non-null property fails at once.
        camera = Camera.open()
        Log.d("CameraSetup", "Camera opened successfully")

        val params = camera.parameters



        val focusModes = params.supportedFocusModes
        Log.d("CameraSetup", "Supported focus modes: $focusModes")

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
        // Focus mode is applied on its own before sizes are chosen, so a focus setting the device
        // accepts is already in effect even if a later parameter write is rejected.
        camera.parameters = params


        val sizes = params.supportedPictureSizes
        val bestSize = getBestPictureSize(sizes)
        params.setPictureSize(bestSize.width, bestSize.height)
        Log.d("CameraSetup", "Picture size set to: ${bestSize.width}x${bestSize.height}")


        val previewSizes = params.supportedPreviewSizes
        val bestPreviewSize = getBestPreviewSize(previewSizes)
        params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height)
        Log.d("CameraSetup", "Preview size set to: ${bestPreviewSize.width}x${bestPreviewSize.height}")


        params.jpegQuality = 100
        Log.d("CameraSetup", "JPEG quality set to: 100")


        // Second write sends picture size, preview size and JPEG quality together; params still
        // carries the focus mode from above, so it is set again unchanged.
        camera.parameters = params
        Log.d("CameraSetup", "Initial camera parameters applied")


        // The preview is built only after the parameters are applied, so it starts with the chosen
        // preview size.
        preview = CameraPreview( this, camera, findViewById(R.id.camera_preview), fullScreenImageView, capturedImagePreview) {}
        val previewFrame = findViewById<FrameLayout>(R.id.camera_preview).apply {
            addView(preview)
        }
        Log.d("CameraSetup", "Camera preview started")

        setCameraDisplayOrientation()
        Log.d("CameraSetup", "Camera display orientation set")


        initializeFlash()


        // Trigger initial autofocus for devices with auto focus mode
        // Devices with continuous focus will handle this automatically
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                // camera is a non-null lateinit property, so this check is always true; the catch
                // below is what handles a released or failed camera.
                if (camera != null) {
                    val params = camera.parameters
                    // Only AUTO mode needs an explicit autoFocus call; CONTINUOUS_PICTURE focuses
                    // by itself.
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
                try {
                    if (camera == null) {
                        Log.w("FocusTap", "Camera not initialized, ignoring tap")
                        return@setOnTouchListener true
                    }
                    
                    try {
                        // Any pending focus run is cancelled first, so a new tap is not blocked by
                        // the one before it.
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

                    // Focus areas are used only in AUTO mode, so the mode is switched when the
                    // device supports it; after this the 150 ms start-up check and later taps will
                    // see AUTO instead of CONTINUOUS_PICTURE.
                    if (params.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
                    }


                    // calculateTapArea turns view pixels into a focus rectangle; Camera.Area
                    // expects coordinates from -1000 to 1000 across the sensor field.
                    val rect = calculateTapArea(event.x, event.y, previewFrame.width, previewFrame.height)
                    Log.d("FocusTap", "Focus area calculated: $rect")
                    // 1000 is the highest weight Camera.Area allows; with a single area the weight
                    // does not change anything.
                    params.focusAreas = listOf(Camera.Area(rect, 1000))

                    // The parameters must be written before autoFocus, or the camera focuses with
                    // the old areas.
                    camera.parameters = params
                    // autoFocusCallback does nothing; focus is only started here, and the capture
                    // path focuses again before each shot.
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
            BarcodeCheck(data, previewSize)
        }






        // Recapture returns to live preview: it clears the capture flags, the shown values, the
        // cache and SharedData, then brings back the capture button.
        recaptureButton.setOnClickListener {

            // isCapturing is reset here, otherwise the capture button would keep rejecting taps
            // with "Capture in progress".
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
            setEditIconsVisibilityBasedOnValues()
            // isRecapture is set before SharedData.clear() and again at the end, so it stays true
            // whether or not clear() resets it.
            SharedData.isRecapture = true
            Log.d("recapture", "Recapture - ${SharedData.isRecapture}")
            SharedData.shouldProcess = false
            SharedData.clear()

            // Unlike multicapture, recapture clears the cache, so earlier captures are dropped.
            CacheManager.clearCache(this)
            preview.resetToPreview()
            SharedData.setImagepreview(false)
            Log.d("recapture", "$lastDetectedBarcode, ${SharedData.eancode}" )
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
            submitButton.visibility = View.GONE
            captureButton.visibility = View.VISIBLE
            captureButton.setImageResource(R.drawable.neoicon)
            SharedData.isRecapture = true
            Log.d("recapture", "Recapture - ${SharedData.isRecapture}")
        }

        // Multicapture resets the screen like recapture but keeps the cache and does not call
        // SharedData.clear(), so earlier data stays for the next shot.
        multicaptureButton.setOnClickListener {
            SharedData.isProcessing = false
            Log.d("MulticaptureButton", "Multicapture button clicked - isProcessing set to false")

            SharedData.isCapturing = false
            Log.d("MulticaptureButton", "Multicapture button clicked - isCapturing set to false")

            capturedImagePreview.visibility = View.GONE
            fullScreenImageView.visibility = View.GONE
            hideDataFields()
            scanFrameOverlay.visibility = View.VISIBLE
            // isMulticapture and capture_type are set three times, before and after the resets, so
            // both stay true whatever the resets in between do.
            SharedData.isMulticapture = true
            SharedData.capture_type = true
            resetSharedPreferences()
            resetTextViewValues()
            setEditIconsVisibilityBasedOnValues()
            SharedData.isMulticapture = true
            SharedData.capture_type = true
            SharedData.shouldProcess = false
            preview.resetToPreview()
            SharedData.setImagepreview(false)
            Log.d("multicapture", "$lastDetectedBarcode, ${SharedData.eancode}" )
            recaptureButton.visibility = View.GONE
            multicaptureButton.visibility = View.GONE
            submitButton.visibility = View.GONE
            captureButton.visibility = View.VISIBLE
            captureButton.setImageResource(R.drawable.neoicon)
            SharedData.isMulticapture = true
            SharedData.capture_type = true



        }
        // Capture is allowed only when no capture is running and a barcode has been seen; with no
        // barcode the tap only writes logs.
        captureButton.setOnClickListener {
            // Focuses the camera, then takes the picture
            fun takePictureWithFocus(pictureCallback: Camera.PictureCallback) {
                // The picture is taken in the focus callback whether focus worked or not, so a
                // failed focus still yields a photo.
                camera.autoFocus { _, _ ->
                    camera.takePicture(null, null, pictureCallback)
                }
            }

            Log.d("CaptureFlow", "=== CAPTURE BUTTON CLICKED ===")
            Log.d("CaptureFlow", "Current isCapturing state: ${SharedData.isCapturing}")
            Log.d("CaptureFlow", "Current isProcessing state: ${SharedData.isProcessing}")
            
            // isCapturing guards against double taps; it is set to false only by the null-data
            // branches below or by recapture/multicapture, so a successful shot keeps it true
            // until one of those buttons is pressed.
            if (SharedData.isCapturing) {
                Log.w("CaptureButton", " Capture already in progress - ignoring click")
                Log.w("CaptureFlow", "isCapturing=true, blocking capture attempt")
                TopToast.show(this@CameraModule, "Capture in progress. Please wait.", Toast.LENGTH_SHORT)
                return@setOnClickListener
            }

            Log.d("CaptureFlow", " isCapturing check passed, proceeding with capture")
            
            if (!lastDetectedBarcode.isNullOrEmpty()) {
                Log.d("CaptureFlow", " Barcode detected: $lastDetectedBarcode")
                // The flag is raised before takePicture is called, so a second tap during focus is
                // refused.
                SharedData.isCapturing = true
                Log.d("CaptureButton", " Capture started - isCapturing set to TRUE")
                Log.d("CaptureFlow", "=== CAPTURE IN PROGRESS ===")
                Log.d("CaptureFlow", "isRecapture: ${SharedData.isRecapture}, isMulticapture: ${SharedData.isMulticapture}")
                
                // Flow order matters: isRecapture is checked before isMulticapture, so if both are
                // true the recapture path runs.
                if (SharedData.isRecapture) {
                    Log.d("CaptureFlow", " Starting RECAPTURE flow")
                    captureButton.visibility = View.VISIBLE
                    takePictureWithFocus(Camera.PictureCallback { data, _ ->
                        Log.d("CaptureFlow", " Recapture picture callback received")
                        if (data != null) {
                            // decodeByteArray returns null for bytes that are not a valid image;
                            // width would then throw.
                            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                            val aspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                            Log.d("ImageCapture", "Recaptured Image Aspect Ratio: $aspectRatio (${bitmap.width}x${bitmap.height})")

                            preview.showCapturedImage(bitmap)

                            SharedData.setImagepreview(true)

                            // ToneGenerator at volume 100 (of 0–100) plays tone 95 for 200 ms as
                            // the shutter sound; a new generator is made on every capture and not
                            // released.
                            val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
                            toneGenerator.startTone(95, 200)

                            // Recapture sends the image through processRecapturedImage; both other
                            // flows use processCapturedImage.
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
                                boundingBoxView = findViewById(R.id.fullscreen_barcode),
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
                    // lastDetectedBarcode was checked as non-empty at the start of the handler,
                    // but a preview frame can change it before this line, so it is checked again.
                    if (lastDetectedBarcode.isNullOrEmpty()){
                        // On this path isCapturing stays true, so later taps are refused until
                        // recapture or multicapture resets it.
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

                                SharedData.setImagepreview(true)

                                val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
                                toneGenerator.startTone(95, 200)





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
                                    boundingBoxView = findViewById(R.id.fullscreen_barcode),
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
                    // Used when neither recapture nor multicapture is set.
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

                            SharedData.setImagepreview(true)

                            val toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
                            toneGenerator.startTone(95, 200)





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
                                boundingBoxView = findViewById(R.id.fullscreen_barcode),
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
            Log.d("CaptureFlow", "=== CAPTURE BUTTON HANDLER COMPLETED ===")
        }

        flashButton.setOnClickListener {
            toggleFlash()
        }
    }

}
