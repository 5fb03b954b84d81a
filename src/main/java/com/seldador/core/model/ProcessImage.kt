package com.seldador.core.model

/** Image-level details about a single running process's executable file.
 *  All fields except name/path are optional and may be null. */
data class ProcessImage(
    val name: String,
    val path: String,
    val signatureStatus: String? = null,
    val masqueradingAs: String? = null,
    val downloadedFromInternet: Boolean? = null,
    val sha256: String? = null,
    val matchesKnownMalware: Boolean? = null,
    val antivirusVerdict: String? = null,
)
