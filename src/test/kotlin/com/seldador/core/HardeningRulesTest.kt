/*
 * Feeds HardeningFacts into the Windows desktop snapshot and checks the findings each
 * HardeningRules entry raises. The hardening helper copies the windows() snapshot with the given
 * facts and scans it; got, findings and outcome then read the report by rule id. ids lists every
 * rule in HardeningRules.ALL, so the all-pass and all-not-applicable loops cover any rule added to
 * that list.
 */
package com.seldador.core

import com.seldador.core.RuleReport.Outcome.NOT_APPLICABLE
import com.seldador.core.RuleReport.Outcome.PASSED
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.Severity.HIGH
import com.seldador.core.model.Severity.LOW
import com.seldador.core.model.Severity.MEDIUM
import com.seldador.core.rules.HardeningRules
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HardeningRulesTest {

    private fun hardening(h: HardeningFacts) = scanDesktop(windows().copy(hardening = h))

    private val ids = HardeningRules.ALL.map { it.id }

    @Test
    fun `bad hardening facts scan into findings, good ones pass`() {
        // Every fact here is set to its risky value, so every rule is expected to fail.
        val bad = hardening(
            HardeningFacts(
                uacEnabled = true, uacPromptsForElevation = false, uacSecureDesktop = false,
                lsaProtected = false, plaintextCredentialsInMemory = true,
                smb1Enabled = true, llmnrEnabled = true, netbiosEnabled = true,
                powerShellV2Available = true, autoLogonEnabled = true, autoLogonPasswordStored = true,
                remoteManagementRunning = true, remoteRegistryRunning = true,
                savedRemoteDesktopCredentials = 2, officeMacroSecurityWeak = listOf("Word", "Excel"),
            ),
        )
        // One rule can raise several keyed findings: UAC that is on but neither prompts nor uses
        // the secure desktop gives a medium and a low finding.
        assertEquals(listOf("prompt" to MEDIUM, "secureDesktop" to LOW), bad.got("DSK-UAC-001"))
        // Plaintext credentials in memory and missing LSA protection are two findings of one rule,
        // rated high and medium.
        assertEquals(listOf("wdigest" to HIGH, "lsaProtection" to MEDIUM), bad.got("DSK-LSA-001"))
        assertEquals(listOf("" to HIGH), bad.got("DSK-SMB-002"))
        // LLMNR and NetBIOS share a single finding, and the evidence names both in that order.
        assertEquals("LLMNR,NetBIOS", bad.findings("DSK-LLMNR-001").single().evidence["enabled"])
        assertEquals(listOf("" to LOW), bad.got("DSK-PS-001"))
        assertEquals(listOf("" to HIGH), bad.got("DSK-PWD-001"))
        // Remote Registry is expected first although the facts name remote management first, so
        // the rule fixes the order.
        assertEquals(
            listOf("Remote Registry" to MEDIUM, "Windows Remote Management" to MEDIUM),
            bad.got("DSK-RMT-002"),
        )
        // Two saved remote-desktop credentials give one low finding, not one per credential.
        assertEquals(listOf("" to LOW), bad.got("DSK-PWD-002"))
        // The evidence joins the weak apps with commas in their input order.
        assertEquals("Word,Excel", bad.findings("DSK-MACRO-001").single().evidence["apps"])
        assertEquals(listOf("" to HIGH), bad.got("DSK-MACRO-001"))

        val good = hardening(
            HardeningFacts(
                uacEnabled = true, uacPromptsForElevation = true, uacSecureDesktop = true,
                lsaProtected = true, plaintextCredentialsInMemory = false,
                smb1Enabled = false, llmnrEnabled = false, netbiosEnabled = false,
                powerShellV2Available = false, autoLogonEnabled = false, autoLogonPasswordStored = false,
                remoteManagementRunning = false, remoteRegistryRunning = false,
                savedRemoteDesktopCredentials = 0, officeMacroSecurityWeak = emptyList(),
            ),
        )
        // Passing the id as the message makes a failure name the rule.
        for (id in ids) assertEquals(PASSED, good.outcome(id), id)
    }

    @Test
    fun `missing and partial facts`() {
        // No hardening block, or a block with nothing in it: not applicable, never passed.
        for (report in listOf(scanDesktop(windows()), hardening(HardeningFacts()))) {
            for (id in ids) assertEquals(NOT_APPLICABLE, report.outcome(id), id)
        }
        // UAC switched off is one finding, whatever the prompt settings say.
        val off = hardening(HardeningFacts(uacEnabled = false, uacPromptsForElevation = false))
        // Only the "uac" finding appears, even though the prompt setting is also false.
        assertEquals(listOf("uac" to HIGH), off.got("DSK-UAC-001"))
        // One known fact is enough to judge; the unknown ones do not fail.
        val partial = hardening(HardeningFacts(uacSecureDesktop = true, netbiosEnabled = true, remoteRegistryRunning = false))
        // A secure desktop known to be on passes even though the prompt setting is unknown.
        assertEquals(PASSED, partial.outcome("DSK-UAC-001"))
        assertEquals("NetBIOS", partial.findings("DSK-LLMNR-001").single().evidence["enabled"])
        // Remote Registry known to be stopped passes with remote management unknown.
        assertEquals(PASSED, partial.outcome("DSK-RMT-002"))
        // Automatic sign-in without a stored password is the milder case; a stored password alone still fails.
        assertEquals(listOf("" to MEDIUM), hardening(HardeningFacts(autoLogonEnabled = true)).got("DSK-PWD-001"))
        assertEquals(listOf("" to HIGH), hardening(HardeningFacts(autoLogonEnabled = false, autoLogonPasswordStored = true)).got("DSK-PWD-001"))
    }
}
