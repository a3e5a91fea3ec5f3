/*
 * Uploads camera captures to a prediction server and wraps two status calls that the class's
 * suspend methods run on the IO dispatcher. Before each upload, the image is downsampled in place
 * with resizeImage, then rotated 90 degrees into a copy under filesDir with rotateImage. That copy
 * is posted as a multipart form, and OkHttp completes the request asynchronously through a
 * callback object. Both upload paths read process-wide values from SharedData (user id, token,
 * request id, capture type, metadata id) and set SharedData.isProcessing before the request is
 * sent. All endpoint URLs are built from the mutable companion baseUrl each time a request is
 * prepared.
 */
package ai.fenverel.camera_product_sdk.data.api

import ai.fenverel.camera_product_sdk.R
import ai.fenverel.camera_product_sdk.utils.SharedData
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import androidx.annotation.RequiresApi
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Instance methods only switch threads; the image work and uploads live in the companion, so they
 * are called without an instance.
 */
class MediaAPI {

    /**
     * Moves to Dispatchers.IO and hands url, data and activity to the three-argument
     * uploadUpdatedData overload, suspending the caller until that call returns.
     */
    suspend fun uploadUpdatedData(
        activity: Activity,
        data: Map<String, Any>,
        metadataId: String,
        appUuid: String,
    ) {
        // baseUrl is read here at call time, so reassigning it affects every request prepared
        // afterwards.
        val url = "$baseUrl/qcr/update_data";
        withContext(Dispatchers.IO) {
            uploadUpdatedData(
                url,
                data,
                activity
            )

        }
    }

    /**
     * Same pattern as uploadUpdatedData: builds the updateProductStatus URL and runs the
     * two-argument overload on the IO dispatcher.
     */
    suspend fun updateProductStatus(
        envId: String
    ) {
        val url = "$baseUrl/qcr/updateProductStatus";
        withContext(Dispatchers.IO) {
            updateProductStatus(
                envId,
                url
            )
        }
    }

