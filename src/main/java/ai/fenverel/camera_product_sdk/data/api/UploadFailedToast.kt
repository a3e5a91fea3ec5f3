/*
 * Shows a short top toast reporting a failed upload, with the HTTP response's status message
 * appended.
 */
package ai.fenverel.camera_product_sdk.data.api

import ai.fenverel.camera_product_sdk.utils.TopToast

import android.app.Activity
import android.widget.Toast

import okhttp3.Response

internal fun uploadFailedToast(activity: Activity, response: Response) {
    TopToast.show(activity, "Failed to upload data: ${response.message}", Toast.LENGTH_SHORT)
}
