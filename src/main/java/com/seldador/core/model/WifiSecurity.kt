/*
 * Lists Wi-Fi security modes, from OPEN through WPA3 and OWE, plus UNKNOWN.
 */
package com.seldador.core.model

enum class WifiSecurity { OPEN, WEP, WPA, WPA2, WPA3, OWE, UNKNOWN }
