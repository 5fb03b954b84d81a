package com.seldador.core.analysis

import java.net.IDN

/** Internationalised host names: the ASCII (`xn--`) form and the Unicode form shown on screen. */
object Punycode {

    /** The Unicode form of [host] for display; a label that cannot be decoded is left as it was. */
    fun decodeHostname(host: String): String = IDN.toUnicode(host, IDN.ALLOW_UNASSIGNED)

    /** True when a label of [host] is in ASCII-compatible encoding. */
    fun hasAceLabel(host: String): Boolean = host.split('.').any { it.startsWith("xn--") }
}
