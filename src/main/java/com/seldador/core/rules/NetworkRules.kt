/*
 * Defines the network rules as anonymous `BaseRule` objects. Each `check` reads fields of a
 * `DeviceSnapshot` and returns a `RuleOutcome`: `Pass`, `Fail` carrying one or more findings,
 * `NotApplicable` when the needed data is null, or `DoesNotApply` with a reason shown to the user.
 * `ALL` gathers the rules in a fixed order for callers to run. The two Wi-Fi rules call the shared
 * `notOnWifi` helper before they read `s.wifi`. Apart from `KNOWN_PUBLIC`, which is a fixed set,
 * the rules hold no state, so they can be checked in any order.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.core.model.WifiSecurity

/**
 * Network-path checks: whether something between this device and the
 * internet can read or redirect its traffic — an extra certificate authority,
 * a proxy, a weak or swapped Wi-Fi network, or an unexpected DNS resolver.
 */
object NetworkRules {

    /**
     * Certificate authorities added to the trust store on top of the
     * operating system's own set. Ones installed by device management are
     * reported separately at a lower severity.
     */
    val userInstalledCa = object : BaseRule(
        id = "NET-CA-001",
        category = Category.NETWORK,
        description = "No extra certificate authorities are trusted",
        platforms = Platforms.ANDROID_AND_DESKTOP,
    ) {
        // A null list means the certificates were not collected, so the result is `NotApplicable`.
        // An empty list means there is nothing to report, so it passes. Only a non-empty list
        // reaches the MDM split below.
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val certs = s.userInstalledCaCerts ?: return RuleOutcome.NotApplicable
            if (certs.isEmpty()) return RuleOutcome.Pass

            // Certificates installed by device management are set aside. Which branch follows
            // depends on whether any certificates remain.
            val nonMdm = certs.filterNot { it.mdmInstalled }
            // When every certificate came from device management, one INFO finding covers all of
            // them, and its fixed `subjectId` "mdm" identifies it. For example, three MDM
            // certificates give one finding whose detail says "3 certificate authority(ies)".
            if (nonMdm.isEmpty()) {
                return RuleOutcome.Fail(
                    Finding(
                        ruleId = id, category = category, severity = Severity.INFO,
                        title = "Your organisation can inspect this device's traffic",
                        detail = "${certs.size} certificate authority(ies) were installed by device management. " +
                            "This is normal on a work device and lets your employer see traffic that would otherwise be encrypted.",
                        remediation = "No action needed if this is a work device. If it is not, remove the profile in Settings.",
                        subjectId = "mdm",
                    ),
                )
            }

            // One finding per certificate, keyed by its SHA-256 fingerprint.
            return RuleOutcome.Fail(
                nonMdm.map { cert ->
                    Finding(
                        ruleId = id, category = category, severity = Severity.CRITICAL,
                        title = "An extra certificate authority is trusted",
                        detail = "\"${cert.subject}\" was added to this device's trust store and is not part of the " +
                            "operating system. A certificate authority can impersonate any website, so whoever " +
                            "controls this one can read traffic you believe is encrypted — including passwords.",
                        remediation = "Settings → Security → Encryption & credentials → Trusted credentials " +
                            "→ User tab, and remove it unless you installed it deliberately for testing.",
                        subjectId = cert.sha256,
                        evidence = mapOf("subject" to cert.subject, "issuer" to cert.issuer, "sha256" to cert.sha256),
                    )
                },
            )
        }
    }

    /**
     * A null proxy counts as `Pass` rather than `NotApplicable`, so this rule never reports
     * missing data. Any non-null proxy gives one HIGH finding.
     */
    val proxyConfigured = object : BaseRule(
        id = "NET-PROXY-001",
        category = Category.NETWORK,
        description = "No traffic proxy is configured",
        platforms = Platforms.EVERYWHERE,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val proxy = s.proxy ?: return RuleOutcome.Pass
            // The port is stored as text alongside the host. The "pac" key is present only when a
            // PAC URL exists, so consumers must not expect it.
            val evidence = buildMap {
                put("host", proxy.host)
                put("port", proxy.port.toString())
                proxy.pacUrl?.let { put("pac", it) }
            }
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.HIGH,
                    title = "Traffic is routed through a proxy",
                    detail = "This network sends your traffic via ${proxy.host}:${proxy.port} before it reaches the " +
                        "internet. Combined with a trusted extra certificate authority, this allows full interception.",
                    remediation = "Remove the proxy in the Wi-Fi network's advanced settings unless your organisation requires it.",
                    evidence = evidence,
                ),
            )
        }
    }

    val openWifi = object : BaseRule(
        id = "NET-WIFI-001",
        category = Category.NETWORK,
        description = "Wi-Fi network is encrypted",
        platforms = Platforms.EVERYWHERE,
    ) {
        // `notOnWifi` runs first so that a desktop known to be off Wi-Fi gets an explanation
        // (`DoesNotApply`). Otherwise a missing `wifi` is reported only as `NotApplicable`.
        override fun check(s: DeviceSnapshot): RuleOutcome {
            notOnWifi(s)?.let { return it }
            val wifi = s.wifi ?: return RuleOutcome.NotApplicable
            // The SSID is quoted inside titles, while the evidence map stores it raw, or as an
            // empty string when null. For example, the SSID `Cafe` gives the title "\"Cafe\" has
            // no encryption".
            val name = wifi.ssid?.let { "\"$it\"" } ?: "This network"
            // `when` is used as an expression here, so it must cover every `WifiSecurity` value; a
            // new enum constant will not compile until a branch is added. Severity is highest for
            // WEP (HIGH), then OPEN (MEDIUM), then WPA (LOW).
            return when (wifi.security) {
                WifiSecurity.OPEN -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id, category = category, severity = Severity.MEDIUM,
                        title = "$name has no encryption",
                        detail = "Anyone within range can see which sites you visit, and can read anything an app " +
                            "sends without its own encryption.",
                        remediation = "Avoid signing in to anything on this network. Use mobile data for anything sensitive.",
                        evidence = mapOf("ssid" to (wifi.ssid ?: ""), "security" to "OPEN"),
                    ),
                )
                WifiSecurity.WEP -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id, category = category, severity = Severity.HIGH,
                        title = "$name uses obsolete WEP encryption",
                        detail = "WEP has been breakable in minutes since 2001. This network is effectively open, " +
                            "and its age suggests the router is unpatched too.",
                        remediation = "Do not use this network. If it is yours, change the router to WPA2 or WPA3.",
                        evidence = mapOf("ssid" to (wifi.ssid ?: ""), "security" to "WEP"),
                    ),
                )
                WifiSecurity.WPA -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id, category = category, severity = Severity.LOW,
                        title = "$name uses outdated WPA encryption",
                        detail = "The original WPA has known weaknesses and has been superseded twice.",
                        remediation = "If this network is yours, switch the router to WPA2 or WPA3.",
                        evidence = mapOf("ssid" to (wifi.ssid ?: ""), "security" to "WPA"),
                    ),
                )
                // These three security types are treated as adequate and produce no finding.
                WifiSecurity.WPA2, WifiSecurity.WPA3, WifiSecurity.OWE -> RuleOutcome.Pass
                // The security type could not be determined, so no verdict is given.
                WifiSecurity.UNKNOWN -> RuleOutcome.NotApplicable
            }
        }
    }

    /**
     * Compares the Wi-Fi gateway with the one remembered from earlier scans.
     * This is trust-on-first-use rather than ground truth.
     */
    val evilTwin = object : BaseRule(
        id = "NET-WIFI-002",
        category = Category.NETWORK,
        description = "Wi-Fi gateway matches the one seen previously",
        platforms = Platforms.EVERYWHERE,
    ) {
        // Same entry order as `openWifi`: the not-on-Wi-Fi explanation first, then `NotApplicable`
        // for missing Wi-Fi data.
        override fun check(s: DeviceSnapshot): RuleOutcome {
            notOnWifi(s)?.let { return it }
            val wifi = s.wifi ?: return RuleOutcome.NotApplicable

            // The first scan on a new network has nothing to compare against;
            // explain that a later scan will do the comparison.
            if (
                wifi.gatewayMacChanged == null &&
                s.desktop?.gatewayFirstSeen == true
            ) {
                // This explanation needs both an unknown comparison and a desktop snapshot
                // flagging the gateway as first seen. When `desktop` is null, as on other
                // platforms, control falls through to the null check below.
                return RuleOutcome.DoesNotApply(
                    "This is the first scan to see \"${wifi.ssid ?: "this network"}\". " +
                        "Its router has been remembered and will be compared on every scan from now on.",
                )
            }

            // The comparison is three-state. Null means nothing could be compared
            // (`NotApplicable`), false means the gateway is unchanged (`Pass`), and true gives the
            // HIGH finding.
            val changed = wifi.gatewayMacChanged ?: return RuleOutcome.NotApplicable
            if (!changed) return RuleOutcome.Pass

            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.HIGH,
                    title = "This network's router has changed",
                    detail = "\"${wifi.ssid ?: "This network"}\" is using different hardware than the last time " +
                        "you connected. That can mean the router was replaced — or that something nearby is " +
                        "impersonating it to capture traffic.",
                    remediation = "Disconnect and use mobile data until you can confirm the network equipment " +
                        "was genuinely changed.",
                    evidence = mapOf("ssid" to (wifi.ssid ?: "")),
                ),
            )
        }
    }

    /**
     * Name lookups pointed at somewhere that is neither a private-range
     * resolver nor a known public resolver.
     */
    val suspiciousDns = object : BaseRule(
        id = "NET-DNS-001",
        category = Category.NETWORK,
        description = "DNS resolvers look normal",
        platforms = Platforms.EVERYWHERE,
    ) {
        // Resolvers in this set pass even though they are outside private ranges. Membership is an
        // exact string match, so an address only matches when the snapshot writes it in the same
        // text form.
        private val KNOWN_PUBLIC = setOf(
            "1.1.1.1", "1.0.0.1",                 // Cloudflare
            "8.8.8.8", "8.8.4.4",                 // Google
            "9.9.9.9", "149.112.112.112",         // Quad9
            "208.67.222.222", "208.67.220.220",    // OpenDNS
            "94.140.14.14", "94.140.15.15",        // AdGuard
            "2606:4700:4700::1111", "2606:4700:4700::1001",
            "2001:4860:4860::8888", "2001:4860:4860::8844",
        )

        override fun check(s: DeviceSnapshot): RuleOutcome {
            val servers = s.dnsServers ?: return RuleOutcome.NotApplicable
            // An empty server list is treated like missing data, not as a pass.
            if (servers.isEmpty()) return RuleOutcome.NotApplicable

            // A private-range resolver is assumed to be the router.
            val external = servers.filterNot { isPrivate(it) || it in KNOWN_PUBLIC }
            if (external.isEmpty()) return RuleOutcome.Pass

            // The detail joins addresses with ", " for reading, while the evidence uses "," with
            // no space.
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.MEDIUM,
                    title = "Name lookups go to an unrecognised server",
                    detail = "This network directs your DNS queries to ${external.joinToString(", ")}, which is " +
                        "neither your router nor a well-known public resolver. Whoever runs it sees every " +
                        "site you visit and can send you to the wrong one.",
                    remediation = "Turn on Private DNS with a resolver you trust, or leave this network.",
                    evidence = mapOf("servers" to external.joinToString(",")),
                ),
            )
        }

        // IPv6 addresses are classified by text prefix only: link-local "fe80:" and the
        // unique-local "fd"/"fc" prefixes count as private. Every other string must split into
        // exactly four dot-separated parts to be considered; any other IPv6 address yields one
        // part and returns false.
        private fun isPrivate(ip: String): Boolean {
            if (ip.startsWith("fe80:") || ip.startsWith("fd") || ip.startsWith("fc")) return true
            val parts = ip.split(".")
            if (parts.size != 4) return false
            // `map` is inline, so `return false` exits `isPrivate` itself as soon as any part is
            // not an integer. For example, "10.a.0.1" is not private.
            val octets = parts.map { it.toIntOrNull() ?: return false }
            return when {
                octets[0] == 10 -> true
                octets[0] == 127 -> true
                octets[0] == 192 && octets[1] == 168 -> true
                octets[0] == 172 && octets[1] in 16..31 -> true
                // Link-local 169.254.x.x is counted as private, so it is treated the same as a
                // router address.
                octets[0] == 169 && octets[1] == 254 -> true
                else -> false
            }
        }
    }

    /**
     * Fails when the Private DNS mode is "off", so lookups are sent in clear text.
     */
    val privateDnsOff = object : BaseRule(
        id = "NET-DNS-002",
        category = Category.NETWORK,
        description = "Encrypted DNS is enabled",
        platforms = Platforms.ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val mode = s.privateDnsMode ?: return RuleOutcome.NotApplicable
            // Only the exact, case-sensitive string "off" fails. Every other mode string passes,
            // including values this rule does not list.
            if (mode != "off") return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.LOW,
                    title = "Encrypted DNS is turned off",
                    detail = "Your device asks for website addresses in clear text, so every network you join can " +
                        "log the sites you visit even when the sites themselves are encrypted.",
                    remediation = "Settings → Network & internet → Private DNS → Automatic, or set a provider " +
                        "hostname.",
                ),
            )
        }
    }

    /**
     * A null `vpnActive` gives `NotApplicable` and an inactive VPN passes. An active VPN with a
     * known owner package always gives one INFO finding naming that package.
     */
    val vpnOwner = object : BaseRule(
        id = "NET-VPN-001",
        category = Category.NETWORK,
        description = "Any active VPN is one you recognise",
        platforms = Platforms.ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val active = s.vpnActive ?: return RuleOutcome.NotApplicable
            if (!active) return RuleOutcome.Pass

            // Without a known owner there is nothing to attribute the VPN to.
            val owner = s.vpnOwnerPackage ?: return RuleOutcome.NotApplicable
            // The finding is raised even for a VPN the user installed, because the rule cannot
            // tell who installed it. The user confirms that through the remediation text.
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.INFO,
                    title = "All traffic is going through a VPN",
                    detail = "The app \"$owner\" is carrying every byte this device sends. That app can see " +
                        "everything a public Wi-Fi network would have seen.",
                    remediation = "Confirm you installed this VPN deliberately and that you trust its operator " +
                        "with your browsing.",
                    evidence = mapOf("owner" to owner),
                ),
            )
        }
    }

    /**
     * Rules are listed by hand, so a new rule object runs only once it is added here. Callers
     * receive them in this order.
     */
    val ALL: List<Rule> = listOf(
        userInstalledCa,
        proxyConfigured,
        openWifi,
        evilTwin,
        suspiciousDns,
        privateDnsOff,
        vpnOwner,
    )

    /**
     * Wi-Fi checks have nothing to look at when a desktop reports that it is
     * not on Wi-Fi; returns the outcome to report in that case, or null.
     */
    private fun notOnWifi(s: DeviceSnapshot): RuleOutcome? {
        // A non-null `wifi` returns null so the caller goes on to its own checks.
        if (s.wifi != null) return null
        // Only a desktop snapshot that explicitly reports `onWifi == false` gets the explanation.
        // When `desktop` or `onWifi` is null, the result is null, and the caller's missing-`wifi`
        // check then yields `NotApplicable`.
        if (s.desktop?.onWifi == false) {
            return RuleOutcome.DoesNotApply(
                "This computer is not connected to Wi-Fi (wired, or no Wi-Fi adapter), " +
                    "so there is no Wi-Fi network to check.",
            )
        }
        return null
    }
}
