/*
 * Builds phone and desktop snapshots from the android(), windows() and ios values and runs them
 * through scan or scanDesktop. It then checks each rule's outcome, severities and evidence by rule
 * id. Most tests first set many bad facts at once, then one fact at a time to show which facts a
 * rule reads. They finish with unset facts to show when a rule reports not applicable instead of
 * passing. Reports can also be skipped as the wrong platform or as unobservable, and they carry a
 * reason when not applicable.
 */
package com.seldador.core

import com.seldador.core.RuleReport.Outcome.FAILED
import com.seldador.core.RuleReport.Outcome.NOT_APPLICABLE
import com.seldador.core.RuleReport.Outcome.PASSED
import com.seldador.core.model.CaCertificate
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.InstalledApp
import com.seldador.core.model.PasswordAudit
import com.seldador.core.model.Platform
import com.seldador.core.model.ProxyInfo
import com.seldador.core.model.ScreenLock
import com.seldador.core.model.Severity.CRITICAL
import com.seldador.core.model.Severity.HIGH
import com.seldador.core.model.Severity.INFO
import com.seldador.core.model.Severity.LOW
import com.seldador.core.model.Severity.MEDIUM
import com.seldador.core.model.WifiSecurity
import com.seldador.core.model.WifiSnapshot
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Rule groups that read phone facts: device integrity, network path, apps, data exposure, accounts. */
class PhoneRulesTest {

    /**
     * Only the platform and the clock are set, so every other iOS fact keeps its default.
     */
    private val ios = DeviceSnapshot(Platform.IOS, NOW)

    @Test
    fun `device integrity`() {
        val bad = scan(
            android().copy(
                rootedOrJailbroken = true, hookingArtifacts = listOf("frida-server", "xposed"), bootloaderUnlocked = true,
                adbEnabled = true, adbOverNetworkPort = 5555, developerOptionsEnabled = true,
            ),
        )
        // The title follows the platform: "rooted" here, "jailbroken" for the iOS snapshot below.
        assertEquals("Device is rooted", bad.findings("DEV-ROOT-001").single().title)
        // The evidence joins the hooking artifacts with commas in their input order.
        assertEquals("frida-server,xposed", bad.findings("DEV-HOOK-001").single().evidence["artifacts"])
        assertEquals(listOf("" to HIGH), bad.got("DEV-BOOT-001"))
        // An ADB port open on the network is critical.
        assertEquals(listOf("" to CRITICAL), bad.got("DEV-ADB-002"))
        // The network port is reported by DEV-ADB-002 alone.
        assertEquals(PASSED, bad.outcome("DEV-ADB-001"))
        assertEquals(listOf("" to LOW), bad.got("DEV-DEVOPT-001"))

        val jailbroken = scan(ios.copy(rootedOrJailbroken = true, bootloaderUnlocked = true, hookingArtifacts = emptyList()))
        assertEquals("Device is jailbroken", jailbroken.findings("DEV-ROOT-001").single().title)
        // On iOS the bootloader rule is skipped as the wrong platform, even with
        // bootloaderUnlocked set.
        assertTrue(jailbroken.report("DEV-BOOT-001").skippedAsWrongPlatform)
        // An empty artifact list is a known clean answer and passes.
        assertEquals(PASSED, jailbroken.outcome("DEV-HOOK-001"))

        val usb = scan(android().copy(adbEnabled = true))
        // USB debugging alone is medium, and with adbEnabled known and no port the network rule
        // passes.
        assertEquals(listOf("" to MEDIUM), usb.got("DEV-ADB-001"))
        assertEquals(PASSED, usb.outcome("DEV-ADB-002"))
        val portOnly = scan(android().copy(adbOverNetworkPort = 5555))
        assertEquals(FAILED, portOnly.outcome("DEV-ADB-002"))
        // With adbEnabled unset the USB rule cannot judge, even though a port is set.
        assertEquals(NOT_APPLICABLE, portOnly.outcome("DEV-ADB-001"))
        // The bare android() snapshot leaves both ADB facts unset, so the network rule is not
        // applicable.
        assertEquals(NOT_APPLICABLE, scan(android()).outcome("DEV-ADB-002"))
    }

