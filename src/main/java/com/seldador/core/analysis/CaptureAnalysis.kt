/*
 * Turns a Wireshark "Export Packet Dissections -> As CSV" file into a text review. The data flows
 * parse, then analyze, then render. parse finds the columns by header name and builds Packet rows.
 * analyze derives protocol counts, queried DNS names, outside destinations and findings from those
 * rows. render prints the Report with a fixed caveat and stops early when nothing was read. The
 * object holds no mutable state, so the calls can run in any order.
 */
package com.seldador.core.analysis

import com.seldador.core.filters.DomainNormalizer
import com.seldador.core.filters.SortedHashSet64

/**
 * Understands a capture that someone else took for us.
 *
 * What we read is Wireshark's "Export Packet Dissections -> As CSV" output,
 * which is a CSV we can parse with a text split and nothing more. A CSV of
 * dissections contains headers and endpoints, not payloads.
 *
 * The caveat that goes on the output is not a formality. A capture is a slice
 * of time. A run of clean packets is not evidence of safety, and the report
 * has to say so.
 */
object CaptureAnalysis {

    data class Packet(
        val source: String,
        val destination: String,
        val protocol: String,
        val info: String,
    )

    data class Report(
        val packets: Int,
        val externalDestinations: List<String>,
        val domains: List<String>,
        val protocolCounts: Map<String, Int>,
        val findings: List<Finding>,
    )

    data class Finding(
        val id: String,
        val severity: String,
        val title: String,
        val detail: String,
    )

    /**
     * Parses the Wireshark CSV export.
     *
     * This is a minimal RFC-4180 reader: fields are separated by commas, and a
     * field may be enclosed in double quotes, which may contain commas, and a
     * `""` inside an enclosed field is a literal quote. That is it. Rows with
     * too few fields are skipped.
     */
    fun parse(csv: String): List<Packet> {
        val lines = csv.lineSequence().filter { it.isNotBlank() }.toList()
        if (lines.isEmpty()) return emptyList()

        /**
         * Header names are trimmed and lowercased, so "Source" or " source " both match. indexOf
         * takes the first column with a given name if names repeat.
         */
        val header = splitCsv(lines.first()).map { it.trim().lowercase() }
        val si = header.indexOf("source")
        val di = header.indexOf("destination")
        val pi = header.indexOf("protocol")
        val ii = header.indexOf("info")

        // If any of the columns we need is missing, this was not an export
        // we understand. Return nothing and let the caller say so.
        if (si < 0 || di < 0 || pi < 0) return emptyList()

        return lines.drop(1).mapNotNull { line ->
            val f = splitCsv(line)
            // ii is -1 when there is no Info column, and maxOf still picks the highest real index.
            // For example, with Source at 2, Destination at 3, Protocol at 4 and Info at 6, need
            // is 6, so a row must split into at least 7 fields.
            val need = maxOf(si, di, pi, ii)
            if (f.size <= need) return@mapNotNull null
            Packet(
                source = f[si].trim(),
                destination = f[di].trim(),
                protocol = f[pi].trim(),
                info = if (ii in f.indices) f[ii] else "",
            )
        }
    }

    fun analyze(packets: List<Packet>, blocklist: SortedHashSet64? = null): Report {
        // Keys are uppercased, so "http" and "HTTP" rows are counted together. PLAINTEXT is later
        // matched against these uppercased keys.
        val protocolCounts = packets.groupingBy { it.protocol.uppercase() }.eachCount()

        // Any protocol whose name contains "DNS" counts, for example "MDNS". Only the first regex
        // match in each Info is taken. A query and its response naming the same host give one
        // entry after distinct.
        val domains = packets
            .filter { it.protocol.uppercase().contains("DNS") }
            .mapNotNull { DNS_NAME.find(it.info)?.groupValues?.get(1)?.lowercase() }
            .distinct()
            .sorted()

        // Only destination addresses are classified; sources are never listed. A resolved host
        // name here is not a dotted quad and has no colon, so isExternal returns false for it.
        val external = packets
            .map { it.destination }
            .filter { isExternal(it) }
            .distinct()
            .sorted()

        val findings = mutableListOf<Finding>()

        if (blocklist != null) {
            // Each name is normalized before lookup, but the report shows the name as it was
            // captured. matchDomain's non-null result is paired with it, and it is printed as
            // "listed as" whenever it differs from the captured name.
            val hits = domains.mapNotNull { d ->
                val norm = DomainNormalizer.normalize(d)
                blocklist.matchDomain(norm)?.let { d to it }
            }
            if (hits.isNotEmpty()) {
                findings += Finding(
                    id = "CAP-DNS-BLOCK",
                    severity = "HIGH",
                    title = "This capture queried ${hits.size} name(s) on the bundled blocklist",
                    detail = hits.joinToString("; ") { (q, m) ->
                        if (q == m) q else "$q (listed as $m)"
                    } + ". A DNS query is an intent to connect; it does not prove the " +
                        "connection succeeded, but nothing on this machine should be " +
                        "resolving these.",
                )
            }
        }

        // Keys must equal a set entry exactly, so a protocol label like "HTTP/JSON" is not
        // counted.
        val plaintext = protocolCounts.filterKeys { it in PLAINTEXT }
        if (plaintext.isNotEmpty()) {
            findings += Finding(
                id = "CAP-PLAINTEXT",
                severity = "MEDIUM",
                title = "Cleartext protocol traffic is present",
                detail = plaintext.entries.joinToString(", ") { (p, n) -> "$p ($n packet(s))" } +
                    ". These carry their contents unencrypted; anyone on the path can read them.",
            )
        }

        return Report(
            packets = packets.size,
            externalDestinations = external,
            domains = domains,
            protocolCounts = protocolCounts,
            findings = findings,
        )
    }

