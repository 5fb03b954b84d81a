/*
 * Builds one Windows desktop snapshot with several failing facts and scans it, then prints the
 * score and grade, each finding with the points it cost, and a found, clear and not-checkable
 * tally for each category. After that it runs the URL analyzer on one link and prints its verdict,
 * risk score and the weighted signals behind it.
 */
package com.seldador.example

import com.seldador.core.SeldadorScanner
import com.seldador.core.ThreatSummary
import com.seldador.core.analysis.UrlAnalyzer
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.Platform

/** Scans a small desktop snapshot with a few bad facts, then analyses a link (the first argument). */
fun main(args: Array<String>) {
    val snapshot = DeviceSnapshot(
        platform = Platform.DESKTOP,
        collectedAt = System.currentTimeMillis(),
        diskEncrypted = false,
        desktop = DesktopFacts(
            os = DesktopOs.WINDOWS,
            firewallEnabled = true,
            firewallProfilesOff = listOf("Public"),
            antivirusRealtimeEnabled = false,
            pendingSecurityUpdates = 6,
            hardening = HardeningFacts(uacEnabled = true, uacPromptsForElevation = false, smb1Enabled = true),
            vulnerableDriversLoaded = listOf("RTCore64.sys"),
        ),
    )
    // The report holds both the scored result and each rule's own outcome, and ThreatSummary is
    // built from the whole report rather than from the result alone.
    val report = SeldadorScanner().scan(snapshot)
    println("Score ${report.result.score}, grade ${report.result.grade.label}")
    for (f in report.result.findings) {
        println("  [${f.finding.severity}] ${f.finding.ruleId} -${f.deduction}  ${f.finding.title}")
    }
    for (level in ThreatSummary.from(report).levels) {
        println("${level.category.displayName}: ${level.found} found, ${level.clear} clear, ${level.notCheckable} not checkable")
    }

    // With no argument the built-in link is used, so the example runs without any input.
    val link = args.firstOrNull() ?: "http://paypal-secure-login.tk:8081/verify"
    val analysis = UrlAnalyzer().analyze(link)
    println("\n$link -> ${analysis.verdict} (${analysis.riskScore})")
    for (signal in analysis.signals) println("  ${signal.id} +${signal.weight}: ${signal.reason}")
}
