/*
 * Checks SeldadorScanner end to end: a device snapshot goes through every default rule, and the
 * ScanReport carries a scored result plus one RuleReport per rule saying whether the rule passed,
 * failed or was skipped, and why. Snapshots come from the shared fixtures in TestSupport, and
 * lookups by rule id use its report, outcome, findings and got extensions. The desktop fixture
 * badDesktop is shared by the scoring test and the threat-summary test. Other cases cover
 * per-platform checklists, repeated rule ids, patch-lag bands, stale threat data and the AI
 * tooling rules.
 */
package com.seldador.core

import com.seldador.core.RuleReport.Outcome.FAILED
import com.seldador.core.RuleReport.Outcome.NOT_APPLICABLE
import com.seldador.core.RuleReport.Outcome.PASSED
import com.seldador.core.model.AiFacts
import com.seldador.core.model.Category
import com.seldador.core.model.CredentialBearingFile
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Grade
import com.seldador.core.model.ListeningPort
import com.seldador.core.model.McpServer
import com.seldador.core.model.Platform
import com.seldador.core.model.ScreenLock
import com.seldador.core.model.Severity
import com.seldador.core.model.WifiSecurity
import com.seldador.core.model.WifiSnapshot
import com.seldador.core.rules.DesktopRules
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.LocalDate

class ScannerTest {

    /**
     * Windows facts with the firewall and real-time antivirus off but Secure Boot on, over a
     * desktop snapshot with an unencrypted disk; scanDesktop keeps that base snapshot and swaps in
     * the facts. Under JUnit's default per-method lifecycle this fixture is built again for each
     * test.
     */
    private val badDesktop = scanDesktop(
        windows().copy(firewallEnabled = false, antivirusRealtimeEnabled = false, secureBootEnabled = true),
        DeviceSnapshot(Platform.DESKTOP, NOW, diskEncrypted = false),
    )

    @Test
    fun `desktop scan scores every rule group and reports each rule`() {
        val r = badDesktop.result
        // One HIGH in each of three categories: 3 x 15 points.
        assertEquals(55, r.score)
        // 55 lies in the WEAK band, 40 to 59, that ScoringTest checks.
        assertEquals(Grade.WEAK, r.grade)
        assertEquals(listOf("DSK-AV-001", "DSK-FW-001", "ACC-CRYPT-001"), r.findings.map { it.finding.ruleId })
        // The three findings sit in different categories, so none is decayed and each keeps its
        // full 15.
        assertEquals(listOf(15, 15, 15), r.findings.map { it.deduction })
        assertTrue(r.deductionsReconcile)
        // Every rule gets exactly one report whether it ran or was skipped, so run plus skipped
        // also equals the rule count.
        assertEquals(DefaultRules.COUNT, badDesktop.rules.size)
        assertEquals(DefaultRules.COUNT, r.checksRun + r.checksSkipped)
        // Three failures plus Secure Boot and the (absent) proxy pass.
        assertEquals(5, r.checksRun)
        assertEquals(PASSED, badDesktop.outcome("DSK-BOOT-001"))
        // A mobile rule on a desktop is a wrong-platform skip, while DSK-TPM-001 is skipped as
        // unobservable, a separate skip kind.
        assertTrue(badDesktop.report("DEV-BOOT-001").skippedAsWrongPlatform)
        assertTrue(badDesktop.report("DSK-TPM-001").skippedAsUnobservable)
        // DoesNotApply is a wrong-platform skip that keeps its reason.
        val sip = badDesktop.report("DSK-SIP-001")
        assertTrue(sip.skippedAsWrongPlatform)
        // The !! makes a missing reason fail the test with a NullPointerException instead of a
        // false assertion.
        assertTrue(sip.notApplicableReason!!.contains("macOS"))
    }

    @Test
    fun `android scan decays findings within a category and apportions the rounded total`() {
        // Rooted, developer options on, a long PIN and an open Wi-Fi network, with every other
        // Android field at its default.
        val report = scan(
            android().copy(
                rootedOrJailbroken = true,
                developerOptionsEnabled = true,
                screenLock = ScreenLock.PIN_LONG,
                wifi = WifiSnapshot("Cafe", WifiSecurity.OPEN),
            ),
        )
        // 25 + 3 x 0.5 (second in its category) + 8 = 34.5, rounded to 35 and shared 25 / 8 / 2.
        assertEquals(65, report.result.score)
        // 65 lies in the FAIR band, 60 to 74.
        assertEquals(Grade.FAIR, report.result.grade)
        // Largest-remainder shares of 35 over the raw 25, 8 and 1.5 are 25.36, 8.12 and 1.52; the
        // floors 25, 8 and 1 sum to 34, and the one point left goes to the biggest remainder,
        // 0.52, which lifts the developer-options finding to 2.
        assertEquals(
            listOf("DEV-ROOT-001" to 25, "NET-WIFI-001" to 8, "DEV-DEVOPT-001" to 2),
            report.result.findings.map { it.finding.ruleId to it.deduction },
        )
        // rawDeduction keeps the unrounded decayed value, while deduction holds the apportioned
        // whole number.
        assertEquals(1.5, report.result.findings.last().rawDeduction)
        assertEquals(FAILED, report.outcome("DEV-ROOT-001"))
        // A long PIN satisfies the lock rule, and a desktop rule on Android is a wrong-platform
        // skip.
        assertEquals(PASSED, report.outcome("ACC-LOCK-001"))
        assertTrue(report.report("DSK-FW-001").skippedAsWrongPlatform)
    }

