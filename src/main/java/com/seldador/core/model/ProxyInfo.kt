/*
 * Holds a proxy endpoint as host and port, with an optional PAC URL.
 */
package com.seldador.core.model

data class ProxyInfo(
    val host: String,
    val port: Int,
    val pacUrl: String? = null,
)
