/*
 * Defines the desktop security checks as singleton rule objects. Each check reads one or more
 * fields of the snapshot's desktop facts and returns Pass, a Fail carrying one or more findings,
 * or one of two not-applicable outcomes. Every check goes through the private facts helper, which
 * returns NotApplicable when the snapshot has no desktop facts and otherwise hands the
 * DesktopFacts to the rule body. Inside a body, return@facts ends only that lambda, and its value
 * becomes the check's result. Severity, weight multiplier, evidence and message text are chosen
 * from the collected values, and ALL gathers the rules into one list.
 */
package com.seldador.core.rules

import com.seldador.core.intel.EolCatalog
import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity

/**
 * Windows, macOS and Linux rules.
 *
 * A signal the scan could not collect (null field) makes a rule not applicable
 * rather than a failure.
 */
object DesktopRules {

    /**
     * Passes only when the firewall reports enabled and no profile is listed as off. Enabled with
     * some profiles off is a partial failure at MEDIUM, and disabled is HIGH whatever the profile
     * list holds. For example, enabled=false with profiles [Public] gives HIGH and the "switched
     * off" wording, while the evidence still records Public.
     */
    val FirewallOff: BaseRule = object : BaseRule(
        id = "DSK-FW-001",
        category = Category.NETWORK,
        description = "Firewall is protecting this machine",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val enabled = d.firewallEnabled ?: return@facts RuleOutcome.NotApplicable
            // A null profile list counts as empty, so a scan that knows the firewall is on but has
            // no per-profile state passes this rule.
            val off = d.firewallProfilesOff ?: emptyList()
            // A null firewallEnabled has already returned NotApplicable above, so from here on
            // both branches see a real boolean.
            if (enabled && off.isEmpty()) RuleOutcome.Pass
            else {
                // partial can only be true with enabled=true and a non-empty list, because that
                // pair is the only case the pass branch leaves besides enabled=false. Enabled with
                // [Public, Private] gives MEDIUM and "Firewall is off for: Public, Private".
                val partial = enabled && off.isNotEmpty()
                val severity = if (partial) Severity.MEDIUM else Severity.HIGH
                // The evidence joins the off profiles with plain commas, and it is an empty string
                // when none were listed.
                RuleOutcome.Fail(
                    Finding(
                        id,
                        category,
                        severity,
                        if (partial) "Firewall is off for: ${off.joinToString(", ")}"
                        else "The firewall is switched off",
                        if (partial)
                            "The firewall is running, but not for ${off.joinToString(" or ")}. " +
                                "That is usually the profile in use on public Wi-Fi, so it is " +
                                "off exactly when it matters most."
                        else "Any service running on this machine is reachable by every other " +
                            "device on the same network. On a home network that is your " +
                            "household; on cafe or hotel Wi-Fi it is everyone in the building.",
                        when (d.os) {
                            // This when is an expression with no else, so it must cover every
                            // DesktopOs value. Adding a value to that type stops the file
                            // compiling until each OS-specific when here gets a branch for it.
                            DesktopOs.WINDOWS -> "Windows Security, then Firewall & network " +
                                "protection: turn it on for every profile, especially Public."
                            DesktopOs.MACOS -> "System Settings, then Network, then Firewall: " +
                                "turn it on."
                            DesktopOs.LINUX -> "Enable your firewall, for example `sudo ufw " +
                                "enable` or `sudo systemctl enable --now firewalld`."
                        },
                        evidence = mapOf("profilesOff" to off.joinToString(",")),
                    )
                )
            }
        }
    }

    /**
     * Produces one finding per enabled remote-access service, so a single Fail can carry several
     * findings that share this rule id but differ in subjectId. A null service list means the
     * signal was not collected and gives NotApplicable. An empty list, or one where no service is
     * enabled, passes.
     */
    val RemoteAccessEnabled: BaseRule = object : BaseRule(
        id = "DSK-RMT-001",
        category = Category.NETWORK,
        description = "No remote-control service is accepting connections",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val services = d.remoteAccessServices ?: return@facts RuleOutcome.NotApplicable
            // Disabled services are dropped before anything is reported, so they never appear in
            // findings or evidence.
            val on = services.filter { it.enabled }
            // An empty list from the filter is the only way to pass. Any enabled entry, hardened
            // or not, produces a Fail.
            if (on.isEmpty()) RuleOutcome.Pass
            else RuleOutcome.Fail(
                on.map { svc ->
                    val hardened = svc.hardened == true
                    // hardened is true only when the field is exactly true. Both null and false
                    // give HIGH and the stronger wording, so an unknown hardening state is
                    // reported like an unhardened one. A hardened service still fails, but at LOW
                    // with milder advice.
                    Finding(
                        id,
                        category,
                        if (hardened) Severity.LOW else Severity.HIGH,
                        "${svc.name} is accepting incoming connections",
                        if (hardened)
                            "${svc.name} is enabled but requires authentication before a " +
                                "session starts, which blocks the automated attempts. Worth " +
                                "confirming you still need it."
                        else "${svc.name} lets someone connect to this machine over the " +
                            "network and control it. Services like this are scanned for " +
                            "continuously and attacked with lists of leaked passwords.",
                        if (hardened) "If you no longer use ${svc.name}, turn it off."
                        else "Turn ${svc.name} off unless you actively use it. If you need " +
                            "it, require multi-factor or key-based sign-in and do not expose " +
                            "it to the internet.",
                        subjectId = svc.name,
                        evidence = buildMap {
                            // Port and hardened go into the evidence only when known, so the
                            // evidence keys can differ between services. A service with neither
                            // value gets an empty map.
                            svc.port?.let { put("port", it.toString()) }
                            // The evidence stores the raw boolean as text, so a known-unhardened
                            // service shows "false", while an unknown one has no hardened key at
                            // all.
                            svc.hardened?.let { put("hardened", it.toString()) }
                        },
                    )
                }
            )
        }
    }

    /**
     * Reports listeners exposed beyond this machine as a single finding that lists them all. A
     * fixed set of local discovery and file-sharing ports is left out before anything is counted.
     */
    val PubliclyBoundServices: BaseRule = object : BaseRule(
        id = "DSK-PORT-001",
        category = Category.NETWORK,
        description = "No unexpected service is listening to the whole network",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Local discovery and file-sharing ports that are not reported.
        private val EXPECTED = setOf(
            5353,   // mDNS
            1900,   // SSDP
            5355,   // LLMNR
            137, 138, 139, 445, // NetBIOS / SMB
            3702,   // WS-Discovery
        )

        // A null listeningPorts gives NotApplicable even when reachableFromNetwork is present,
        // because that field is checked first.
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val ports = d.listeningPorts ?: return@facts RuleOutcome.NotApplicable

            // When the scan knows which listeners are reachable from the network, that list is used;
            // otherwise it falls back to the listeners bound to every interface.
            val reachable = d.reachableFromNetwork
            // When reachable is non-null it is used as-is, even if empty, so an empty reachable
            // list passes whatever is bound. As an example, listeners 22 (sshd), 445 and a second
            // 22 reduce to [22]. 445 is expected, distinctBy keeps the first entry for each port,
            // and sortedBy fixes the order used in the message and evidence.
            val exposed = (reachable ?: ports.filter { it.isPubliclyBound })
                .filter { it.port !in EXPECTED }
                .distinctBy { it.port }
                .sortedBy { it.port }
            // An empty result after filtering passes here, so the severity and message code below
            // always sees at least one port.
            if (exposed.isEmpty()) return@facts RuleOutcome.Pass

            // Each entry shows its process in parentheses when known, for example "22 (sshd),
            // 8080". This same string is embedded in the explanation.
            val listed = exposed.joinToString(", ") { p ->
                if (p.process != null) "${p.port} (${p.process})" else p.port.toString()
            }
            // Severity moves from LOW to MEDIUM at four or more distinct ports, so three gives LOW
            // and four gives MEDIUM. The title's wording depends on whether the reachability list
            // was used, but the explanation and remedy are the same in both cases.
            RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    if (exposed.size >= 4) Severity.MEDIUM else Severity.LOW,
                    if (reachable != null)
                        "${exposed.size} service(s) are reachable from the network"
                    else
                        "${exposed.size} service(s) are listening to the whole network",
                    "These are listening on every network interface rather than only " +
                        "on this machine: $listed. That is fine at home behind a " +
                        "router, and not fine on shared Wi-Fi.",
                    "Close anything you do not recognise, and make sure the firewall " +
                        "is on for public networks.",
                    evidence = mapOf("ports" to exposed.joinToString(",") { it.port.toString() }),
                )
            )
        }
    }

    /**
     * A single boolean check: null gives NotApplicable, true passes, and false fails at HIGH with
     * OS-specific advice.
     */
    val RealtimeProtectionOff: BaseRule = object : BaseRule(
        id = "DSK-AV-001",
        category = Category.DEVICE_INTEGRITY,
        description = "Real-time malware protection is running",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val realtime = d.antivirusRealtimeEnabled ?: return@facts RuleOutcome.NotApplicable
            // Only a false value reaches Fail, and its severity is fixed rather than derived from
            // any other field.
            if (realtime) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.HIGH,
                    "Real-time malware protection is switched off",
                    "Files are not being checked as they are opened or downloaded. This " +
                        "is often switched off temporarily to install something, and then " +
                            "never switched back on.",
                    when (d.os) {
                        DesktopOs.WINDOWS -> "Windows Security, then Virus & threat " +
                            "protection: turn Real-time protection back on."
                        DesktopOs.MACOS -> "Re-enable your security software, and confirm " +
                            "Gatekeeper is on."
                        DesktopOs.LINUX -> "Re-enable on-access scanning in your security " +
                            "software."
                    },
                    evidence = buildMap {
                        // The product name goes into the evidence only when the scan found one.
                        // Without it the evidence map is empty.
                        d.antivirusProduct?.let { put("product", it) }
                    },
                )
            )
        }
    }

    /**
     * Up to ACCEPTABLE_DAYS passes, so an age of 7 passes and 8 fails at LOW. From 30 days the
     * severity is MEDIUM, and from 90 days the weight multiplier rises to 1.5. For example, 45
     * days gives MEDIUM with weight 1.0, and 120 days gives MEDIUM with weight 1.5.
     */
    val StaleSignatures: BaseRule = object : BaseRule(
        id = "DSK-AV-002",
        category = Category.DEVICE_INTEGRITY,
        description = "Malware definitions are current",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // This limit is inclusive: an age equal to it passes.
        private val ACCEPTABLE_DAYS = 7

        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val age = d.antivirusSignatureAgeDays ?: return@facts RuleOutcome.NotApplicable
            // The age is also inserted into the title and explanation, so a failing result always
            // shows the exact day count, for example "Malware definitions are 12 days old".
            if (age <= ACCEPTABLE_DAYS) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    if (age >= 30) Severity.MEDIUM else Severity.LOW,
                    "Malware definitions are $age days old",
                    "The scanner is running, but it is looking for last month's " +
                        "threats. Definitions normally update daily; $age days usually " +
                            "means updates are failing rather than merely late.",
                    "Check for updates by hand. If that fails, the failure is itself " +
                        "worth investigating: malware disables updates.",
                    weightMultiplier = if (age >= 90) 1.5 else 1.0,
                    evidence = mapOf("ageDays" to age.toString()),
                )
            )
        }
    }

    /**
     * The title names the OS's own check with the same exhaustive when on d.os that selects the
     * remedy, so an OS value added to DesktopOs needs both branches. No evidence argument is
     * passed here.
     */
    val AppReputationOff: BaseRule = object : BaseRule(
        id = "DSK-REP-001",
        category = Category.APP_HYGIENE,
        description = "Downloaded programs are checked before they run",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val on = d.appReputationEnabled ?: return@facts RuleOutcome.NotApplicable
            // Only an explicit false fails, always at MEDIUM. A true value passes and a null value
            // has already returned NotApplicable.
            if (on) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.MEDIUM,
                    "${when (d.os) {
                        DesktopOs.WINDOWS -> "SmartScreen"
                        DesktopOs.MACOS -> "Gatekeeper"
                        DesktopOs.LINUX -> "Package signature checking"
                    }} is switched off",
                    "Programs you download will start without any warning, even ones the " +
                        "system has never seen before and cannot attribute to anyone. This is " +
                        "the warning that stops most accidental installs.",
                    when (d.os) {
                        DesktopOs.WINDOWS -> "Windows Security, then App & browser control: turn " +
                            "on Reputation-based protection."
                        DesktopOs.MACOS -> "System Settings, then Privacy & Security: allow apps " +
                            "from the App Store and identified developers."
                        DesktopOs.LINUX -> "Re-enable signature verification for your package " +
                            "manager, and stop installing packages with checks bypassed."
                    },
                )
            )
        }
    }

    /**
     * A fixed MEDIUM failure when Secure Boot is reported off. Its evidence records only the OS
     * display name.
     */
    val SecureBootOff: BaseRule = object : BaseRule(
        id = "DSK-BOOT-001",
        category = Category.DEVICE_INTEGRITY,
        description = "Secure Boot is enabled",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val on = d.secureBootEnabled ?: return@facts RuleOutcome.NotApplicable
            // The remedy text warns about dual-boot setups. The rule itself does not look at what
            // else is installed.
            if (on) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.MEDIUM,
                    "Secure Boot is off",
                    "The machine does not verify the software that loads before the " +
                        "operating system does. Malware that installs itself there survives " +
                            "reinstalling the operating system entirely.",
                    "Turn Secure Boot on in the firmware (UEFI) settings. On a dual-" +
                        "boot machine this can stop the other system booting, so check what " +
                        "else is installed first.",
                    evidence = mapOf("os" to d.os.displayName),
                )
            )
        }
    }

    /**
     * Checks the OS before the field. Non-macOS machines get DoesNotApply with a reason, which is
     * different from the NotApplicable returned when a macOS scan could not read the SIP state.
     * Checking the OS first means a Windows or Linux snapshot is never judged on this field,
     * whatever it holds.
     */
    val SystemIntegrityProtectionOff: BaseRule = object : BaseRule(
        id = "DSK-SIP-001",
        category = Category.DEVICE_INTEGRITY,
        description = "System Integrity Protection is enabled",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            if (d.os != DesktopOs.MACOS) return@facts RuleOutcome.DoesNotApply(
                "System Integrity Protection is a macOS feature. Windows and Linux do not " +
                    "have it."
            )
            // Only reached on macOS, so a null value here means the signal could not be collected
            // on a machine that does have SIP.
            val on = d.systemIntegrityProtectionEnabled ?: return@facts RuleOutcome.NotApplicable
            if (on) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.HIGH,
                    "System Integrity Protection is disabled",
                    "SIP stops even an administrator from modifying the operating " +
                        "system itself. Turning it off requires booting into recovery, so " +
                        "it is never accidental, but people forget to turn it back on " +
                            "afterwards.",
                    "Reboot into Recovery, open Terminal, run `csrutil enable`, then " +
                        "restart.",
                )
            )
        }
    }

    /**
     * A plain boolean rule: true passes, false fails at MEDIUM with no evidence, and null gives
     * NotApplicable.
     */
    val AutomaticUpdatesOff: BaseRule = object : BaseRule(
        id = "DSK-UPD-001",
        category = Category.OS_CURRENCY,
        description = "Security updates install automatically",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val on = d.automaticUpdatesEnabled ?: return@facts RuleOutcome.NotApplicable
            if (on) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.MEDIUM,
                    "Updates are not installing on their own",
                    "Fixes for actively exploited flaws only protect you once installed. " +
                        "Updating by hand works right up until the month you are busy.",
                    "Turn automatic updates back on, and set an active-hours window if " +
                        "surprise restarts are the reason they were switched off.",
                )
            )
        }
    }

    /**
     * Zero pending updates passes. One to four gives MEDIUM and five or more gives HIGH, so a
     * count of 4 is MEDIUM and 5 is HIGH. The count appears in the title and the evidence.
     */
    val PendingSecurityUpdates: BaseRule = object : BaseRule(
        id = "DSK-UPD-002",
        category = Category.OS_CURRENCY,
        description = "No security updates are waiting to install",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val pending = d.pendingSecurityUpdates ?: return@facts RuleOutcome.NotApplicable
            if (pending == 0) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    if (pending >= 5) Severity.HIGH else Severity.MEDIUM,
                    "$pending security update(s) are waiting",
                    "These have been offered or downloaded and not applied. What each one fixes " +
                        "is public information, which is exactly what makes an unpatched machine " +
                            "worth attacking.",
                    "Install them and restart. If a restart keeps being postponed, schedule " +
                            "one now.",
                    evidence = mapOf("pending" to pending.toString()),
                )
            )
        }
    }

    /**
     * Up to 60 days since the last update passes. From 61 to 179 days is MEDIUM, and from 180 days
     * it is HIGH. The weight multiplier becomes 1.5 from 365 days, so 200 days gives HIGH with
     * weight 1.0 and 400 days gives HIGH with weight 1.5.
     */
    val UpdateStalled: BaseRule = object : BaseRule(
        id = "DSK-UPD-003",
        category = Category.OS_CURRENCY,
        description = "Updates have been applied recently",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // This limit is inclusive: exactly 60 days passes.
        private val ACCEPTABLE_DAYS = 60

        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val days = d.daysSinceLastUpdate ?: return@facts RuleOutcome.NotApplicable
            // This rule reads only daysSinceLastUpdate. It does not consult
            // automaticUpdatesEnabled, even though the explanation describes updates as switched
            // on.
            if (days <= ACCEPTABLE_DAYS) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    if (days >= 180) Severity.HIGH else Severity.MEDIUM,
                    "Nothing has been updated for $days days",
                    "Even with automatic updates switched on, nothing has actually installed " +
                        "in $days days. That usually means the update service is broken, out of " +
                        "disk space, or has been disabled by something else.",
                    "Run an update check by hand and read the error it gives. A silently " +
                        "failing updater deserves more attention than a late one.",
                    weightMultiplier = if (days >= 365) 1.5 else 1.0,
                    evidence = mapOf("daysSinceLastUpdate" to days.toString()),
                )
            )
        }
    }


    /**
     * Any account without a password fails at CRITICAL, the only CRITICAL severity among these
     * rules. All account names go into one finding rather than one finding per account.
     */
    val PasswordlessAccount: BaseRule = object : BaseRule(
        id = "DSK-ACC-001",
        category = Category.ACCOUNT_SECURITY,
        description = "Every account needs a password to sign in",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val open = d.passwordlessAccounts ?: return@facts RuleOutcome.NotApplicable
            // An empty list passes. A null list has already returned NotApplicable, so "none
            // found" and "not checked" stay distinct.
            if (open.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.CRITICAL,
                    "${open.size} account(s) sign in with no password",
                    "Anyone with the machine in front of them can sign in as " +
                        "${open.joinToString(", ")} without knowing anything at all. An account with " +
                            "no password also cannot protect anything encrypted with it.",
                    "Set a password on each of these accounts, or delete the ones nobody uses.",
                    evidence = mapOf("accounts" to open.joinToString(",")),
                )
            )
        }
    }

    /**
     * Passes when the current session is not an administrator. The evidence holds only the number
     * of administrator accounts, and only when that list was collected.
     */
    val DailyDriverIsAdmin: BaseRule = object : BaseRule(
        id = "DSK-ADM-001",
        category = Category.ACCOUNT_SECURITY,
        description = "Everyday account does not hold administrator rights",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val admin = d.sessionIsAdministrator ?: return@facts RuleOutcome.NotApplicable
            // The pass condition is inverted: a true sessionIsAdministrator is the failing case.
            if (!admin) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.MEDIUM,
                    "You are signed in as an administrator",
                    "Anything you run inherits the power to change the whole system. Most " +
                        "malware that gets a foothold only becomes serious at this point; on a " +
                            "standard account it usually cannot.",
                    "Create a second account for day-to-day use and keep the administrator one " +
                            "for installing things. It is a mild inconvenience and it removes a whole " +
                            "class of damage.",
                    evidence = buildMap { d.administratorAccounts?.let { put("administrators", it.size.toString()) } },
                )
            )
        }
    }

    /**
     * A true guestAccountEnabled is the failing case. The finding is LOW and carries no evidence.
     */
    val GuestAccountEnabled: BaseRule = object : BaseRule(
        id = "DSK-ACC-002",
        category = Category.ACCOUNT_SECURITY,
        description = "The guest account is disabled",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val on = d.guestAccountEnabled ?: return@facts RuleOutcome.NotApplicable
            if (!on) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.LOW,
                    "The guest account is enabled",
                    "Guest gives anyone a way onto the machine without a password. It is off " +
                        "by default, so something turned it on.",
                    "Disable the guest account unless you are deliberately sharing this " +
                            "machine with strangers.",
                )
            )
        }
    }

    /**
     * Passes when lock on wake is enabled. false fails at MEDIUM and null gives NotApplicable.
     */
    val LockOnWakeOff: BaseRule = object : BaseRule(
        id = "DSK-LOCK-001",
        category = Category.ACCOUNT_SECURITY,
        description = "A password is required when the screen wakes",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val locked = d.lockOnWakeEnabled ?: return@facts RuleOutcome.NotApplicable
            if (locked) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.MEDIUM,
                    "The screen unlocks without a password",
                    "A sign-in password only protects the machine while it is asking for one. " +
                        "Waking this machine from sleep goes straight back to your desktop.",
                    "Turn on the option to require a password when the screen wakes, and set " +
                            "the delay to a minute or less.",
                )
            )
        }
    }

    /**
     * Reports only entries explicitly marked as not signed by a known vendor, one MEDIUM finding
     * each, and at most MAX_REPORTED of them in the order the scan listed them. For example, 8
     * unsigned entries produce 5 findings, and the other 3 do not appear anywhere in the outcome.
     */
    val UnsignedAutoRuns: BaseRule = object : BaseRule(
        id = "DSK-AUTO-001",
        category = Category.APP_HYGIENE,
        description = "Programs that start automatically are recognised",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        // Upper bound on the number of findings reported.
        private val MAX_REPORTED = 5

        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val entries = d.autoRunEntries ?: return@facts RuleOutcome.NotApplicable
            // Entries whose signature status is unknown (null) are not reported.
            val unsigned = entries.filter { it.signedByKnownVendor == false }
            // The Pass or Fail decision uses the full unsigned list. The cap applies only to how
            // many findings are built.
            if (unsigned.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                unsigned.take(MAX_REPORTED).map { entry ->
                    Finding(
                        id,
                        category,
                        Severity.MEDIUM,
                        "\"${entry.name}\" starts automatically and is not signed",
                        "It is configured at ${entry.location} and runs every time you sign " +
                            "in, without a verifiable publisher. Legitimate small tools are often " +
                                "unsigned too, but this is where things that want to persist put " +
                                "themselves.",
                        "If you do not recognise it, stop it starting automatically, and look " +
                                "up the file it runs before deleting anything.",
                        subjectId = entry.name,
                        evidence = buildMap {
                            // location is always put into the evidence, while command is added
                            // only when the scan recorded one.
                            put("location", entry.location)
                            entry.command?.let { put("command", it) }
                        },
                    )
                }
            )
        }
    }

    /**
     * Looks up each installed program in EolCatalog by name and version. Matches are paired with
     * their catalog entry, and the first five pairs become HIGH findings whose text comes from the
     * entry's product, endedYear and why fields.
     */
    val EndOfLifeSoftware: BaseRule = object : BaseRule(
        id = "DSK-SW-001",
        category = Category.APP_HYGIENE,
        description = "No software is past its security support",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val programs = d.installedPrograms ?: return@facts RuleOutcome.NotApplicable
            // mapNotNull drops programs with no catalog match, so dead keeps installation order
            // and holds only programs that matched.
            val dead = programs.mapNotNull { p -> EolCatalog.match(p.name, p.version)?.let { p to it } }
            // An empty installed-programs list passes, the same as a list with no matches.
            if (dead.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                dead.take(5).map { (program, entry) ->
                    Finding(
                        id,
                        category,
                        Severity.HIGH,
                        "${program.name} no longer gets security fixes",
                        "${entry.product} has been unsupported since ${entry.endedYear}. ${entry.why}",
                        "Uninstall it if you can. If something still needs it, find out what and " +
                                "replace that instead.",
                        subjectId = program.name,
                        evidence = buildMap {
                            put("product", entry.product)
                            put("endedYear", entry.endedYear.toString())
                            program.version?.let { put("version", it) }
                        },
                    )
                }
            )
        }
    }

    /**
     * Shares installedPrograms with the end-of-life rule, so one program can produce findings in
     * both rules.
     */
    val UnattributedUserInstall: BaseRule = object : BaseRule(
        id = "DSK-SW-002",
        category = Category.APP_HYGIENE,
        description = "Installed software says who made it",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val programs = d.installedPrograms ?: return@facts RuleOutcome.NotApplicable
            // A program is flagged only when its location is user-writable and its publisher is
            // null or blank, where whitespace alone counts as blank. Either condition on its own
            // passes, and at most five programs are reported.
            val suspect = programs.filter { it.userWritableLocation && it.publisher.isNullOrBlank() }
            // When the install location is unknown, the explanation falls back to the words "a
            // user folder".
            if (suspect.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                suspect.take(5).map { program ->
                    Finding(
                        id,
                        category,
                        Severity.MEDIUM,
                        "\"${program.name}\" names no publisher",
                        "It is installed at ${program.installLocation ?: "a user folder"}, which " +
                            "needs no administrator permission, and it does not say who made it. " +
                            "Ordinary software fills that in; software that would rather not be noticed " +
                                "often does not.",
                        "If you did not install it deliberately, uninstall it and look the name " +
                                "up first.",
                        subjectId = program.name,
                        evidence = buildMap {
                            program.installLocation?.let { put("location", it) }
                            program.version?.let { put("version", it) }
                        },
                    )
                }
            )
        }
    }

    /**
     * Unlike the other OS-aware rules, this one does not branch on d.os, so its message and remedy
     * text are fixed.
     */
    val AutoRunOnRemovable: BaseRule = object : BaseRule(
        id = "DSK-USB-001",
        category = Category.DEVICE_INTEGRITY,
        description = "Programs cannot auto-run from a USB stick",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val blocked = d.autoRunBlockedForRemovable ?: return@facts RuleOutcome.NotApplicable
            // The evidence value is a constant "false" because this branch is reached only when
            // blocked is false.
            if (blocked) RuleOutcome.Pass else RuleOutcome.Fail(
                Finding(
                    id,
                    category,
                    Severity.HIGH,
                    "Programs can start themselves from a plugged-in drive",
                    "The AutoRun policy on this computer has been changed from the Windows " +
                        "default to allow removable drives to run a program the moment they are " +
                        "connected. Windows turned that off in 2011 because it was how USB " +
                        "worms spread, so something here turned it back on.",
                    "Set AutoPlay back to the default: Settings, then Bluetooth & devices, " +
                        "then AutoPlay, and choose to take no action for removable drives.",
                    evidence = mapOf("autoRunBlockedForRemovable" to "false"),
                )
            )
        }
    }

    /**
     * Beyond the null case there are three results. An empty drive list gives DoesNotApply,
     * explaining that nothing was plugged in. Drives that are all encrypted, or of unknown
     * encryption, pass. Up to four drives explicitly marked unencrypted each get one MEDIUM
     * finding keyed by drive letter.
     */
    val UnencryptedRemovableDrive: BaseRule = object : BaseRule(
        id = "DSK-USB-002",
        category = Category.ACCOUNT_SECURITY,
        description = "Attached removable drives are encrypted",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot) = facts(s) { d ->
            val drives = d.removableDrives ?: return@facts RuleOutcome.NotApplicable
            // An empty list is treated differently from a null one: null means the signal was not
            // collected, and empty means it was collected with nothing to check.
            if (drives.isEmpty()) return@facts RuleOutcome.DoesNotApply(
                "No removable drive was plugged in during the scan, so there was nothing to " +
                    "check. Plug one in and scan again to check it."
            )
            // encrypted == false excludes null, so a drive whose encryption state is unknown is
            // neither reported nor counted against a pass.
            val open = drives.filter { it.encrypted == false }
            // Each explanation names the drive as "\"Backup\" (E:)" when it has a label, and
            // otherwise as "The drive at E:".
            if (open.isEmpty()) RuleOutcome.Pass else RuleOutcome.Fail(
                open.take(4).map { drive ->
                    Finding(
                        id,
                        category,
                        Severity.MEDIUM,
                        "Drive ${drive.letter} is not encrypted",
                        "${drive.label?.let { "\"$it\" (${drive.letter})" } ?: "The drive " +
                            "at ${drive.letter}"} is readable by any computer it is plugged into. " +
                            "A memory stick is the easiest thing you own to lose, and whoever finds " +
                                "it does not need your password to read it.",
                        "Right-click the drive and choose Turn on BitLocker, then keep the " +
                                "recovery key somewhere other than the drive itself.",
                        subjectId = drive.letter,
                        evidence = buildMap {
                            // The label and file system go into the evidence only when known, so
                            // an unlabelled drive of unknown format has an empty evidence map.
                            drive.label?.let { put("label", it) }
                            drive.fileSystem?.let { put("fileSystem", it) }
                        },
                    )
                }
            )
        }
    }

    /**
     * Lists the twenty rules declared above, in declaration order. A new rule object is not run by
     * anything that uses this list until it is added here.
     */
    val ALL: List<Rule> = listOf(
        FirewallOff, RemoteAccessEnabled, PubliclyBoundServices,
        RealtimeProtectionOff, StaleSignatures, AppReputationOff,
        SecureBootOff, SystemIntegrityProtectionOff,
        AutomaticUpdatesOff, PendingSecurityUpdates, UpdateStalled,
        PasswordlessAccount, DailyDriverIsAdmin, GuestAccountEnabled, LockOnWakeOff,
        UnsignedAutoRuns, EndOfLifeSoftware, UnattributedUserInstall,
        AutoRunOnRemovable, UnencryptedRemovableDrive,
    )

    /**
     * Every check uses this helper. A snapshot without a desktop section yields NotApplicable
     * before the body runs, so rule bodies can read d without a null check. Because the function
     * is inline, the lambda is inlined at each call site rather than allocated.
     */
    private inline fun facts(
        s: DeviceSnapshot,
        body: (DesktopFacts) -> RuleOutcome,
    ): RuleOutcome {
        // A snapshot without desktop facts evaluates as NotApplicable.
        val d = s.desktop ?: return RuleOutcome.NotApplicable
        // Whatever the body returns, including the early outcomes from return@facts, is passed
        // back unchanged as the check's result.
        return body(d)
    }
}
