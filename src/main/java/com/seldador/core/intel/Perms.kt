/*
 * Full Android manifest permission names as compile-time constants, for building the permission
 * sets an app's granted permissions are checked against by exact string comparison.
 */
package com.seldador.core.intel

/**
 * Canonical permission strings.
 */
object Perms {
    const val READ_SMS = "android.permission.READ_SMS"
    const val RECEIVE_SMS = "android.permission.RECEIVE_SMS"
    const val SEND_SMS = "android.permission.SEND_SMS"

    const val READ_CONTACTS = "android.permission.READ_CONTACTS"

    const val RECORD_AUDIO = "android.permission.RECORD_AUDIO"
    const val CAMERA = "android.permission.CAMERA"

    /**
     * The constant names drop the ACCESS_ prefix, but the values keep the full manifest names,
     * which are what the comparison uses.
     */
    const val FINE_LOCATION = "android.permission.ACCESS_FINE_LOCATION"
    /**
     * Background location is a separate grant from fine location, so a set that needs both must
     * list each one.
     */
    const val BACKGROUND_LOCATION = "android.permission.ACCESS_BACKGROUND_LOCATION"

    const val READ_CALL_LOG = "android.permission.READ_CALL_LOG"
    const val READ_PHONE_STATE = "android.permission.READ_PHONE_STATE"

    const val SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW"
    const val REQUEST_INSTALL_PACKAGES = "android.permission.REQUEST_INSTALL_PACKAGES"
    const val QUERY_ALL_PACKAGES = "android.permission.QUERY_ALL_PACKAGES"
    const val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
}
