/*
 * Describes one auto-run entry with what is known about its command, signing, origin and scan
 * results.
 */
package com.seldador.core.model

/**
 * Only name and location are required; every other field is nullable and defaults to null.
 */
data class AutoRunEntry(
    val name: String,
    val location: String,
    val command: String? = null,
    val signedByKnownVendor: Boolean? = null,
    val kind: String? = null,
    val usesSystemBinary: Boolean? = null,
    val downloadedFromInternet: Boolean? = null,
    val sha256: String? = null,
    val hasProgramFile: Boolean? = null,
    val matchesKnownMalware: Boolean? = null,
    val antivirusVerdict: String? = null
)