    @Test
    fun `network path`() {
        val rogue = CaCertificate("CN=Intercept", "CN=Intercept", "AB12")
        val mdm = CaCertificate("CN=Corp", "CN=Corp", "CD34", mdmInstalled = true)
        val bad = scan(
            android().copy(
                userInstalledCaCerts = listOf(rogue, mdm),
                proxy = ProxyInfo("10.0.0.8", 3128),
                wifi = WifiSnapshot("Home", WifiSecurity.WEP, gatewayMacChanged = true),
                dnsServers = listOf("192.168.1.1", "8.8.8.8", "45.1.2.3", "10.a.0.1"),
                privateDnsMode = "off",
                vpnActive = true,
                vpnOwnerPackage = "com.example.vpn",
            ),
        )
        // Only the authority not installed by device management is reported, keyed by fingerprint.
        assertEquals(listOf("AB12" to CRITICAL), bad.got("NET-CA-001"))
        // A proxy without a PAC URL leaves the pac key out of the evidence entirely.
        assertFalse("pac" in bad.findings("NET-PROXY-001").single().evidence)
        // WEP is rated high, above the medium given to an open network further down.
        assertEquals(listOf("" to HIGH), bad.got("NET-WIFI-001"))
        // A changed gateway MAC is a separate high finding under its own rule.
        assertEquals(listOf("" to HIGH), bad.got("NET-WIFI-002"))
        assertEquals("45.1.2.3,10.a.0.1", bad.findings("NET-DNS-001").single().evidence["servers"])
        // Private DNS switched off is low.
        assertEquals(listOf("" to LOW), bad.got("NET-DNS-002"))
        // An active VPN with a known owner package is only informational.
        assertEquals(listOf("" to INFO), bad.got("NET-VPN-001"))

        val managed = scan(android().copy(userInstalledCaCerts = listOf(mdm), proxy = ProxyInfo("p", 8080, "https://corp/p.pac")))
        // A single authority installed by device management gives one info finding keyed "mdm".
        assertEquals(listOf("mdm" to INFO), managed.got("NET-CA-001"))
        assertEquals("https://corp/p.pac", managed.findings("NET-PROXY-001").single().evidence["pac"])

        val wifi = { sec: WifiSecurity -> scan(android().copy(wifi = WifiSnapshot(null, sec))) }
        // Open is medium and WPA is low, OWE passes, and an unknown security type cannot be
        // judged.
        assertEquals(listOf("" to MEDIUM), wifi(WifiSecurity.OPEN).got("NET-WIFI-001"))
        assertEquals(listOf("" to LOW), wifi(WifiSecurity.WPA).got("NET-WIFI-001"))
        assertEquals(PASSED, wifi(WifiSecurity.OWE).outcome("NET-WIFI-001"))
        assertEquals(NOT_APPLICABLE, wifi(WifiSecurity.UNKNOWN).outcome("NET-WIFI-001"))

        val clean = scan(
            android().copy(
                userInstalledCaCerts = emptyList(), dnsServers = listOf("fd00::1", "1.1.1.1"),
                privateDnsMode = "hostname", vpnActive = false, wifi = WifiSnapshot("Home", WifiSecurity.WPA3, gatewayMacChanged = false),
            ),
        )
        for (id in listOf("NET-CA-001", "NET-PROXY-001", "NET-WIFI-001", "NET-WIFI-002", "NET-DNS-001", "NET-DNS-002", "NET-VPN-001")) {
            assertEquals(PASSED, clean.outcome(id), id)
        }
        // An empty server list is not applicable rather than passed.
        assertEquals(NOT_APPLICABLE, scan(android().copy(dnsServers = emptyList())).outcome("NET-DNS-001"))
        // vpnActive without an owner package cannot be judged.
        assertEquals(NOT_APPLICABLE, scan(android().copy(vpnActive = true)).outcome("NET-VPN-001"))

        // A desktop off Wi-Fi, and a first sight of a network, explain themselves.
        val wired = scanDesktop(windows().copy(onWifi = false))
        assertTrue(wired.report("NET-WIFI-001").notApplicableReason!!.contains("not connected to Wi-Fi"))
        // scanDesktop takes an optional phone-style snapshot, and the reason quotes the SSID from
        // it.
        val firstSeen = scanDesktop(windows().copy(gatewayFirstSeen = true), DeviceSnapshot(Platform.DESKTOP, NOW, wifi = WifiSnapshot("Cafe", WifiSecurity.WPA2)))
        assertTrue(firstSeen.report("NET-WIFI-002").notApplicableReason!!.contains("first scan to see \"Cafe\""))
    }

