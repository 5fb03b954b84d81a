package com.seldador.core.intel

import com.seldador.core.model.InstalledApp
import com.seldador.core.model.Severity

/**
 * The starter rule pack.
 */
object ClusterRulePack {

    /**
     * Packages that can legitimately hold the full accessibility + overlay pair.
     *
     * This matches on package name alone.
     */
    private val ACCESSIBILITY_LEGITIMATE = setOf(
        // Accessibility tools.
        "com.google.android.marvin.talkback",
        "com.samsung.accessibility",
        "com.android.talkback",
        "org.nvda.android",
        "com.google.android.apps.accessibility.voiceaccess",
        "com.google.android.apps.accessibility.reveal",
        "net.tatans.tback",

        // Password managers.
        "com.lastpass.lpandroid",
        "com.agilebits.onepassword",
        "com.bitwarden.authenticator",
        "com.x8bit.bitwarden",
        "com.dashlane",
        "com.keepersecurity.parent",
    )

    /**
     * The banking-trojan capability set: SMS receipt plus overlay and
     * accessibility.
     */
    val BANKING_TROJAN = PermissionCluster(
        id = "CLUSTER-BANKER",
        name = "Banking-trojan capability set",
        explanation = "This app can read your text messages, draw on top of other apps, and " +
            "control the screen. Together that is exactly what is needed to show a " +
            "fake login screen over your banking app, record what you type, and " +
            "read the confirmation code out of your SMS.",
        severity = Severity.CRITICAL,
        permissions = setOf(
            "android.permission.RECEIVE_SMS",
        ),
        capabilities = setOf(
            AppCapability.DRAW_OVERLAY,
            AppCapability.ACCESSIBILITY_SERVICE,
        ),
        exemptPackages = ACCESSIBILITY_LEGITIMATE,
    )

    /**
     * Accessibility + overlay, without the SMS half.
     */
    val OVERLAY_PLUS_ACCESSIBILITY = PermissionCluster(
        id = "CLUSTER-OVERLAY-A11Y",
        name = "Screen control and overlay",
        explanation = "This app can both draw over whatever you are looking at and act " +
            "on your behalf through the accessibility system. That combination " +
            "can capture anything you type and tap buttons without you.",
        severity = Severity.HIGH,
        capabilities = setOf(
            AppCapability.DRAW_OVERLAY,
            AppCapability.ACCESSIBILITY_SERVICE,
        ),
        exemptPackages = ACCESSIBILITY_LEGITIMATE,
    )

    /**
     * Full SMS access: read, receive and send.
     */
    val SMS_INTERCEPTOR = PermissionCluster(
        id = "CLUSTER-SMS",
        name = "Full SMS access",
        explanation = "This app can read, receive and send text messages. Anything " +
            "protected by an SMS code — bank transfers, account recovery — is " +
            "reachable by it.",
        severity = Severity.HIGH,
        permissions = setOf(
            "android.permission.READ_SMS",
            "android.permission.RECEIVE_SMS",
            "android.permission.SEND_SMS",
        ),
        exemptPackages = setOf(
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.android.mms",
            "org.thoughtcrime.securesms",
            "com.whatsapp",
            "org.telegram.messenger",
            "com.textra",
        ),
    )

    /**
     * Surveillance set: microphone, camera, contacts and background location.
     */
    val STALKERWARE = PermissionCluster(
        id = "CLUSTER-STALKER",
        name = "Surveillance capability set",
        explanation = "This app can record audio, use the camera, read your contacts " +
            "and track your location in the background. That is the full " +
            "toolkit used by stalkerware.",
        severity = Severity.CRITICAL,
        permissions = setOf(
            "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA",
            "android.permission.READ_CONTACTS",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
        ),
    )

    /**
     * Contacts plus call log together.
     */
    val CALL_AND_CONTACTS_HARVEST = PermissionCluster(
        id = "CLUSTER-HARVEST",
        name = "Contact and call-history harvesting",
        explanation = "This app can read your contacts and your full call history. Both " +
            "are commonly sold on, and are used to make scam calls look " +
            "convincing to the people you know.",
        severity = Severity.MEDIUM,
        permissions = setOf(
            "android.permission.READ_CONTACTS",
            "android.permission.READ_CALL_LOG",
        ),
        exemptPackages = setOf(
            "com.google.android.dialer",
            "com.samsung.android.dialer",
            "com.android.dialer",
            "com.android.contacts",
        ),
    )

    /**
     * Reading every notification.
     */
    val NOTIFICATION_HARVEST = PermissionCluster(
        id = "CLUSTER-NOTIF",
        name = "Reads every notification",
        explanation = "This app receives the content of every notification your device " +
            "shows, including one-time codes, message previews and email subjects.",
        severity = Severity.MEDIUM,
        capabilities = setOf(AppCapability.NOTIFICATION_LISTENER),
        exemptPackages = setOf(
            "com.google.android.wearable.app",
            "com.samsung.android.app.watchmanager",
            "com.google.android.projection.gearhead",
            "com.pushbullet.android",
        ),
    )

    /**
     * Can install packages.
     */
    val SIDELOAD_INSTALLER = PermissionCluster(
        id = "CLUSTER-INSTALLER",
        name = "Can install other apps",
        explanation = "This app is allowed to install further apps onto your device. " +
            "Droppers use this to fetch their real payload after passing a " +
            "store review.",
        severity = Severity.HIGH,
        capabilities = setOf(AppCapability.INSTALL_PACKAGES),
        exemptPackages = setOf(
            "com.android.vending",
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.amazon.venezia",
            "org.fdroid.fdroid",
            "com.aurora.store",
        ),
    )

    /**
     * Device-administrator rights.
     */
    val RANSOMWARE_ADMIN = PermissionCluster(
        id = "CLUSTER-ADMIN",
        name = "Device administrator held by a sideloaded app",
        explanation = "This app can lock the screen, change your PIN and wipe the " +
            "device. Ransomware takes device-administrator rights so it cannot " +
            "easily be removed.",
        severity = Severity.HIGH,
        capabilities = setOf(AppCapability.DEVICE_ADMIN),
    )

    // Ordered most severe first.
    val ALL: List<PermissionCluster> = listOf(
        BANKING_TROJAN,
        STALKERWARE,
        OVERLAY_PLUS_ACCESSIBILITY,
        SMS_INTERCEPTOR,
        SIDELOAD_INSTALLER,
        RANSOMWARE_ADMIN,
        CALL_AND_CONTACTS_HARVEST,
        NOTIFICATION_HARVEST,
    )

    /**
     * The first cluster in [ALL] that matches [app], i.e. the most severe match.
     */
    fun mostSevereMatch(app: InstalledApp): PermissionCluster? =
        ALL.firstOrNull { it.matches(app) }
}
