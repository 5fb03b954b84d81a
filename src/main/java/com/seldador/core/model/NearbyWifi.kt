package com.seldador.core.model

/** A nearby WiFi network with its security mode. */
data class NearbyWifi(val ssid: String?, val security: WifiSecurity)
