package com.seldador.core.intel

import com.seldador.core.model.InstalledApp

/**
 * A special-access right a cluster can refer to by name.
 *
 * These are not declared permissions: overlay, accessibility, notification
 * listening, device admin and installing are granted through settings screens
 * and are read from the corresponding fields of an [InstalledApp].
 */
enum class AppCapability {
    ACCESSIBILITY_SERVICE,
    DEVICE_ADMIN,
    NOTIFICATION_LISTENER,
    DRAW_OVERLAY,
    INSTALL_PACKAGES,
    ;

    fun heldBy(app: InstalledApp): Boolean = when (this) {
        ACCESSIBILITY_SERVICE -> app.holdsAccessibilityService
        DEVICE_ADMIN -> app.holdsDeviceAdmin
        NOTIFICATION_LISTENER -> app.holdsNotificationListener
        DRAW_OVERLAY -> app.canDrawOverlays
        INSTALL_PACKAGES -> app.canRequestPackageInstalls
    }
}
