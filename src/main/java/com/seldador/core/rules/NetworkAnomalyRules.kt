/*
 * Four desktop-only network rules, each turning a DeviceSnapshot into a RuleOutcome. Every check
 * goes through facts, which gives NotApplicable when the snapshot has no desktop facts. Inside, a
 * missing or unknown input also gives NotApplicable, clean data gives Pass, and a detected anomaly
 * gives Fail carrying one or more Findings. The private helpers and constants at the bottom
 * (offline, isSink, strength, REMOTE_FILE, SENSITIVE) are shared across the rules, and ALL exposes
 * the four rules as one list.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.core.model.WifiSecurity

/**
 * Local-network threat rules for desktop computers: router impersonation,
 * hosts-file redirects, look-alike Wi-Fi networks and automatic proxy scripts.
 */
object NetworkAnomalyRules {

    /**
     * Checks whether the router's hardware address was also seen on other devices. A definite
     * offline state comes first and gives DoesNotApply; an undetermined list gives NotApplicable;
     * an empty list passes. For example, five sharers show the first three names followed by " and
     * 2 more".
     */
    val RouterImpersonation: BaseRule = object : BaseRule(
        id = "DSK-NET-010",
        category = Category.NETWORK,
        description = "No other device on the network is claiming to be the router",
        platforms = Platforms.DESKTOP_ONLY
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            offline(d)?.let { return@facts it }
            // null when this could not be determined — never assume well.
            val shared = d.routerMacSharedWith
                ?: return@facts RuleOutcome.NotApplicable
            // Past this return the list is non-empty, which is what lets the remediation text
            // below call shared.first() without failing.
            if (shared.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.HIGH,
                    title = "Another device on this network is answering as the router",
                    detail = "The router's hardware address is also being used by " +
                            shared.take(3).joinToString(", ") +
                            (if (shared.size > 3) " and ${shared.size - 3} more" else "") +
                            ". That is how a device on the same network puts itself in the middle of " +
                            "your traffic (ARP spoofing). A few home routers and mesh systems legitimately " +
                            "answer on more than one address, so check before panicking — but on a " +
                            "public or shared network, treat this as an attack.",
                    remediation = "Disconnect from this network. Use mobile data or a trusted network, and if this " +
                            "is your own network, restart the router and check which device holds " +
                            "${shared.first()}.",
                    evidence = mapOf("sharedWith" to shared.joinToString(",")),
                )
            )
        }
    }

    /**
     * Flags hosts-file lines that map a name to a real address, as opposed to blocking it or
     * pointing it at this machine.
     */
    val HostsRedirect: BaseRule = object : BaseRule(
        id = "DSK-NET-011",
        category = Category.NETWORK,
        description = "The hosts file does not redirect websites elsewhere",
        platforms = Platforms.DESKTOP_ONLY
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            // null when the entries are unknown: absence of evidence.
            val entries = d.hostsEntries ?: return@facts RuleOutcome.NotApplicable
            val redirects = entries.filter { !isSink(it.ip) && !it.name.equals("localhost", true) }
            if (redirects.isEmpty()) return@facts RuleOutcome.Pass

            // A match is any substring hit on the lowercased name. For instance, "login.live.com"
            // contains "live.com" and lands in sensitive; a name matching no keyword goes to
            // other.
            val (sensitive, other) = redirects.partition { e ->
                val name = e.name.lowercase()
                SENSITIVE.any { name.contains(it) }
            }
            // Produces at most one HIGH finding and one LOW finding, told apart by subjectId.
            // Because redirects is non-empty, at least one of the two partitions is non-empty, so
            // this list always holds one or two findings.
            val findings = buildList {
                if (sensitive.isNotEmpty()) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.HIGH,
                        title = "The hosts file sends ${sensitive.first().name}" +
                                (if (sensitive.size > 1) " and ${sensitive.size - 1} other important site(s)"
                                 else "") + " to a different address",
                        detail = "On this computer only, " + sensitive.take(3)
                            .joinToString("; ") { "${it.name} → ${it.ip}" } + ". Redirecting sign-in, " +
                            "banking, update or security sites through the hosts file is a classic " +
                            "malware technique: you type the right address and land on someone else's server.",
                        remediation = "Open C:\\Windows\\System32\\drivers\\etc\\hosts as administrator and delete " +
                            "these lines unless you added them yourself. Then run a full antivirus scan.",
                        subjectId = "sensitive",
                        evidence = mapOf(
                            "entries" to sensitive.joinToString(",") { "${it.name}=${it.ip}" }
                        ),
                    )
                )
                if (other.isNotEmpty()) add(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "${other.size} name(s) in the hosts file point to a fixed address",
                        detail = other.take(3).joinToString("; ") { "${it.name} → ${it.ip}" } +
                            ". Developers and some apps add these on purpose; it is listed so you can " +
                            "confirm each one is yours.",
                        remediation = "If you do not recognise an entry, remove it from " +
                            "C:\\Windows\\System32\\drivers\\etc\\hosts (as administrator).",
                        subjectId = "other",
                        evidence = mapOf("entries" to other.joinToString(",") { "${it.name}=${it.ip}" }),
                    )
                )
            }
            // Both findings are reported under the same rule id in a single Fail.
            RuleOutcome.Fail(findings)
        }
    }

    /**
     * Looks for a nearby network with the same name as the connected one but strictly weaker
     * security.
     */
    val EvilTwin: BaseRule = object : BaseRule(
        id = "DSK-NET-012",
        category = Category.NETWORK,
        description = "No look-alike copy of your Wi-Fi network is nearby",
        platforms = Platforms.DESKTOP_ONLY
    ) {
        // Only a definite false for onWifi gives DoesNotApply; a null falls through to the
        // availability checks below.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            if (d.onWifi == false) return@facts RuleOutcome.DoesNotApply(
                "This computer is not connected to Wi-Fi, so there is no network for a look-alike to copy."
            )
            // The current network comes from the snapshot's wifi, not the desktop facts. A missing
            // network, name or scan result each gives NotApplicable rather than a guess.
            val wifi = s.wifi ?: return@facts RuleOutcome.NotApplicable
            val mine = wifi.ssid ?: return@facts RuleOutcome.NotApplicable
            val scanned = d.nearbyWifi ?: return@facts RuleOutcome.NotApplicable
            // If the connected network's own security is UNKNOWN (-1), there is no baseline to
            // compare against, so the rule gives NotApplicable.
            val myStrength = strength(wifi.security).takeIf { it >= 0 }
                ?: return@facts RuleOutcome.NotApplicable
            // The range 0 until myStrength excludes unknown networks (-1) as well as equal or
            // stronger ones. For example, when connected on WPA2 (3), a same-name OPEN (0) or WPA
            // (2) network counts, but WPA3 (4) or UNKNOWN does not.
            val twins = scanned.filter { it.ssid == mine && strength(it.security) in 0 until myStrength }
            if (twins.isEmpty()) return@facts RuleOutcome.Pass
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.HIGH,
                    title = "A copy of \"$mine\" with weaker security is nearby",
                    detail = "Your network uses ${wifi.security}, but something in range is " +
                        "broadcasting the same name with ${twins.joinToString(" / ") { it.security.name }}. " +
                        "That is how an \"evil twin\" hotspot lures devices that remember the network's " +
                        "name, so it can read or tamper with their traffic.",
                    remediation = "Stay on the secured network and do not connect to the copy. If your device " +
                        "ever drops to it, forget the network and reconnect choosing the secured one; " +
                        "tell whoever runs the network.",
                    evidence = mapOf("ssid" to mine, "lookalike" to twins.joinToString(",") { it.security.name }),
                )
            )
        }
    }

    /**
     * Reports any configured automatic proxy script, with severity raised when the script is
     * fetched from elsewhere.
     */
    val AutoProxyScript: BaseRule = object : BaseRule(
        id = "DSK-NET-013",
        category = Category.NETWORK,
        description = "Web traffic is not routed through an automatic proxy script",
        platforms = Platforms.DESKTOP_ONLY
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            if (d.proxySettingsRead != true) return@facts RuleOutcome.NotApplicable
            // A null or blank URL means no script is configured, which passes.
            val pac = d.autoProxyConfigUrl?.takeIf { it.isNotBlank() }
                ?: return@facts RuleOutcome.Pass
            // A file: script is fetched over the network only when it names another machine, as
            // in file://server/share/p.pac; file:///C:/p.pac and file://C:/p.pac are on this disk.
            val remote = pac.startsWith("http://", true) || REMOTE_FILE.containsMatchIn(pac)
            RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = if (remote) Severity.MEDIUM else Severity.LOW,
                    title = "Web traffic is routed by a proxy script",
                    detail = "This computer asks $pac which proxy to use for every website. If your " +
                        "workplace set this, it is normal. If not, whoever controls that script can see " +
                        "and redirect your browsing." +
                        if (remote) " The script itself is fetched without encryption, so anyone on the " +
                            "network path could swap it." else "",
                    remediation = "If you did not set this and no employer manages this computer: " +
                        "Settings > Network & internet > Proxy, turn off \"Use setup script\".",
                    evidence = mapOf("pac" to pac),
                )
            )
        }
    }

    /**
     * Lists all four rules in one place so they can be registered together.
     */
    val ALL: List<Rule> = listOf(RouterImpersonation, HostsRedirect, EvilTwin, AutoProxyScript)

    private val REMOTE_FILE = Regex("^file://(?!/|[a-z]:|localhost/)", RegexOption.IGNORE_CASE)

    /** Names whose redirection is a real security problem rather than a dev convenience. */
    private val SENSITIVE = listOf(
        "microsoft", "windowsupdate", "windows.com", "live.com", "office", "outlook", "msftconnect",
        "google", "gmail", "apple", "icloud", "facebook", "instagram", "whatsapp",
        "amazon", "paypal", "bank", "fnb", "absa", "nedbank", "standardbank", "capitec", "investec",
        "defender", "avast", "avg", "kaspersky", "norton", "mcafee", "eset", "sophos", "malwarebytes",
    )

    /**
     * Shared gate for every rule: the body runs only when desktop facts exist, so rule bodies
     * never handle a null DesktopFacts.
     */
    private fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome): RuleOutcome {
        val d = s.desktop ?: return RuleOutcome.NotApplicable
        return body(d)
    }

    /**
     * Returns null when the connection is true or unknown, so callers short-circuit only on a
     * definite "not connected".
     */
    private fun offline(d: DesktopFacts): RuleOutcome? = if (d.networkConnected == false) {
        RuleOutcome.DoesNotApply(
            "This computer was not connected to any network during the scan, so there was no network " +
                "to inspect."
        )
    } else null

    /**
     * Exact string comparison, so other spellings of the same address are not treated as sinks.
     */
    private fun isSink(ip: String) =
        ip == "0.0.0.0" || ip == "::" || ip == "::1" || ip == "::0" || ip.startsWith("127.")

    /** Ordering for "weaker than": higher number = stronger. -1 = unknown. */
    private fun strength(sec: WifiSecurity): Int = when (sec) {
        // Numeric ranks used by EvilTwin's comparison. WPA and OWE share rank 2, so neither counts
        // as weaker than the other.
        WifiSecurity.OPEN -> 0
        WifiSecurity.WEP -> 1
        WifiSecurity.WPA, WifiSecurity.OWE -> 2
        WifiSecurity.WPA2 -> 3
        WifiSecurity.WPA3 -> 4
        WifiSecurity.UNKNOWN -> -1
    }
}
