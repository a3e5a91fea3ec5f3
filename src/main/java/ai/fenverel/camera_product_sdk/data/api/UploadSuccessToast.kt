/*
 * Shows a short top toast confirming that data uploaded successfully, through TopToast.
 */
package ai.fenverel.camera_product_sdk.data.api

import ai.fenverel.camera_product_sdk.utils.TopToast

import android.app.Activity
import android.widget.Toast

internal fun uploadSuccessToast(activity: Activity) {
    TopToast.show(activity, "Data uploaded successfully", Toast.LENGTH_SHORT)
}
