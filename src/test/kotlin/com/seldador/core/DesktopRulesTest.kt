/*
 * Runs whole desktop scans built from a base Windows fact set that each test copies with the facts
 * under test. For each rule id it asserts the findings, severities, subjects, evidence, weight
 * multipliers, outcomes and NotApplicable reasons. Each test first builds one bad snapshot that
 * makes many rules fail at once. It then builds snapshots at band edges, or with empty or unknown
 * facts, to check the passes and the NotApplicable results.
 */
package com.seldador.core

import com.seldador.core.RuleReport.Outcome.FAILED
import com.seldador.core.RuleReport.Outcome.NOT_APPLICABLE
import com.seldador.core.RuleReport.Outcome.PASSED
import com.seldador.core.model.AntivirusPosture
import com.seldador.core.model.AutoRunEntry
import com.seldador.core.model.BrowserExtension
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.HostsEntry
import com.seldador.core.model.InstalledProgram
import com.seldador.core.model.ListeningPort
import com.seldador.core.model.NearbyWifi
import com.seldador.core.model.Platform
import com.seldador.core.model.RemoteAccessService
import com.seldador.core.model.RemovableDrive
import com.seldador.core.model.Severity.CRITICAL
import com.seldador.core.model.Severity.HIGH
import com.seldador.core.model.Severity.INFO
import com.seldador.core.model.Severity.LOW
import com.seldador.core.model.Severity.MEDIUM
import com.seldador.core.model.WifiSecurity
import com.seldador.core.model.WifiSnapshot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Rule groups that read desktop facts: local network, posture, baseline and browser extensions. */
class DesktopRulesTest {

    @Test
    fun `local-network anomalies`() {
        // The second snapshot supplies the connected Wi-Fi, Home on WPA2, which the nearby-network
        // lookalike check compares against.
        val bad = scanDesktop(
            windows().copy(
                routerMacSharedWith = listOf("aa", "bb", "cc", "dd"),
                hostsEntries = listOf(
                    HostsEntry("6.6.6.6", "www.mybank.com"), HostsEntry("10.0.0.5", "dev.local"),
                    HostsEntry("0.0.0.0", "ads.example"), HostsEntry("127.0.0.1", "LocalHost"),
                ),
                nearbyWifi = listOf(
                    NearbyWifi("Home", WifiSecurity.OPEN), NearbyWifi("Home", WifiSecurity.WPA2),
                    NearbyWifi("Home", WifiSecurity.WPA3), NearbyWifi("Other", WifiSecurity.WEP),
                ),
                proxySettingsRead = true,
                autoProxyConfigUrl = "http://wpad.local/proxy.pac",
            ),
            DeviceSnapshot(Platform.DESKTOP, NOW, wifi = WifiSnapshot("Home", WifiSecurity.WPA2)),
        )
        // With four sharing devices, three are named and the rest are summed up as a count.
        assertTrue(bad.findings("DSK-NET-010").single().detail.startsWith("The router's hardware address is also being used by aa, bb, cc and 1 more."))
        // The hosts entries split into two findings: a bank name redirected elsewhere at HIGH, and
        // other overrides at LOW.
        assertEquals(listOf("sensitive" to HIGH, "other" to LOW), bad.got("DSK-NET-011"))
        assertEquals("dev.local=10.0.0.5", bad.findings("DSK-NET-011")[1].evidence["entries"])
        // Of the other networks named Home, only the OPEN one is reported; the WPA3 one is not,
        // and Other does not match the connected network's name.
        assertEquals("OPEN", bad.findings("DSK-NET-012").single().evidence["lookalike"])
        // A plain-http auto-proxy URL gives MEDIUM, while the https one below gives LOW.
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-NET-013"))

        val https = scanDesktop(windows().copy(proxySettingsRead = true, autoProxyConfigUrl = "https://corp/p.pac"))
        assertEquals(listOf("" to LOW), https.got("DSK-NET-013"))
        // A blank auto-proxy URL counts as none and passes.
        val clean = scanDesktop(windows().copy(routerMacSharedWith = emptyList(), hostsEntries = emptyList(), proxySettingsRead = true, autoProxyConfigUrl = " "))
        for (id in listOf("DSK-NET-010", "DSK-NET-011", "DSK-NET-013")) assertEquals(PASSED, clean.outcome(id), id)
        // When offline, the router rule is NotApplicable with a reason, even though a shared
        // router MAC is listed.
        val offline = scanDesktop(windows().copy(networkConnected = false, onWifi = false, routerMacSharedWith = listOf("aa")))
        assertTrue(offline.report("DSK-NET-010").notApplicableReason!!.contains("not connected to any network"))
        assertTrue(offline.report("DSK-NET-012").notApplicableReason!!.contains("not connected to Wi-Fi"))
        // Without proxySettingsRead set, the proxy URL is not judged at all.
        assertEquals(NOT_APPLICABLE, scanDesktop(windows().copy(autoProxyConfigUrl = "http://x/p.pac")).outcome("DSK-NET-013"))
        // Our own network's security unknown: nothing to compare against.
        val unknown = scanDesktop(
            windows().copy(nearbyWifi = listOf(NearbyWifi("Home", WifiSecurity.OPEN))),
            DeviceSnapshot(Platform.DESKTOP, NOW, wifi = WifiSnapshot("Home", WifiSecurity.UNKNOWN)),
        )
        assertEquals(NOT_APPLICABLE, unknown.outcome("DSK-NET-012"))
    }

