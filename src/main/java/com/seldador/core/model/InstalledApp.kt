package com.seldador.core.model

/**
 * An installed package relevant to app-security auditing, reduced to pure data.
 */
data class InstalledApp(
    val packageName: String,
    /** User-visible app label. */
    val label: String,
    val versionName: String? = null,
    /** Package of the installer that installed this app, if known. */
    val installerPackage: String? = null,
    /** SHA-256 (hex) of the signing certificate. */
    val signerSha256: String? = null,
    val isSystemApp: Boolean = false,
    val targetSdk: Int? = null,
    /** Granted Android permission names. */
    val grantedPermissions: Set<String> = emptySet(),
    val holdsAccessibilityService: Boolean = false,
    val holdsDeviceAdmin: Boolean = false,
    val holdsNotificationListener: Boolean = false,
    val canDrawOverlays: Boolean = false,
    val canRequestPackageInstalls: Boolean = false,
    val usesCleartextTraffic: Boolean? = null,
    val isDebuggable: Boolean? = null,
    val lastUsedEpochMillis: Long? = null,
)
