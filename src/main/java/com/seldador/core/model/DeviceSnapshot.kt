package com.seldador.core.model

/**
 * Raw, mostly-nullable facts a collector could see on this device. `null`
 * means "collector couldn't observe it".
 */
data class DeviceSnapshot(
    val platform: Platform,
    val collectedAt: Long,

    // Device posture
    val rootedOrJailbroken: Boolean? = null,
    val bootloaderUnlocked: Boolean? = null,
    val developerOptionsEnabled: Boolean? = null,
    val adbEnabled: Boolean? = null,
    // Port ADB listens on over the network; null when not observed.
    val adbOverNetworkPort: Int? = null,

    val runningOnEmulator: Boolean? = null,
    // Names of hooking-framework artifacts observed on the device.
    val hookingArtifacts: List<String>? = null,
    // Whether the platform integrity check passed.
    val integrityVerdictOk: Boolean? = null,

    // OS freshness
    val osVersion: String? = null,
    val osMajor: Int? = null,
    val securityPatchDate: String? = null,

    // Protection
    val screenLock: ScreenLock? = null,
    val diskEncrypted: Boolean? = null,
    val biometricEnrolled: Boolean? = null,

    // Seconds of inactivity before the device locks.
    val screenLockTimeoutSeconds: Int? = null,
    val lockscreenShowsNotificationContent: Boolean? = null,

    // Network / wire
    val wifi: WifiSnapshot? = null,
    val userInstalledCaCerts: List<CaCertificate>? = null,
    val proxy: ProxyInfo? = null,
    val vpnActive: Boolean? = null,
    // Package of the app owning the active VPN.
    val vpnOwnerPackage: String? = null,
    // System DNS resolvers.
    val dnsServers: List<String>? = null,
    val privateDnsMode: String? = null,

    val installedApps: List<InstalledApp>? = null,

    // Photo library scan counts.
    val photosScanned: Int? = null,
    val photosWithPreciseLocation: Int? = null,

    val passwordAudit: PasswordAudit? = null,

    val desktop: DesktopFacts? = null,

    // Date of the bundled vulnerability-intel data.
    val intelBundleDate: String? = null,
    // Age of the intel bundle in days.
    val intelStalenessDays: Int? = null,

    // OS major version → latest security patch date.
    val referencePatchDates: Map<Int, String>? = null,
    // Package name → known signing-certificate digests.
    val knownSigners: Map<String, Set<String>>? = null,
)