    @Test
    fun `desktop posture`() {
        // A single snapshot that fails most posture rules at once; the VNC service in it gives no
        // finding.
        val bad = scanDesktop(
            windows().copy(
                firewallEnabled = true, firewallProfilesOff = listOf("Public"),
                remoteAccessServices = listOf(
                    RemoteAccessService("Remote Desktop", true, 3389), RemoteAccessService("SSH", true, 22, hardened = true),
                    RemoteAccessService("VNC", false),
                ),
                listeningPorts = listOf(
                    ListeningPort("0.0.0.0", 8080), ListeningPort("0.0.0.0", 22, "sshd"), ListeningPort("::", 22),
                    ListeningPort("0.0.0.0", 445), ListeningPort("127.0.0.1", 5432),
                ),
                antivirusRealtimeEnabled = false, antivirusSignatureAgeDays = 90, appReputationEnabled = false,
                secureBootEnabled = false, automaticUpdatesEnabled = false, pendingSecurityUpdates = 5, daysSinceLastUpdate = 365,
                passwordlessAccounts = listOf("kid"), sessionIsAdministrator = true, guestAccountEnabled = true, lockOnWakeEnabled = false,
                autoRunEntries = (1..7).map { AutoRunEntry("a$it", "HKCU\\Run", signedByKnownVendor = false) } + AutoRunEntry("b", "HKCU\\Run"),
                installedPrograms = listOf(
                    InstalledProgram("Adobe Flash Player", "32.0"), InstalledProgram("Java 8 Update 391", "8.0.391"),
                    InstalledProgram("Java(TM) 6", "6.0"), InstalledProgram("Helper", null, " ", "C:\\Users\\me\\AppData\\Helper", true),
                ),
                autoRunBlockedForRemovable = false,
                removableDrives = listOf(RemovableDrive("E", "BACKUP", encrypted = false), RemovableDrive("F", encrypted = null)),
            ),
        )
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-FW-001"))
        // SSH marked as hardened drops to LOW, while Remote Desktop stays HIGH.
        assertEquals(listOf("Remote Desktop" to HIGH, "SSH" to LOW), bad.got("DSK-RMT-001"))
        // Discovery ports dropped, duplicates collapsed, loopback ignored.
        assertEquals("22,8080", bad.findings("DSK-PORT-001").single().evidence["ports"])
        // Several exposed ports still make only one LOW finding.
        assertEquals(LOW, bad.findings("DSK-PORT-001").single().severity)
        assertEquals(listOf("" to HIGH), bad.got("DSK-AV-001"))
        // Signatures 90 days old raise the finding's weight by half instead of raising its
        // severity.
        assertEquals(1.5, bad.findings("DSK-AV-002").single().weightMultiplier)
        assertEquals("SmartScreen is switched off", bad.findings("DSK-REP-001").single().title)
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-BOOT-001"))
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-UPD-001"))
        assertEquals(listOf("" to HIGH), bad.got("DSK-UPD-002"))
        // A year without updates gets the same 1.5 weight multiplier.
        assertEquals(1.5, bad.findings("DSK-UPD-003").single().weightMultiplier)
        assertEquals(listOf("" to CRITICAL), bad.got("DSK-ACC-001"))
        assertEquals(FAILED, bad.outcome("DSK-ADM-001"))
        assertEquals(listOf("" to LOW), bad.got("DSK-ACC-002"))
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-LOCK-001"))
        // Seven unsigned autorun entries are reported only up to five, in order, and entry b is
        // not reported at all.
        assertEquals((1..5).map { "a$it" }, bad.findings("DSK-AUTO-001").map { it.subjectId })
        // Flash and Java 6 are flagged, while Java 8 Update 391 is not.
        assertEquals(listOf("Adobe Flash Player", "Java(TM) 6"), bad.findings("DSK-SW-001").map { it.subjectId })
        assertEquals(listOf("Helper" to MEDIUM), bad.got("DSK-SW-002"))
        assertEquals(listOf("" to HIGH), bad.got("DSK-USB-001"))
        // Drive E, known to be unencrypted, fails at MEDIUM; drive F, whose encryption is unknown,
        // gives no finding.
        assertEquals(listOf("E" to MEDIUM), bad.got("DSK-USB-002"))

        // Bands at their edges, and what a known good or empty state gives.
        val edges = scanDesktop(
            windows().copy(
                os = DesktopOs.MACOS, firewallEnabled = false, antivirusSignatureAgeDays = 8, pendingSecurityUpdates = 4,
                daysSinceLastUpdate = 61, systemIntegrityProtectionEnabled = false, removableDrives = emptyList(),
                listeningPorts = listOf(ListeningPort("0.0.0.0", 8080)), reachableFromNetwork = emptyList(),
            ),
        )
        // With the firewall fully off the finding is HIGH, compared with MEDIUM when only one
        // profile is off.
        assertEquals(listOf("" to HIGH), edges.got("DSK-FW-001"))
        assertEquals(listOf("" to LOW), edges.got("DSK-AV-002"))
        assertEquals(listOf("" to MEDIUM), edges.got("DSK-UPD-002"))
        assertEquals(listOf("" to MEDIUM), edges.got("DSK-UPD-003"))
        assertEquals(listOf("" to HIGH), edges.got("DSK-SIP-001"))
        assertTrue(edges.report("DSK-USB-002").notApplicableReason!!.startsWith("No removable drive"))
        // Port 8080 failed in the bad snapshot but passes here, where reachableFromNetwork is an
        // empty list.
        assertEquals(PASSED, edges.outcome("DSK-PORT-001"))
        val fresh = scanDesktop(windows().copy(antivirusSignatureAgeDays = 7, daysSinceLastUpdate = 60, pendingSecurityUpdates = 0))
        for (id in listOf("DSK-AV-002", "DSK-UPD-002", "DSK-UPD-003")) assertEquals(PASSED, fresh.outcome(id), id)
    }

