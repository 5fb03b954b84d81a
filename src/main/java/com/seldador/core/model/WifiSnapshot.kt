package com.seldador.core.model

/**
 * Wi-Fi connection posture.
 *
 * [captivePortal], [gatewayMacChanged] and [isMetered] are nullable: null means the value was not
 * observed.
 */
data class WifiSnapshot(
    val ssid: String?,
    val security: WifiSecurity,
    val captivePortal: Boolean? = null,
    val gatewayMacChanged: Boolean? = null,
    val isMetered: Boolean? = null,
)