    /**
     * The label is the last package segment and the installer is the store package, so these apps
     * are not reported as sideloaded unless the installer is overridden.
     */
    private fun app(pkg: String, vararg perms: String) = InstalledApp(pkg, pkg.substringAfterLast('.'), installerPackage = "com.android.vending", grantedPermissions = perms.toSet())

    @Test
    fun `app hygiene`() {
        // A day in milliseconds; com.old.cam was last used 200 days before NOW.
        val day = 86_400_000L
        val apps = listOf(
            app("com.bank.app").copy(signerSha256 = "ff00"),
            app("com.bank.twin").copy(signerSha256 = "AA11"),
            app("com.fake.banker", "android.permission.RECEIVE_SMS").copy(canDrawOverlays = true, holdsAccessibilityService = true),
            app("com.google.android.marvin.talkback").copy(canDrawOverlays = true, holdsAccessibilityService = true),
            app("com.side.loaded").copy(installerPackage = null, isDebuggable = true, usesCleartextTraffic = true),
            app("com.plain.http").copy(usesCleartextTraffic = true, targetSdk = 28),
            app("com.old.cam", "android.permission.CAMERA").copy(lastUsedEpochMillis = NOW - 200 * day),
            app("com.android.system", "android.permission.RECEIVE_SMS").copy(isSystemApp = true, installerPackage = null, isDebuggable = true, canDrawOverlays = true, holdsAccessibilityService = true),
        )
        // com.bank.app's known signer is "AB" but it reports "ff00", a real mismatch, while
        // com.bank.twin differs from its known signer only by case.
        val r = scan(android().copy(installedApps = apps, knownSigners = mapOf("com.bank.app" to setOf("AB"), "com.bank.twin" to setOf("aa11"))))
        // Signers compare case-insensitively, so only the real mismatch is an impostor.
        assertEquals(listOf("com.bank.app" to CRITICAL), r.got("APP-CLONE-001"))
        // The accessibility tool is exempt and the system app never matches.
        assertEquals(listOf("com.fake.banker" to CRITICAL), r.got("APP-CLUSTER-001"))
        // The evidence names the matched cluster by its id.
        assertEquals("CLUSTER-BANKER", r.findings("APP-CLUSTER-001").single().evidence["cluster"])
        // The system app also has a null installer but is not listed; only com.side.loaded is.
        assertEquals("com.side.loaded", r.findings("APP-SOURCE-001").single().evidence["packages"])
        // Debuggable plus cleartext traffic is high, cleartext alone is medium, and the debuggable
        // system app is not listed.
        assertEquals(listOf("com.side.loaded" to HIGH, "com.plain.http" to MEDIUM), r.got("APP-BUILD-001"))
        // The title names the app by its label and states both problems.
        assertEquals("\"loaded\" is debuggable and allows unencrypted connections", r.findings("APP-BUILD-001").first().title)
        // Only the app with targetSdk 28 is listed.
        assertEquals("com.plain.http", r.findings("APP-SDK-001").single().evidence["packages"])
        // A camera grant unused for 200 days marks com.old.cam as dormant.
        assertEquals("com.old.cam", r.findings("APP-DORMANT-001").single().evidence["packages"])

        // Seven sideloaded apps: five named and the rest counted.
        val many = scan(android().copy(installedApps = (1..7).map { app("x.app$it").copy(installerPackage = "adb") }))
        // The labels app1 to app7 come from the package suffix; the detail names the first five
        // and counts the other two.
        assertTrue(many.findings("APP-SOURCE-001").single().detail.endsWith("app5 and 2 more."))
        val noRegistry = scan(android().copy(installedApps = emptyList()))
        // With no apps the clone rule cannot judge, while the five rules below pass on the empty
        // list.
        assertEquals(NOT_APPLICABLE, noRegistry.outcome("APP-CLONE-001"))
        for (id in listOf("APP-CLUSTER-001", "APP-SOURCE-001", "APP-BUILD-001", "APP-SDK-001", "APP-DORMANT-001")) {
            assertEquals(PASSED, noRegistry.outcome(id), id)
        }
    }

