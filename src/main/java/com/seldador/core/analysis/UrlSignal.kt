package com.seldador.core.analysis

/** One named observation about a link: its [weight] in the risk score and a [reason] a user can read. */
data class UrlSignal(
    val id: String,
    val weight: Int,
    val reason: String,
)