    @Test
    fun `desktop baseline`() {
        // Hardening and antivirus-posture facts are set to weak values so that the baseline rules
        // fail together.
        val bad = scanDesktop(
            windows().copy(
                hardening = HardeningFacts(
                    memoryIntegrityRunning = false, credentialGuardSupportedEdition = true, credentialGuardRunning = false,
                    tpmWorking = false, smartAppControlState = 0, exploitMitigationsOff = listOf("DEP", "ASLR"),
                    smbClientRequiresSigning = false, smbInsecureGuestLogons = true, printSpoolerRunning = true, sharedPrinterCount = 2,
                    lockoutThreshold = 0, builtinAdministratorEnabled = true, unquotedServicePaths = listOf("SvcA", "SvcB"),
                    powerShellScriptBlockLogging = false,
                ),
                antivirusPosture = AntivirusPosture(controlledFolderAccess = false, unwantedAppBlocking = false),
            ),
        )
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-VBS-001"))
        assertEquals(listOf("" to LOW), bad.got("DSK-VBS-002"))
        assertEquals(listOf("" to LOW), bad.got("DSK-TPM-001"))
        // INFO findings cost nothing, so their rules read as passed.
        assertEquals(listOf("" to INFO), bad.got("DSK-SAC-001"))
        assertEquals(PASSED, bad.outcome("DSK-SAC-001"))
        assertEquals(listOf("" to INFO), bad.got("DSK-CFA-001"))
        assertEquals(listOf("" to LOW), bad.got("DSK-AV-006"))
        assertEquals("DEP,ASLR", bad.findings("DSK-EXP-001").single().evidence["off"])
        // Two SMB findings come out, insecure guest logons first and then signing.
        assertEquals(listOf("insecureGuest" to LOW, "signing" to LOW), bad.got("DSK-SMB-001"))
        // The signing finding's title marks it as the outgoing side.
        assertTrue(bad.findings("DSK-SMB-001")[1].title.endsWith("(outgoing)"))
        assertEquals("A printer is shared to the network (2)", bad.findings("DSK-SPOOL-001").single().title)
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-PWD-003"))
        assertEquals(listOf("" to MEDIUM), bad.got("DSK-ADM-002"))
        // Each unquoted service path gets its own finding, keyed by service name.
        assertEquals(listOf("SvcA" to MEDIUM, "SvcB" to MEDIUM), bad.got("DSK-SVC-001"))
        assertEquals(listOf("" to INFO), bad.got("DSK-PS-002"))

        // These facts are chosen to reach the other branches: memory integrity unavailable, an
        // edition without Credential Guard, empty lists, and the spooler stopped.
        val branches = scanDesktop(
            windows().copy(
                hardening = HardeningFacts(
                    memoryIntegrityRunning = false, memoryIntegrityAvailable = false, credentialGuardSupportedEdition = false,
                    smartAppControlState = 2, exploitMitigationsOff = emptyList(), smbServerRequiresSigning = true,
                    printSpoolerRunning = false, lockoutThreshold = 11, unquotedServicePaths = emptyList(),
                ),
                antivirusPosture = AntivirusPosture(),
            ),
        )
        assertEquals(NOT_APPLICABLE, branches.outcome("DSK-VBS-001"))
        assertTrue(branches.report("DSK-VBS-002").notApplicableReason!!.contains("Home editions"))
        for (id in listOf("DSK-SAC-001", "DSK-EXP-001", "DSK-SMB-001", "DSK-SPOOL-001", "DSK-SVC-001")) {
            assertEquals(PASSED, branches.outcome(id), id)
        }
        // A lockout threshold of 11 is still LOW, while 10 passes and 0 gave MEDIUM above.
        assertEquals(listOf("" to LOW), branches.got("DSK-PWD-003"))
        // An AntivirusPosture with no values set is NotApplicable for controlled folder access.
        assertEquals(NOT_APPLICABLE, branches.outcome("DSK-CFA-001"))
        assertEquals(NOT_APPLICABLE, branches.outcome("DSK-TPM-001"))
        assertEquals(PASSED, scanDesktop(windows().copy(hardening = HardeningFacts(lockoutThreshold = 10))).outcome("DSK-PWD-003"))
    }