    @Test
    fun `data exposure`() {
        val photos = { scanned: Int, tagged: Int -> scan(android().copy(photosScanned = scanned, photosWithPreciseLocation = tagged)) }
        // Three of six photos tagged is medium, two of six is low, and none passes.
        assertEquals(listOf("" to MEDIUM), photos(6, 3).got("DATA-EXIF-001"))
        assertEquals(listOf("" to LOW), photos(6, 2).got("DATA-EXIF-001"))
        assertEquals(PASSED, photos(6, 0).outcome("DATA-EXIF-001"))
        // Zero photos scanned gives a reason starting "No photos"; a scan count with the tagged
        // count unset is simply not applicable.
        assertTrue(photos(0, 0).report("DATA-EXIF-001").notApplicableReason!!.startsWith("No photos"))
        assertEquals(NOT_APPLICABLE, scan(android().copy(photosScanned = 4)).outcome("DATA-EXIF-001"))
        // Message content shown on the lock screen is medium, and hiding it passes.
        assertEquals(listOf("" to MEDIUM), scan(android().copy(lockscreenShowsNotificationContent = true)).got("DATA-LOCK-001"))
        assertEquals(PASSED, scan(android().copy(lockscreenShowsNotificationContent = false)).outcome("DATA-LOCK-001"))
    }

    @Test
    fun `account security`() {
        // Swipe is critical, a pattern medium and a short PIN low, while an unknown lock cannot be
        // judged.
        assertEquals(listOf("" to CRITICAL), scan(android().copy(screenLock = ScreenLock.SWIPE)).got("ACC-LOCK-001"))
        assertEquals(listOf("" to MEDIUM), scan(android().copy(screenLock = ScreenLock.PATTERN)).got("ACC-LOCK-001"))
        assertEquals(listOf("" to LOW), scan(android().copy(screenLock = ScreenLock.PIN_SHORT)).got("ACC-LOCK-001"))
        assertEquals(NOT_APPLICABLE, scan(android().copy(screenLock = ScreenLock.UNKNOWN)).outcome("ACC-LOCK-001"))
        // A desktop with no screen lock and no disk encryption; scanned with os set to MACOS
        // below.
        val desk = DeviceSnapshot(Platform.DESKTOP, NOW, screenLock = ScreenLock.NONE, diskEncrypted = false)
        val noPassword = scanDesktop(windows().copy(os = DesktopOs.MACOS), desk)
        assertEquals("This account signs in without a password", noPassword.findings("ACC-LOCK-001").single().title)
        // The remediation text follows the desktop OS, here macOS.
        assertTrue(noPassword.findings("ACC-CRYPT-001").single().remediation.startsWith("Turn on FileVault"))
        // On a Windows desktop an unknown screen lock passes, where on the phone it was not
        // applicable.
        assertEquals(PASSED, scanDesktop(windows(), desk.copy(screenLock = ScreenLock.UNKNOWN)).outcome("ACC-LOCK-001"))
        // Without an audit, the password rules explain themselves on a desktop and are unobservable on a phone.
        assertTrue(noPassword.report("ACC-PWD-001").notApplicableReason!!.contains("Passwords tool"))
        assertTrue(scan(android()).report("ACC-PWD-002").skippedAsUnobservable)

        // The lambda takes breached, reused and checked, but builds PasswordAudit(checked,
        // breached, reused, 0).
        val audit = { breached: Int, reused: Int, checked: Int -> scan(android().copy(passwordAudit = PasswordAudit(checked, breached, reused, 0))) }
        // Three breached passwords are high and two are medium; one reused password fails the
        // reuse rule at medium, and zero checked makes that rule not applicable.
        assertEquals(listOf("" to HIGH), audit(3, 0, 40).got("ACC-PWD-001"))
        assertEquals(listOf("" to MEDIUM), audit(2, 1, 40).got("ACC-PWD-001"))
        assertEquals(listOf("" to MEDIUM), audit(2, 1, 40).got("ACC-PWD-002"))
        assertEquals(NOT_APPLICABLE, audit(2, 1, 0).outcome("ACC-PWD-002"))
        assertEquals(PASSED, audit(0, 0, 40).outcome("ACC-PWD-001"))

        val timeout = { secs: Int -> scan(android().copy(screenLockTimeoutSeconds = secs)) }
        // 300 seconds passes, 330 is reported as "5 minutes", and a full day shows as "never" at
        // medium.
        assertEquals(PASSED, timeout(300).outcome("ACC-LOCK-002"))
        assertEquals("Device stays unlocked for 5 minutes", timeout(330).findings("ACC-LOCK-002").single().title)
        assertEquals("never", timeout(86_400).findings("ACC-LOCK-002").single().evidence["timeoutSeconds"])
        assertEquals(MEDIUM, timeout(86_400).findings("ACC-LOCK-002").single().severity)
    }
}