    /**
     * Members here are static-like, so any value stored in them is shared by every caller in the
     * process.
     */
    companion object {

        /** Where the prediction server is; a host app (or a test) may point it elsewhere. */
        var baseUrl: String = "https://predict.example"

        var  metadataIdValue: String = ""

        /**
         * A single mutable list held in the companion, shared process-wide; nothing here adds to
         * or clears it.
         */
        val metadataIdMap = mutableListOf<String>()

        /**
         * Downsample image by an integer sample size derived from the max dimensions
         */
        private fun resizeImage(imageFile: File, maxWidth: Int, maxHeight: Int): File? {
            try {
                // Read only the image dimensions
                val options = BitmapFactory.Options()
                // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills
                // outWidth and outHeight, which the sample size is computed from.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imageFile.absolutePath, options)

                val originalAspectRatio = options.outWidth.toFloat() / options.outHeight.toFloat()
                Log.d("ImageResize", "Original Image: ${options.outWidth}x${options.outHeight}, Aspect Ratio: $originalAspectRatio")

                // The ratios are rounded, so a side only slightly over the limit can still give 1.
                // For example, 1000x600 against 800x800 gives round(1.25)=1 and round(0.75)=1, and
                // the image is re-encoded at full size.
                val scale = if (options.outHeight > maxHeight || options.outWidth > maxWidth) {
                    val heightScale = Math.round(options.outHeight.toFloat() / maxHeight.toFloat())
                    val widthScale = Math.round(options.outWidth.toFloat() / maxWidth.toFloat())
                    // The smaller ratio is kept, so one side may stay above its limit. For
                    // 4000x3000 against 800x800, heightScale is round(3.75)=4 and widthScale is
                    // round(5.0)=5; 4 is chosen and the result is about 1000x750.
                    if (heightScale < widthScale) heightScale else widthScale
                } else {
                    1
                }
                Log.d("ImageResize", "Sample size: $scale, Max dimensions: ${maxWidth}x${maxHeight}")

                // BitmapFactory treats inSampleSize as a power of two, rounding other values down,
                // so a scale of 3 decodes like 2.
                options.inSampleSize = scale
                options.inJustDecodeBounds = false
                // The second pass reuses the same options with bounds-only mode off, so it returns
                // real pixels at the reduced size.
                var bitmap = BitmapFactory.decodeFile(imageFile.absolutePath, options)

                bitmap?.let {
                    val resizedAspectRatio = it.width.toFloat() / it.height.toFloat()
                    Log.d("ImageResize", "Resized Image: ${it.width}x${it.height}, Aspect Ratio: $resizedAspectRatio")
                    Log.d("ImageResize", "Aspect Ratio Change: $originalAspectRatio -> $resizedAspectRatio")
                }

                // An image that does not decode is left untouched and reported as null.
                if (bitmap == null) return null
                // Recompress the file
                val file = File(imageFile.parent, imageFile.name)
                // This targets the same path as imageFile, so the input file is overwritten in
                // place.
                val fileOutputStream = FileOutputStream(file)
                // Re-encodes as JPEG at quality 85 over the original file, whatever format it had
                // before.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream) // Adjust quality
                fileOutputStream.flush()
                fileOutputStream.close()

                return file
            } catch (e: Exception) {
                // Any failure, including an I/O error while writing, is logged and turned into
                // null, which uploadImage and uploadRecapturedImage treat as a processing failure.
                e.printStackTrace()
                return null
            }
        }

        /**
         * Rotate image by specified angle (90 for clockwise, -90 or 270 for counter-clockwise)
         */
        private fun rotateImage(context: Context, imageFile: File, angle: Float = 90f): File? {
            // Decodes the whole file at its current size, so it runs after resizeImage to keep
            // memory use down.
            try {
                val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                if (bitmap == null) {
                    return null
                }

                val originalAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
                Log.d("ImageRotation", "Before Rotation: ${bitmap.width}x${bitmap.height}, Aspect Ratio: $originalAspectRatio")

                val matrix = Matrix()
                // postRotate turns the pixels clockwise for positive angles. With the default 90,
                // a 1000x750 bitmap becomes 750x1000, inverting the aspect ratio.
                matrix.postRotate(angle)

                // filter=true smooths the pixels during the transform.
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0,
                    bitmap.width, bitmap.height,
                    matrix, true
                )

                val rotatedAspectRatio = rotatedBitmap.width.toFloat() / rotatedBitmap.height.toFloat()
                Log.d("ImageRotation", "After Rotation (${angle}°): ${rotatedBitmap.width}x${rotatedBitmap.height}, Aspect Ratio: $rotatedAspectRatio")
                Log.d("ImageRotation", "Aspect Ratio Change: $originalAspectRatio -> $rotatedAspectRatio")


                // The copy keeps the input's file name but sits in the app's filesDir, so it
                // replaces any earlier file of that name there. It is the same file as the input
                // when the input already lives in filesDir.
                val rotatedFile = File(context.filesDir, imageFile.name)
                rotatedFile.parentFile?.mkdirs()
                FileOutputStream(rotatedFile).use { outputStream ->
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                }
                // Both bitmaps are recycled only after compress has finished writing, since a
                // recycled bitmap can no longer be drawn or encoded.
                bitmap.recycle()
                rotatedBitmap.recycle()

                return rotatedFile
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * Reads the EXIF orientation of imagePath and applies the matching rotation to an already
         * decoded bitmap. A missing tag is read as ORIENTATION_NORMAL.
         */
        private fun rotateImageToPortrait(bitmap: Bitmap, imagePath: String): Bitmap {
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            val matrix = Matrix()
            // Any orientation other than the three rotations, such as normal or mirrored values,
            // leaves the matrix as identity, so the bitmap comes back unrotated.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            }

            return Bitmap.createBitmap(
                bitmap,
                0, 0,
                bitmap.width,
                bitmap.height,
                matrix,
                true
            )
        }

        /**
         * Writes the JSON as indented text to a fixed file name and returns its absolute path, or
         * null when writing throws IOException. Other exceptions are not caught here and reach the
         * caller.
         */
        fun saveJsonToFile(jsonObject: JSONObject, activity: Activity): String? {
            return try {
                // File location (inside app's internal directory)
                val fileName = "upload_payload.json"
                // The file is written to filesDir, which persists. Every call overwrites the same
                // upload_payload.json.
                val filesDir : File? = activity.filesDir
                // mkdirs runs only when filesDir is present but missing on disk.
                if (filesDir != null && !filesDir.exists()) {
                    filesDir.mkdirs()
                }
                val jsonFile = File(filesDir, fileName)

                // Write to file, pretty printed with an indentation of 4
                FileWriter(jsonFile).use { writer ->
                    writer.write(jsonObject.toString(4))
                }

                // Log the file path for debugging
                Log.d("uploadImage", "JSON payload saved at: ${jsonFile.absolutePath}")

                // The value of the try expression, so a successful write returns this path string.
                jsonFile.absolutePath // return path instead of Uri
            } catch (e: IOException) {
                Log.e("uploadImage", "Failed to save JSON file: ${e.message}")
                null
            }
        }

        /**
         * Processes the image, checks it, builds a multipart form for /qcr/process and enqueues
         * the call. Every early failure reports through callback(false, message) on the calling
         * thread and returns without sending anything.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun uploadImage(
            boundingBoxesList: List<Map<String, Any>>,
            activity: Activity,
            imageFile: File,  // ⚠️ Make sure this is a JPEG
            appUUID: String,
            priceValueText: TextView,
            expiryValueText: TextView,
            mfdValueText: TextView,
            batchValueText: TextView,
            lastDetectedBarcode: String?,
            userId: String?,
            callback: (Boolean, String) -> Unit,
        ) {
            // The resized file is the input rotated by rotateImage, so the rotated copy, not
            // imageFile, is what gets posted.
            val resizedImageFile = resizeImage(imageFile, 800, 800)
            // A failure in resizeImage or in rotateImage leaves null for the check below.
            val rotatedImageFile= resizedImageFile?.let { rotateImage(activity, it) }
            // Sent as the client_name form field.
            val clientName : String = "example_client";



            if (rotatedImageFile == null) {
                Log.e("uploadImage", "Failed to process image file")
                callback(false, "Failed to process image")
                return
            }

            // A new client is built on each call, with a 30-second limit each for connecting,
            // reading and writing.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()

            Log.d("uploadImage","User ID: ${SharedData.userId}");

            //name of the image file
            val imageFileName =  rotatedImageFile.name

            // remove the underscores from the image name
            val finalImageName = imageFileName.replace("_","");
            // Underscores are removed only from the file name, not from the prefix. For example, a
            // user id of u7 and a file named img_01.jpg give S001_u7_SDK-01_img01.jpg. This name
            // is used both as the image_name field and as the upload's file name.
            val finalName = "S001_${SharedData.userId}_SDK-01_$finalImageName";

            //list of the bounding boxes [[x1,y1,x2,y2]]
            val boundingBoxesListFormat = boundingBoxesList.map { box ->
                val boundingBox = box["boundingBox"] as? Map<String, Any?>
                // Each entry becomes [left, top, right, bottom] as doubles. A missing or non-map
                // boundingBox gives four zeros, and a single missing side gives 0.0; for example,
                // left 10 and top 20 with no right or bottom give [10.0, 20.0, 0.0, 0.0].
                if (boundingBox != null) {
                    val left = (boundingBox["left"] as Number?)?.toDouble() ?: 0.0
                    val top = (boundingBox["top"] as Number?)?.toDouble() ?: 0.0
                    val right = (boundingBox["right"] as Number?)?.toDouble() ?: 0.0
                    val bottom = (boundingBox["bottom"] as Number?)?.toDouble() ?: 0.0
                    listOf(left, top, right, bottom)
                } else {
                    listOf(0.0, 0.0, 0.0, 0.0) //Fallback if boundingBox is null
                }
            }

            Log.d("uploadImage", "Preparing payload: image_name: $finalImageName, env_id: $appUUID, ean_code: $lastDetectedBarcode")

            // Read once here, so the logged value and the optional form field agree even if
            // SharedData changes during the call.
            val capture_type = SharedData.capture_type

            // Stores the environment id process-wide before the request is built.
            SharedData.envid = appUUID

            // Set before the request is sent, so other code reading SharedData sees processing as
            // soon as the upload starts.
            SharedData.isProcessing = true
            Log.d("uploadImage", "API processing started - isProcessing set to true")

            // Update UI to show processing state
            activity.runOnUiThread {
                // Show the processing icon on the capture button
                val captureButton = activity.findViewById<ImageButton>(R.id.captureButton)
                // findViewById and setImageResource must run on the main thread, hence
                // runOnUiThread. The activity's layout must contain captureButton, since the
                // result is used without a null check.
                captureButton.setImageResource(R.drawable.neoiconprocessing)
            }

            // The image part streams rotatedImageFile from disk when OkHttp writes the body, so
            // the file must still exist when the request runs.
            val multipartPayload = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image_name",finalName)
                .addFormDataPart("image", finalName,rotatedImageFile.asRequestBody("image/jpeg".toMediaType()))
                .addFormDataPart("client_name", clientName)
                .addFormDataPart("ean_code", lastDetectedBarcode ?: "")
                .addFormDataPart("env_id", appUUID)
                .addFormDataPart("token",SharedData.tokenid)
                .addFormDataPart("request_id",SharedData.requestId)
            // The field is sent only when capture_type is true, and then always as the text true;
            // false leaves it out entirely.
            if (capture_type) {
                multipartPayload.addFormDataPart("capture_type",capture_type.toString())
            }
            val requestBody = multipartPayload.build()

            // Log request body content for validation
            Log.d("uploadImage", "=== MULTIPART VALIDATION ===")
            Log.d("uploadImage", "Content-Type: ${requestBody.contentType()}")
            Log.d("uploadImage", "Expected multipart boundary: ${requestBody.contentType()?.toString()?.substringAfter("boundary=")}")

            // Validate image file before sending
            if (!rotatedImageFile.exists()) {
                Log.e("uploadImage", "ERROR: Image file does not exist at path: ${rotatedImageFile.absolutePath}")
                callback(false, "Image file not found")
                return
            }

            // A zero-length file is refused even though it exists; the test after this one decodes
            // the image to reject unreadable content.
            if (rotatedImageFile.length() == 0L) {
                Log.e("uploadImage", "ERROR: Image file is empty: ${rotatedImageFile.absolutePath}")
                callback(false, "Image file is empty")
                return
            }

            // Validate image file can be decoded
            try {
                // The full decode only proves the JPEG is readable; the bitmap is recycled at once
                // and never sent.
                val testBitmap = BitmapFactory.decodeFile(rotatedImageFile.absolutePath)
                if (testBitmap == null) {
                    Log.e("uploadImage", "ERROR: Cannot decode image file - may be corrupted")
                    callback(false, "Image file is corrupted")
                    return
                }
                Log.d("uploadImage", "Image validation passed: ${testBitmap.width}x${testBitmap.height}")
                testBitmap.recycle()
            } catch (e: Exception) {
                Log.e("uploadImage", "ERROR: Exception while validating image: ${e.message}")
                callback(false, "Image validation failed: ${e.message}")
                return
            }

            Log.d("uploadImage", "=== REQUEST BODY PARAMETERS ===")
            Log.d("uploadImage", "URL: $baseUrl/qcr/process")
            Log.d("uploadImage", "client_name: $clientName")
            Log.d("uploadImage", "image_name: $finalName")
            Log.d("uploadImage", "ean_code: ${lastDetectedBarcode ?: "null"}")
            Log.d("uploadImage", "env_id: $appUUID")
            Log.d("uploadRecapturedImage", "session_id: ${SharedData.requestId ?: "null"}")
            Log.d("uploadImage", "capture_type (if true): $capture_type")
            Log.d("uploadImage", "image_file_path: ${rotatedImageFile.absolutePath}")
            Log.d("uploadImage", "image_file_size: ${rotatedImageFile.length()} bytes")
            Log.d("uploadImage", "Total Multipart Parts: ${requestBody.parts.size}")
            // Logs every part of the request body. Image parts are recognized by a content type
            // containing image and show only their byte count.
            for ((index, part) in requestBody.parts.withIndex()) {
                val headers = part.headers
                val contentDisposition = headers?.get("Content-Disposition")
                val contentType = part.body.contentType()
                if (contentType?.toString()?.contains("image") == true) {
                    Log.d("uploadImage", "Part $index: $contentDisposition (Image Data - ${part.body.contentLength()} bytes)")
                } else {
                    // Text parts are copied into an in-memory buffer so their value can be logged;
                    // the token part's value is replaced in the log.
                    val buffer = okio.Buffer()
                    part.body.writeTo(buffer)
                    val textValue = buffer.readUtf8()
                    // Keep the token out of the log
                    val loggedValue = if (contentDisposition?.contains("name=\"token\"") == true) "<redacted>" else textValue
                    Log.d("uploadImage", "Part $index: $contentDisposition, Value: $loggedValue")
                }
            }
            Log.d("uploadImage", "=== END REQUEST BODY VALIDATION ===")

            // Same baseUrl as the logged URL above, read again at this point.
            val apiUrl = "$baseUrl/qcr/process";
            val request = Request.Builder()
                .url(apiUrl)
                .post(requestBody)
                .build()
            // Taken just before enqueue and handed to the callback object, so the elapsed time it
            // can measure starts from sending.
            val startTime = System.currentTimeMillis()

            // enqueue returns at once. OkHttp runs the request on its own threads and passes the
            // result to UploadImageCallback, which gets the caller's callback, activity and
            // barcode.
            client.newCall(request).enqueue(UploadImageCallback(startTime,callback,activity,lastDetectedBarcode));
        }

        /**
         * Same resize, rotate and naming steps as uploadImage, but the form goes to
         * /qcr/recapture. It adds userId and metadata_id fields and has no capture_type field. It
         * does not set SharedData.envid and skips the existence, size and decode checks before
         * sending.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun uploadRecapturedImage(
            boundingBoxesList: List<Map<String, Any>>,
            activity: Activity,
            imageFile: File, // JPEG image file
            appUUID: String,
            priceValueText: TextView,
            expiryValueText: TextView,
            mfdValueText: TextView,
            batchValueText: TextView,
            lastDetectedBarcode: String?,
            userId: String?,
            callback: (Boolean, String?) -> Unit
        ) {
            // Downsample the image towards 800x800, then rotate it

            val resizedImageFile = resizeImage(imageFile, 800, 800)
            // As in uploadImage, a null result from either step reaches the null check.
            val rotatedImageFile= resizedImageFile?.let { rotateImage(activity, it) }

            // Reached when either resizeImage or rotateImage returned null; the user then gets the
            // same failure message as in uploadImage.
            if (rotatedImageFile == null) {
                Log.e("uploadRecapturedImage", "Failed to process image file")
                callback(false, "Failed to process image")
                return
            }

            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()


            // The image name below uses SharedData.userId, while the userId form field takes the
            // userId parameter; the two can differ.
            Log.d("userid", SharedData.userId.toString());

            //name of the image file
            val imageFileName = rotatedImageFile.name

            // remove the underscores from the image name
            val finalImageName = imageFileName.replace("_", "");
            // Built the same way as in uploadImage; for example, img_02.jpg with user id u7 gives
            // S001_u7_SDK-01_img02.jpg.
            val finalName = "S001_${SharedData.userId}_SDK-01_$finalImageName";

            //list of the bounding boxes [[x1,y1,x2,y2]]
            val boundingBoxesListFormat = boundingBoxesList.map { box ->
                val boundingBox = box["boundingBox"] as? Map<String, Any?>
                if (boundingBox != null) {
                    val left = (boundingBox["left"] as Number?)?.toDouble() ?: 0.0
                    val top = (boundingBox["top"] as Number?)?.toDouble() ?: 0.0
                    val right = (boundingBox["right"] as Number?)?.toDouble() ?: 0.0
                    val bottom = (boundingBox["bottom"] as Number?)?.toDouble() ?: 0.0
                    listOf(left, top, right, bottom)
                } else {
                    listOf(0.0, 0.0, 0.0, 0.0) //Fallback if boundingBox is null
                }
            }

            Log.d(
                "uploaderror",
                "image_name:" + finalImageName + " env_id:" + appUUID + " and ean_code:" + lastDetectedBarcode
            )

            // metadata_id is read from SharedData, so it must be set before calling this method,
            // or an empty string is sent.
            Log.d("reuploadImage", "metadataid: ${SharedData.metadataId}")

            // Set processing flag and update UI
            SharedData.isProcessing = true
            // The flag and the processing icon are set before the form is built, as in
            // uploadImage.
            Log.d("uploadRecapturedImage", "API processing started - isProcessing set to true")

            // Update UI to show processing state
            activity.runOnUiThread {
                // Show the processing icon on the capture button
                val captureButton = activity.findViewById<ImageButton>(R.id.captureButton)
                captureButton.setImageResource(R.drawable.neoiconprocessing)
            }

            // Sent as client_name. An absent barcode, user id or metadata id is sent as an empty
            // string rather than being left out.
            val clientName = "example_client";


            //******** MULTIPART FORM DATA ************//
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("client_name", clientName)
                .addFormDataPart("image_name", finalName)
                .addFormDataPart("image", finalName,rotatedImageFile.asRequestBody("image/jpeg".toMediaType()))
                .addFormDataPart("env_id", appUUID)
                .addFormDataPart("ean_code", lastDetectedBarcode ?: "")
                .addFormDataPart("userId", userId ?: "")
                .addFormDataPart("metadata_id",  SharedData.metadataId ?: "")
                .addFormDataPart("token",SharedData.tokenid)
                .addFormDataPart("request_id",SharedData.requestId)
                .build()




            // Log request body content for validation
            Log.d("uploadRecapturedImage", "=== REQUEST BODY PARAMETERS ===")
            Log.d("uploadRecapturedImage", "URL: $baseUrl/qcr/recapture")
            Log.d("uploadRecapturedImage", "client_name: $clientName")
            Log.d("uploadRecapturedImage", "image_name: $finalName")
            Log.d("uploadRecapturedImage", "env_id: $appUUID")
            Log.d("uploadRecapturedImage", "ean_code: ${lastDetectedBarcode ?: "null"}")
            Log.d("uploadRecapturedImage", "userId: ${userId ?: "null"}")
            Log.d("uploadRecapturedImage", "session_id: ${SharedData.requestId ?: "null"}")
            Log.d("uploadRecapturedImage", "metadata_id: ${SharedData.metadataId ?: "null"}")
            Log.d("uploadRecapturedImage", "image_file_path: ${rotatedImageFile.absolutePath}")
            Log.d("uploadRecapturedImage", "image_file_size: ${rotatedImageFile.length()} bytes")
            Log.d("uploadRecapturedImage", "Total Multipart Parts: ${requestBody.parts.size}")

            // Same part-by-part logging as uploadImage: a byte count for the image, text values
            // for the rest, with the token hidden.
            for ((index, part) in requestBody.parts.withIndex()) {
                val headers = part.headers
                val contentDisposition = headers?.get("Content-Disposition")
                val contentType = part.body.contentType()
                if (contentType?.toString()?.contains("image") == true) {
                    Log.d("uploadRecapturedImage", "Part $index: $contentDisposition (Image Data - ${part.body.contentLength()} bytes)")
                } else {
                    val buffer = okio.Buffer()
                    part.body.writeTo(buffer)
                    val textValue = buffer.readUtf8()
                    // Keep the token out of the log
                    val loggedValue = if (contentDisposition?.contains("name=\"token\"") == true) "<redacted>" else textValue
                    Log.d("uploadRecapturedImage", "Part $index: $contentDisposition, Value: $loggedValue")
                }
            }
            Log.d("uploadRecapturedImage", "=== END REQUEST BODY VALIDATION ===")

            // Recaptures use their own endpoint under the same baseUrl.
            val apiUrl = "$baseUrl/qcr/recapture";

            val request = Request.Builder()
                .url(apiUrl)
                .post(requestBody)
                .build()
            // Start time for the UploadRecapturedImageCallback passed below.
            val startTime = System.currentTimeMillis()
            // Asynchronous like uploadImage; this method returns before any response arrives, and
            // the result goes through UploadRecapturedImageCallback.
            client.newCall(request)
                .enqueue(UploadRecapturedImageCallback(startTime,callback,activity,lastDetectedBarcode));
        }
    }

}
