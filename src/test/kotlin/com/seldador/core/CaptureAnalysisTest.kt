/*
 * Tests CaptureAnalysis end to end: a quoted CSV packet export is parsed, analysed against a
 * SortedHashSet64 blocklist, and rendered as text. Further checks cover a CSV without the needed
 * columns, a clean capture, and which addresses count as external.
 */
package com.seldador.core

import com.seldador.core.analysis.CaptureAnalysis
import com.seldador.core.filters.SortedHashSet64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CaptureAnalysisTest {

    /**
     * There are seven data rows under the header. The two-field row is the one dropped, which
     * leaves six packets, and doubled quotes inside a quoted field read back as single quotes.
     */
    private val csv = listOf(
        "\"No.\",\"Time\",\"Source\",\"Destination\",\"Protocol\",\"Length\",\"Info\"",
        "\"1\",\"0.0\",\"192.168.1.10\",\"192.168.1.1\",\"DNS\",\"80\",\"Standard query 0x1a2b A evil.Tracker.net\"",
        "\"2\",\"0.1\",\"192.168.1.1\",\"192.168.1.10\",\"DNS\",\"96\",\"Standard query response 0x1a2b A evil.tracker.net A 6.6.6.6\"",
        "\"3\",\"0.2\",\"192.168.1.10\",\"93.184.216.34\",\"HTTP\",\"300\",\"GET /login, \"\"quoted\"\"\"",
        "\"4\",\"0.3\",\"192.168.1.10\",\"2606:4700::1111\",\"TLSv1.3\",\"200\",\"Client Hello\"",
        "\"5\",\"0.4\",\"192.168.1.10\",\"fe80::1\",\"MDNS\",\"90\",\"Standard query 0x0000 A printer.local\"",
        "\"6\",\"0.5\",\"10.0.0.2\",\"172.16.0.3\",\"ftp\",\"70\",\"Request: USER bob\"",
        "\"short\",\"row\"",
    ).joinToString("\n")

    @Test
    fun `parse, analyze and render a capture`() {
        val packets = CaptureAnalysis.parse(csv)
        assertEquals(6, packets.size)
        assertEquals("GET /login, \"quoted\"", packets[2].info)
        val report = CaptureAnalysis.analyze(packets, SortedHashSet64.build(listOf("tracker.net")))
        // Domains come out lower-cased and deduplicated: the query for evil.Tracker.net and its
        // response count once, and printer.local is kept.
        assertEquals(listOf("evil.tracker.net", "printer.local"), report.domains)
        assertEquals(listOf("2606:4700::1111", "93.184.216.34"), report.externalDestinations)
        assertEquals(2, report.protocolCounts["DNS"])
        assertEquals(listOf("CAP-DNS-BLOCK", "CAP-PLAINTEXT"), report.findings.map { it.id })
        assertTrue(report.findings[0].detail.startsWith("evil.tracker.net (listed as tracker.net)."))
        assertTrue(report.findings[1].detail.startsWith("HTTP (1 packet(s)), FTP (1 packet(s))."))
        val text = CaptureAnalysis.render(report)
        assertTrue(text.contains("packets read:          6"))
        assertTrue(text.contains("[HIGH] CAP-DNS-BLOCK"))
        assertTrue(text.contains("protocols:             DNS:2,"))
    }

    @Test
    fun `no needed columns, a clean capture, and which addresses are outside`() {
        assertTrue(CaptureAnalysis.render(CaptureAnalysis.analyze(CaptureAnalysis.parse("a,b,c\n1,2,3"))).contains("No rows understood"))
        val clean = CaptureAnalysis.analyze(CaptureAnalysis.parse("Source,Destination,Protocol\n10.0.0.2,1.1.1.1,TLSv1.2"))
        assertTrue(CaptureAnalysis.render(clean).contains("No findings in what was captured"))
        assertTrue(CaptureAnalysis.isExternal("172.32.0.1"))
        for (a in listOf("172.31.0.1", "169.254.1.1", "224.0.0.251", "240.0.0.1", "::1", "ff02::fb", "::ffff:1.2.3.4", "host", "1.2.3", "00:1a:2b:3c:4d:5e", "Dell_aa:bb:cc")) {
            assertFalse(CaptureAnalysis.isExternal(a), a)
        }
    }
}
