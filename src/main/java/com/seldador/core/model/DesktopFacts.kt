package com.seldador.core.model

/** Facts gathered from a desktop machine, as plain values. */
data class DesktopFacts(
    val os: DesktopOs,
    val osBuild: String? = null,
    val onWifi: Boolean? = null,
    val antivirusUnscanned: Int? = null,

    // ARP spoofing
    val networkConnected: Boolean? = null,
    val routerMacSharedWith: List<String>? = null,
    val gatewayFirstSeen: Boolean? = null,

    // DNS poisoning
    val hostsEntries: List<HostsEntry>? = null,

    // Rogue access point
    val nearbyWifi: List<NearbyWifi>? = null,

    // Proxy hijack
    val autoProxyConfigUrl: String? = null,
    val proxySettingsRead: Boolean? = null,

    // Firewall
    val firewallEnabled: Boolean? = null,
    val firewallProfilesOff: List<String>? = null,

    // Antivirus signal
    val antivirusProduct: String? = null,
    val antivirusRealtimeEnabled: Boolean? = null,
    val antivirusSignatureAgeDays: Int? = null,
    val appReputationEnabled: Boolean? = null,

    // Boot integrity
    val secureBootEnabled: Boolean? = null,
    val systemIntegrityProtectionEnabled: Boolean? = null,

    // Updates
    val automaticUpdatesEnabled: Boolean? = null,
    val pendingSecurityUpdates: Int? = null,
    val daysSinceLastUpdate: Int? = null,

    // Admin / exposure
    val sessionIsAdministrator: Boolean? = null,
    val administratorAccounts: List<String>? = null,
    val passwordlessAccounts: List<String>? = null,
    val guestAccountEnabled: Boolean? = null,
    val lockOnWakeEnabled: Boolean? = null,
    val remoteAccessServices: List<RemoteAccessService>? = null,
    val listeningPorts: List<ListeningPort>? = null,

    // LNK / autorun persistence
    val autoRunEntries: List<AutoRunEntry>? = null,
    val autoRunBlockedForRemovable: Boolean? = null,

    // Removable media payloads
    val removableDrives: List<RemovableDrive>? = null,
    val rememberedUsbDevices: List<String>? = null,

    // Probe-health companions
    val autoRunSourcesUnread: List<String>? = null,
    val autoRunKeysUnread: List<String>? = null,

    // Exposure / persistence detail
    val reachableFromNetwork: List<ListeningPort>? = null,
    val listeningPortsUnattributed: Int? = null,
    val machineAddedRootCerts: List<CaCertificate>? = null,

    // Process integrity
    val runningProcesses: List<ProcessImage>? = null,
    /** Number of processes whose image path could not be read. */
    val processesWithUnreadablePath: Int? = null,
    val fileHashingWorks: Boolean? = null,

    // On-device AI
    val ai: AiFacts? = null,

    // Device hardening
    val hardening: HardeningFacts? = null,

    // AV capability
    val antivirusPosture: AntivirusPosture? = null,

    // Browser extensions
    val browserExtensions: List<BrowserExtension>? = null,
    val browserExtensionsUnread: List<String>? = null,

    // ── Collection integrity ────────────────────────────────────────────
    val collectionCompleted: Boolean? = null,
    val collectionTruncated: Boolean? = null,
    val probeLanguageMode: String? = null,

    // ── Installed software ──────────────────────────────────────────────
    val installedPrograms: List<InstalledProgram>? = null,

    // ── Loaded drivers ──────────────────────────────────────────────────
    val vulnerableDriversLoaded: List<String>? = null,
)