    @Test
    fun `browser extensions`() {
        val all = listOf("<all_urls>")
        // The set holds an unpacked extension with broad access, one installed by policy, a store
        // one, a disabled one, and one with all-URL access but only the tabs API.
        val report = scanDesktop(
            windows().copy(
                browserExtensions = listOf(
                    BrowserExtension("Chrome", "aaa", "Dev tool", installSource = "Unpacked", hostPermissions = all, apiPermissions = listOf(" Cookies", "cookies", "tabs")),
                    BrowserExtension("Edge", "bbb", "Corp", installSource = "policy"),
                    BrowserExtension("Chrome", "ccc", "Store one", installSource = "store", hostPermissions = listOf("http://*/", "https://*/"), apiPermissions = listOf("webRequest")),
                    BrowserExtension("Chrome", "ddd", "Off", enabled = false, hostPermissions = all, apiPermissions = listOf("proxy")),
                    BrowserExtension("Chrome", "eee", "Picker", hostPermissions = all, apiPermissions = listOf("tabs")),
                ),
            ),
        )
        // Only the unpacked and the policy-installed extensions fail DSK-EXT-001; the disabled one
        // and the remaining two give nothing.
        assertEquals(listOf("Chrome:aaa" to HIGH, "Edge:bbb" to MEDIUM), report.got("DSK-EXT-001"))
        // The install source is written to the evidence in lower case.
        assertEquals("unpacked", report.findings("DSK-EXT-001").first().evidence["installSource"])
        assertEquals(listOf("Chrome:aaa" to INFO, "Chrome:ccc" to INFO), report.got("DSK-EXT-002"))
        // API names are trimmed, lower-cased and deduplicated, so " Cookies" and "cookies"
        // collapse into one and tabs does not appear.
        assertEquals("cookies", report.findings("DSK-EXT-002").first().evidence["apis"])
        // The findings are INFO, so the rule still counts as passed.
        assertEquals(PASSED, report.outcome("DSK-EXT-002"))
        val none = scanDesktop(windows().copy(browserExtensions = emptyList()))
        assertEquals(PASSED, none.outcome("DSK-EXT-001"))
        // The base snapshot without an extension list is NotApplicable, while an empty list
        // passes.
        assertEquals(NOT_APPLICABLE, scanDesktop(windows()).outcome("DSK-EXT-001"))
    }
}
