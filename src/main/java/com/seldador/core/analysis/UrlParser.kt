package com.seldador.core.analysis

import java.net.IDN

/**
 * Reads a link as it arrives in a message: with or without a scheme, and with whatever a
 * browser would take as user info, host and port. Nothing is fetched or resolved.
 */
object UrlParser {

    /** Schemes that run or open something rather than fetch a page. */
    val EXECUTABLE_SCHEMES = setOf("javascript", "vbscript", "data", "file", "ms-msdt", "search-ms")

    data class ParsedUrl(
        /** Lower case; null when the text has no scheme. */
        val scheme: String?,
        /** Lower case ASCII (ACE) form without a trailing dot; empty for an executable scheme. */
        val host: String,
        /** A user-info part before `@` in the authority. */
        val hasCredentials: Boolean,
        /** A dotted IPv4 address or a bracketed IPv6 one. */
        val isIpLiteral: Boolean,
        /** Null when none is written. */
        val port: Int?,
    )

    private val SCHEME = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*):")
    private val IPV4 = Regex("""^(25[0-5]|2[0-4]\d|1?\d?\d)(\.(25[0-5]|2[0-4]\d|1?\d?\d)){3}$""")
    private val IPV6 = Regex("""^\[[0-9a-f:.]+]$""")

    /** True for a host that [ParsedUrl.isIpLiteral] counts as an address. */
    fun isIpLiteral(host: String): Boolean = IPV4.matches(host) || IPV6.matches(host)

    /** The parts of [input], or null when it is not a web address. */
    fun parse(input: String): ParsedUrl? {
        val text = input.trim()
        if (text.isEmpty()) return null

        var scheme: String? = null
        var rest = text
        val m = SCHEME.find(text)
        if (m != null) {
            val candidate = m.groupValues[1].lowercase()
            val after = text.substring(m.range.last + 1)
            when {
                // Answered by the analyzer before it looks at any host.
                candidate in EXECUTABLE_SCHEMES -> return ParsedUrl(candidate, "", false, false, null)
                after.startsWith("//") -> { scheme = candidate; rest = after.substring(2) }
                // "example.com:8080/x" is a host and port, not a scheme.
                after.firstOrNull()?.isDigit() == true -> Unit
                else -> return null
            }
        }

        val authority = rest.takeWhile { it !in "/?#\\" }
        // The browser takes everything up to the last "@" as user info.
        val at = authority.lastIndexOf('@')
        val hostPort = authority.substring(at + 1)

        val hostText: String
        val portText: String?
        if (hostPort.startsWith("[")) {
            val close = hostPort.indexOf(']')
            if (close < 0) return null
            hostText = hostPort.substring(0, close + 1)
            val tail = hostPort.substring(close + 1)
            if (tail.isNotEmpty() && !tail.startsWith(":")) return null
            portText = tail.removePrefix(":").takeIf { tail.isNotEmpty() }
        } else {
            val colon = hostPort.lastIndexOf(':')
            hostText = if (colon < 0) hostPort else hostPort.substring(0, colon)
            portText = if (colon < 0) null else hostPort.substring(colon + 1)
        }

        val port = when {
            portText.isNullOrEmpty() -> null
            portText.all { it.isDigit() } && portText.length <= 5 -> portText.toInt().takeIf { it <= 65535 } ?: return null
            else -> return null
        }

        val lower = hostText.lowercase().removeSuffix(".")
        if (lower.isEmpty()) return null
        if (IPV6.matches(lower)) return ParsedUrl(scheme, lower, at >= 0, true, port)
        if (lower.any { it.code < 0x80 && !(it.isLetterOrDigit() || it == '-' || it == '.' || it == '_') }) return null
        if (lower.any { it.code >= 0x80 && (it.isWhitespace() || it.isISOControl()) }) return null
        // IDN turns letters of other scripts into their xn-- form, and refuses empty or
        // over-long labels and characters no host may hold.
        val host = try {
            IDN.toASCII(lower, IDN.ALLOW_UNASSIGNED).lowercase()
        } catch (e: IllegalArgumentException) {
            return null
        }
        return ParsedUrl(scheme, host, at >= 0, IPV4.matches(host), port)
    }
}
