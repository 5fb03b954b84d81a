package com.seldador.core.model

/** An open socket listening on a port. [isPubliclyBound] is true when the bind
 *  address is a wildcard (0.0.0.0, ::, * or [::]), making the service reachable
 *  beyond loopback. */
data class ListeningPort(val address: String, val port: Int, val process: String? = null) {
    val isPubliclyBound: Boolean
        get() = address == "0.0.0.0" || address == "::" || address == "*" || address == "[::]"
}