    @Test
    fun `checklist per platform and refusal of repeated rule ids`() {
        val scanner = SeldadorScanner()
        // For each platform the checklist must match DefaultRules' own count and hold only rules
        // that list that platform.
        for (platform in Platform.entries) {
            val rules = scanner.applicableRules(platform)
            assertEquals(DefaultRules.countFor(platform), rules.size)
            assertTrue(rules.all { platform in it.platforms })
        }
        val desktopIds = scanner.applicableRules(Platform.DESKTOP).map { it.id }
        // The desktop checklist spans several rule groups and includes the network proxy rule,
        // while the boot rule skipped on desktop above is absent.
        assertTrue(desktopIds.containsAll(listOf("DSK-UAC-001", "DSK-MAL-001", "DSK-AI-001", "NET-PROXY-001")))
        assertFalse("DEV-BOOT-001" in desktopIds)
        // DefaultRules.ALL already holds the firewall rule, so adding it again repeats DSK-FW-001,
        // and the constructor must reject the list with an IllegalArgumentException naming that
        // id.
        val e = assertThrows<IllegalArgumentException> { SeldadorScanner(DefaultRules.ALL + DesktopRules.FirewallOff) }
        assertTrue(e.message!!.contains("DSK-FW-001"))
    }

    @Test
    fun `threat summary counts each category's rules and findings`() {
        val summary = ThreatSummary.from(badDesktop)
        // One level per category, in the enum's declaration order.
        assertEquals(Category.entries, summary.levels.map { it.category })
        assertEquals(DefaultRules.COUNT, summary.totalRules)
        // The three HIGH findings of badDesktop cost 45 points, the same as 100 minus its score of
        // 55.
        assertEquals(3, summary.totalFound)
        assertEquals(3, summary.countOf(Severity.HIGH))
        assertEquals(45, summary.totalDeduction)
        assertFalse(summary.incomplete)
        // This category holds only the antivirus finding; the firewall and encryption findings
        // belong to other categories.
        val integrity = summary.levels.first { it.category == Category.DEVICE_INTEGRITY }
        assertEquals(1, integrity.found)
        assertEquals(1, integrity.clear)
        assertEquals(listOf("DSK-AV-001"), integrity.findings.map { it.finding.ruleId })
        // Mobile-only rules and the macOS-only SIP rule are wrong-platform skips.
        val wrong = DefaultRules.ALL.count { it.category == Category.DEVICE_INTEGRITY && Platform.DESKTOP !in it.platforms } + 1
        assertEquals(wrong, integrity.wrongPlatform)
        // total counts every rule of the category, whatever platforms it lists.
        assertEquals(integrity.total, DefaultRules.ALL.count { it.category == Category.DEVICE_INTEGRITY })
        assertEquals(Severity.HIGH, integrity.worst)
    }

    @Test
    fun `system update rules - patch lag bands, unsupported OS and stale threat data`() {
        // Every patch date below is written relative to this reference, so the lag in days is what
        // picks the band.
        val reference = LocalDate.of(2025, 12, 1)
        // Builds an Android 14 scan whose reference patch for major 14 is the reference date; the
        // patch date defaults to lagDays before it and can be replaced by any raw string.
        fun patch(lagDays: Long, date: String = reference.minusDays(lagDays).toString()) = scan(
            android().copy(osMajor = 14, securityPatchDate = date, referencePatchDates = mapOf(14 to reference.toString())),
        )
        // A patch newer than the reference, a negative lag, passes, as does a lag of 60 days.
        assertEquals(PASSED, patch(-10).outcome("OS-PATCH-001"))
        assertEquals(PASSED, patch(60).outcome("OS-PATCH-001"))
        // Each lag must give one finding with an empty subject and the listed severity; 60 passes
        // and 61 is LOW, so the LOW band begins just above 60 days.
        val bands = mapOf(61L to Severity.LOW, 121L to Severity.MEDIUM, 241L to Severity.HIGH, 366L to Severity.CRITICAL)
        for ((lag, severity) in bands) {
            assertEquals(listOf("" to severity), patch(lag).got("OS-PATCH-001"), "lag $lag")
        }
        // The title words the lag in months; 200 days lies between the MEDIUM and HIGH lags tested
        // above.
        assertEquals("Security updates are about 6 months behind", patch(200).findings("OS-PATCH-001").single().title)
        // A month of 13 cannot parse, and the rule reports not applicable instead of a pass or a
        // finding.
        assertEquals(NOT_APPLICABLE, patch(0, "2025-13-40").outcome("OS-PATCH-001"))

        // Major 11 is below both majors that have reference dates, and the end-of-life rule flags
        // it HIGH.
        val old = scan(android().copy(osMajor = 11, referencePatchDates = mapOf(13 to "2025-01-01", 14 to "2025-12-01")))
        assertEquals(listOf("" to Severity.HIGH), old.got("OS-EOL-001"))
        // Major 15 is above the only referenced major, and the rule passes even though that
        // reference date is not a date.
        assertEquals(PASSED, scan(android().copy(osMajor = 15, referencePatchDates = mapOf(14 to "x"))).outcome("OS-EOL-001"))

        // Stale threat data is an INFO finding: it costs nothing and the rule reads as passed.
        val stale = scan(android().copy(intelStalenessDays = 91))
        assertEquals(PASSED, stale.outcome("OS-INTEL-001"))
        assertEquals(listOf("" to Severity.INFO), stale.got("OS-INTEL-001"))
        assertEquals(100, stale.result.score)
        // 90 days still passes, so staleness is flagged only above 90.
        assertEquals(PASSED, scan(android().copy(intelStalenessDays = 90)).outcome("OS-INTEL-001"))
    }

