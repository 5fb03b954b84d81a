/*
 * Holds a snapshot of antivirus protection settings and threat findings as an immutable value.
 */
package com.seldador.core.model

/**
 * Every field defaults to null, so an unset value stays distinct from false, zero or an empty
 * list.
 */
data class AntivirusPosture(
    val tamperProtectionEnabled: Boolean? = null,

    val behaviourMonitoringEnabled: Boolean? = null,

    val downloadScanningEnabled: Boolean? = null,

    val networkInspectionEnabled: Boolean? = null,

    val antiSpywareEnabled: Boolean? = null,

    val knownThreatCount: Int? = null,

    val activeThreatNames: List<String>? = null,

    val exclusionPaths: List<String>? = null,

    val unwantedAppBlocking: Boolean? = null,

    val controlledFolderAccess: Boolean? = null
)
