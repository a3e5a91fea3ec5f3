/*
 * Holds the intent action strings and the profile name used to send broadcasts to the DataWedge
 * API and to receive scan data from it.
 */
package ai.fenverel.camera_product_sdk.config

object ScanningConfig {
    const val APP_SCANNER_INTENT = "ai.fenverel.camera_product_sdk.SCAN"
    const val ZEBRA_SCANNER_INTENT = "com.symbol.datawedge.data_string"
    const val DATAWEDGE_PROFILE_NAME = "AmbientMachineProfile"
    /**
     * Commands go out with this action, and each SEND_ constant below is the extra key that names
     * the command. Replies come back on DATAWEDGE_RETURN_ACTION.
     */
    const val DATAWEDGE_SEND_ACTION = "com.symbol.datawedge.api.ACTION"
    const val DATAWEDGE_RETURN_ACTION = "com.symbol.datawedge.api.RESULT_ACTION"
    const val DATAWEDGE_SEND_CREATE_PROFILE = "com.symbol.datawedge.api.CREATE_PROFILE"
    const val DATAWEDGE_SEND_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG"
    const val DATAWEDGE_SEND_GET_PROFILES_LIST = "com.symbol.datawedge.api.GET_PROFILES_LIST"
    const val DATAWEDGE_SEND_GET_ACTIVE_PROFILE = "com.symbol.datawedge.api.GET_ACTIVE_PROFILE"
    const val DATAWEDGE_SEND_GET_CONFIG = "com.symbol.datawedge.api.GET_CONFIG"
}