    @Test
    fun `AI tooling rules on a desktop with AI facts`() {
        // The first two servers share one config file, one running a command interpreter and one
        // launched through npx; the third sits in a file of its own.
        val servers = listOf(
            McpServer("shell-runner", "C:\\Windows\\System32\\cmd.exe", "C:\\cfg\\claude.json"),
            McpServer("web-fetch", "npx", "C:\\cfg\\claude.json"),
            McpServer("notes", "C:\\tools\\notes.exe", "C:\\cfg\\other.json"),
        )
        // One port bound on all interfaces and one bound on loopback only.
        val report = scanDesktop(
            windows().copy(
                listeningPorts = listOf(ListeningPort("0.0.0.0", 11434, "ollama.exe"), ListeningPort("127.0.0.1", 1234, "lm studio")),
                ai = AiFacts(
                    mcpServers = servers,
                    configsWithCredentials = listOf(CredentialBearingFile("C:\\cfg\\keys.json", 2)),
                    recallStorePresent = true,
                    recallDisabled = false,
                    recallArtifactCount = 120,
                ),
            ),
        )
        // Only the all-interfaces port is flagged, with the port number as the subject.
        assertEquals(listOf("11434" to Severity.HIGH), report.got("DSK-AI-001"))
        // The shell rule reports a fixed subject, not the server's name.
        assertEquals(listOf("mcp-shell" to Severity.LOW), report.got("DSK-AI-002"))
        assertEquals(listOf("C:\\cfg\\keys.json" to Severity.MEDIUM), report.got("DSK-AI-003"))
        // Evidence values are strings, so the artifact count is compared as "120".
        assertEquals("120", report.findings("DSK-AI-004").single().evidence["artifacts"])
        assertEquals(listOf("mcp-remote-fetch" to Severity.MEDIUM), report.got("DSK-AI-005"))
        // The pairing names the fetch tool as intake, the shell tool as action, and the config
        // file both come from.
        val reach = report.findings("DSK-AI-006").single()
        assertEquals("web-fetch", reach.evidence["intake"])
        assertEquals("shell-runner", reach.evidence["action"])
        assertEquals("C:\\cfg\\claude.json", reach.evidence["configuredIn"])

        // No AI facts: not applicable, never passed. Empty lists and an absent store: passed.
        val none = scanDesktop(windows().copy(ai = AiFacts()))
        // One harmless server, no credential files and a recall store that exists but is disabled.
        val clean = scanDesktop(
            windows().copy(
                ai = AiFacts(
                    mcpServers = listOf(McpServer("notes", "/usr/bin/notes", "cfg")),
                    configsWithCredentials = emptyList(),
                    recallStorePresent = true,
                    recallDisabled = true,
                ),
            ),
        )
        // DSK-AI-001 is left out of the loop; it is the port rule checked above.
        for (id in listOf("DSK-AI-002", "DSK-AI-003", "DSK-AI-004", "DSK-AI-005", "DSK-AI-006")) {
            assertEquals(NOT_APPLICABLE, none.outcome(id), id)
            assertEquals(PASSED, clean.outcome(id), id)
        }
        // One tool whose name is both an intake and an action is enough for the pairing.
        val single = scanDesktop(windows().copy(ai = AiFacts(mcpServers = listOf(McpServer("web-shell", null, "cfg")))))
        assertEquals(FAILED, single.outcome("DSK-AI-006"))
        // The name holds shell but the command is null, and no shell finding results, so
        // DSK-AI-002 does not fire on the name alone.
        assertNull(single.findings("DSK-AI-002").firstOrNull())
    }
}
