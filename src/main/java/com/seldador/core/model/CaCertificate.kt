package com.seldador.core.model

/**
 * A user-installed CA certificate, with a flag for one that was installed by
 * device management ([mdmInstalled]).
 */
data class CaCertificate(
    val subject: String,
    val issuer: String,
    /** SHA-256 fingerprint, so the user can cross-check. */
    val sha256: String,
    /** Certificate expiry (epoch millis); null if it could not be read. */
    val notAfterEpochMillis: Long? = null,
    /** True when an MDM/profile owner installed this CA. */
    val mdmInstalled: Boolean = false,
)