    fun render(report: Report): String = buildString {
        append("SELDADOR CAPTURE REVIEW").append('\n')
        append("=".repeat(60)).append('\n')
        append("This reads a capture you exported from Wireshark. Seldador captured").append('\n')
        append("nothing and opened no socket. A capture is a slice of time: a clean").append('\n')
        append("one means nothing bad was seen while you watched, not that nothing bad").append('\n')
        append("happens.").append('\n')
        append('\n')

        // Zero packets covers both an empty file and a header without the needed columns, because
        // parse returns an empty list in both cases.
        if (report.packets == 0) {
            append("No rows understood. Expected a CSV with Source, Destination, Protocol").append('\n')
            append("and Info columns (Wireshark: File -> Export Packet Dissections -> As CSV).").append('\n')
            return@buildString
        }

        append("packets read:          ${report.packets}").append('\n')
        append("distinct domains seen: ${report.domains.size}").append('\n')
        append("external destinations: ${report.externalDestinations.size}").append('\n')
        // Protocols are printed by packet count, highest first.
        append("protocols:             ${report.protocolCounts.entries.sortedByDescending { it.value }.joinToString(", ") { "${it.key}:${it.value}" }}").append('\n')
        append('\n')

        if (report.findings.isEmpty()) {
            append("No findings in what was captured. See the caveat above about what that means.").append('\n')
            return@buildString
        }

        for (f in report.findings) {
            append("[${f.severity}] ${f.id}  ${f.title}").append('\n')
            append("   ${f.detail}").append('\n')
        }
    }

    // ---- helpers ----------------------------------------------------------

    /** DNS packets carry the queried name in the dissection info column. */
    private val DNS_NAME =
        Regex("""\b(?:A|AAAA|CNAME|PTR|MX|TXT|SRV|NS|HTTPS)\s+([a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?(?:\.[a-zA-Z0-9-]+)+)""")

    private val PLAINTEXT = setOf("HTTP", "FTP", "FTP-DATA", "TELNET", "TFTP", "SMTP", "POP", "IMAP", "LDAP", "SNMP")

    private val HARDWARE_ADDRESS =
        Regex("""(?:[0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}|\w+_(?:[0-9A-Fa-f]{2}:){2}[0-9A-Fa-f]{2}""")

    fun isExternal(address: String): Boolean {
        if (address.isBlank()) return false
        // IPv6 is carried as text here: loopback, link-local, unique-local, multicast and
        // addresses starting with "::" are not the outside world. A hardware address, as in
        // address-resolution rows, has colons too but is no IP address: 00:11:22:33:44:55, or
        // Wireshark's resolved form Dell_aa:bb:cc.
        if (HARDWARE_ADDRESS.matches(address)) return false
        if (":" in address) return isExternalIpv6(address)
        val p = address.split(".").mapNotNull { it.toIntOrNull() }
        if (p.size != 4 || p.any { it !in 0..255 }) return false
        val (a, b) = p[0] to p[1]
        return when {
            a == 0 || a == 127 || a == 255 -> false
            a == 10 -> false
            a == 172 && b in 16..31 -> false
            a == 192 && b == 168 -> false
            a == 169 && b == 254 -> false // link-local
            a in 224..239 -> false        // multicast
            else -> a < 240
        }
    }

    /**
     * These are prefix checks on lowercased text only. Any address that does not match one of them
     * counts as external.
     */
    private fun isExternalIpv6(address: String): Boolean {
        val a = address.lowercase()
        if (a == "::1") return false              // loopback
        if (a.startsWith("fe80")) return false     // link-local
        if (a.startsWith("ff")) return false       // multicast
        if (a.startsWith("fc") || a.startsWith("fd")) return false // unique-local (fc00::/7)
        // This also covers "::ffff:" forms and any other address written with a leading "::".
        if (a.startsWith("::")) return false       // unspecified / v4-mapped
        return true
    }

    /**
     * This is a single-pass state machine. A quote character flips inQuotes and is not copied.
     * Commas split fields only outside quotes. The final field is always appended, so "a," gives
     * ["a", ""].
     */
    private fun splitCsv(line: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val ch = line[i]
            when {
                // A doubled quote inside a quoted field adds one quote. The extra i++ skips the
                // second quote so it does not flip inQuotes back.
                ch == '"' && inQuotes && i + 1 < line.length && line[i + 1] == '"' -> {
                    cur.append('"'); i++
                }
                ch == '"' -> inQuotes = !inQuotes
                ch == ',' && !inQuotes -> { out += cur.toString(); cur.setLength(0) }
                else -> cur.append(ch)
            }
            i++
        }
        out += cur.toString()
        return out
    }
}
