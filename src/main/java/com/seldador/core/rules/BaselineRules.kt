/*
 * Evaluates a desktop device snapshot against a fixed set of computer-wide hardening checks and
 * turns each result into a RuleOutcome. Each rule is an anonymous BaseRule object that carries an
 * id, a category, a short title and the desktop-only platform marker. Its check method reads
 * nullable facts through the private facts helper, which supplies the snapshot's desktop facts.
 * Missing facts give NotApplicable, a satisfied check gives Pass, and a problem gives Fail
 * carrying one or more Findings with severity, advice and string evidence. ALL gathers every rule
 * defined here into one list.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopFacts
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.core.rules.RuleOutcome.DoesNotApply
import com.seldador.core.rules.RuleOutcome.Fail
import com.seldador.core.rules.RuleOutcome.NotApplicable
import com.seldador.core.rules.RuleOutcome.Pass

/**
 * Checks about the computer as a whole: isolation features, file sharing,
 * account lockout, service wiring.
 */
object BaselineRules {

    // --- Memory integrity / Credential Guard ---

    val MemoryIntegrityOff: BaseRule = object : BaseRule(
        "DSK-VBS-001",
        Category.DEVICE_INTEGRITY,
        "Memory integrity protects the Windows core",
        Platforms.DESKTOP_ONLY,
    ) {
        // Runs only on desktop facts with hardening data; any missing piece yields NotApplicable
        // rather than a failure.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // The branches are tried top to bottom, so their order decides the outcome when
            // several facts are set together.
            when {
                // A running feature passes even if availability is reported false or unknown,
                // because this branch is checked first.
                h.memoryIntegrityRunning == true -> Pass
                // Availability is checked before the running flag, so hardware that cannot run the
                // feature is never reported as switched off.
                h.memoryIntegrityAvailable == false -> NotApplicable
                // Reaching here means availability is true or unknown. An unknown running state
                // stays NotApplicable, so only a definite false falls through to Fail. For
                // example, available = null with running = false fails, while available = null
                // with running = null does not.
                h.memoryIntegrityRunning == null -> NotApplicable
                else -> Fail(Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Memory integrity is switched off",
                    detail = "This computer can run memory integrity, which stops a malicious " +
                        "driver from planting code in the core of Windows, but it is off. New Windows " +
                        "11 installations turn it on by default; it is usually switched off because " +
                        "an old driver was incompatible with it.",
                    remediation = "Open Windows Security → Device security → Core isolation details and " +
                        "turn on Memory integrity. If Windows names an incompatible driver, updating " +
                        "or removing that driver is the fix. It needs a restart.",
                    evidence = mapOf("memoryIntegrityRunning" to "false"),
                ))
            }
        }
    }

    /**
     * Unlike the other checks, this one can return DoesNotApply with a user-facing explanation
     * when the Windows edition cannot offer the feature at all.
     */
    val CredentialGuardOff: BaseRule = object : BaseRule(
        "DSK-VBS-002",
        Category.ACCOUNT_SECURITY,
        "Credential Guard isolates sign-in secrets",
        Platforms.DESKTOP_ONLY,
    ) {
        // Edition support is decided first, and only a supported edition goes on to look at
        // whether the feature is running.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // The nullable Boolean gives three distinct branches, and the when has no else, so
            // each state is handled explicitly.
            when (h.credentialGuardSupportedEdition) {
                // An unknown edition gives no verdict.
                null -> NotApplicable
                // A known unsupported edition is reported as DoesNotApply, which carries a reason,
                // rather than as a plain NotApplicable.
                false -> DoesNotApply(
                    "Credential Guard is not part of Windows Home editions, so there is nothing to " +
                        "turn on here. It is available on Pro, Enterprise and Education.")
                // Only a supported edition reaches the running check. A definite false fails with
                // LOW severity.
                true -> when {
                    // A running state of true passes.
                    h.credentialGuardRunning == true -> Pass
                    // A supported edition with an unknown running state gives no verdict instead
                    // of failing.
                    h.credentialGuardRunning == null -> NotApplicable
                    else -> Fail(Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "Credential Guard is not running",
                        detail = "This edition of Windows can keep sign-in secrets in an isolated " +
                            "area that even malware with full control of the system cannot read. It is " +
                            "not running here. Without it, a program that gains administrator rights " +
                            "can copy the secrets and reuse them on other machines.",
                        remediation = "It is turned on through Group Policy (Device Guard → Turn On " +
                            "Virtualization Based Security → Credential Guard) or by whoever manages " +
                            "this computer. It needs a restart.",
                        evidence = mapOf("credentialGuardRunning" to "false"),
                    ))
                }
            }
        }
    }

    // --- TPM ---

    val NoTpm: BaseRule = object : BaseRule(
        "DSK-TPM-001",
        Category.DEVICE_INTEGRITY,
        "A working security chip (TPM) is present",
        Platforms.DESKTOP_ONLY,
    ) {
        // This rule fails only on a definite report that no working chip was found.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // Matching on the nullable Boolean covers null, true and false without an else branch.
            when (h.tpmWorking) {
                // An unknown TPM state yields no verdict.
                null -> NotApplicable
                // A working chip passes.
                true -> Pass
                // A definite false fails. The text covers a missing chip, one disabled in firmware
                // and one reporting an error, because the single flag cannot tell these apart.
                false -> Fail(Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = "No working security chip (TPM) was found",
                    detail = "The TPM is what lets disk encryption, Windows Hello and secure " +
                        "startup keep their keys out of reach of software. Windows 11 requires one. " +
                        "It is either missing, switched off in the firmware, or reporting an error.",
                    remediation = "Most computers made since 2016 have one that can be switched on in the " +
                        "firmware settings (often called TPM, PTT or fTPM). If it shows an error in " +
                        "Device Manager under Security devices, a firmware update usually fixes it.",
                    evidence = mapOf("tpmWorking" to "false"),
                ))
            }
        }
    }

    // --- Smart App Control ---

    val SmartAppControlOff: BaseRule = object : BaseRule(
        "DSK-SAC-001",
        Category.APP_HYGIENE,
        "Smart App Control blocks untrusted apps",
        Platforms.DESKTOP_ONLY,
    ) {
        // The state is held as a nullable integer code rather than a Boolean.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // The state is bound to a name so the Fail branch can put its exact value into the
            // evidence map.
            when (val state = h.smartAppControlState) {
                // A missing state gives no verdict.
                null -> NotApplicable
                // Only the codes 1 and 2 pass. Any other integer, including 0 or a negative one,
                // reaches the INFO-severity Fail and records that number as the evidence "state".
                1, 2 -> Pass
                else -> Fail(Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.INFO,
                    title = "Smart App Control is off",
                    detail = "Smart App Control blocks programs that are neither signed nor " +
                        "known to be safe. It is off here, as it is on most computers that were " +
                        "upgraded rather than freshly installed. This costs no points: once off, " +
                        "Windows only lets it be turned back on by reinstalling.",
                    remediation = "Nothing to do now. If you ever reset or reinstall Windows, leave it in " +
                        "evaluation mode and it will decide whether it suits you.",
                    evidence = mapOf("state" to state.toString()),
                ))
            }
        }
    }

    // --- Controlled folder access ---

    val ControlledFolderAccessOff: BaseRule = object : BaseRule(
        "DSK-CFA-001",
        Category.DATA_EXPOSURE,
        "Ransomware protection guards your folders",
        Platforms.DESKTOP_ONLY,
    ) {
        // Reads the antivirus posture instead of the hardening facts, so either one being absent
        // makes the rule NotApplicable.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val av = d.antivirusPosture ?: return@facts NotApplicable
            // The posture may be present while this particular setting is unknown, and that case
            // is also NotApplicable.
            val cfa = av.controlledFolderAccess ?: return@facts NotApplicable
            // A false value fails with INFO severity, the lowest level this file uses, which
            // matches the finding's own text that the feature is off by default.
            if (cfa) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.INFO,
                title = "Ransomware protection for your folders is off",
                detail = "Controlled folder access stops unknown programs from changing files in " +
                    "Documents, Pictures and similar folders — the files ransomware encrypts. It is " +
                    "off by default because it also blocks some legitimate programs until you allow " +
                    "them. No points: off is Microsoft's choice.",
                remediation = "Worth turning on if you keep irreplaceable files here without a backup: " +
                    "Windows Security → Virus & threat protection → Manage ransomware protection. " +
                    "Allow a program when Windows says it was blocked.",
                evidence = mapOf("controlledFolderAccess" to "false"),
            ))
        }
    }

    // --- Potentially unwanted applications ---

    val UnwantedAppsAllowed: BaseRule = object : BaseRule(
        "DSK-AV-006",
        Category.APP_HYGIENE,
        "Potentially unwanted apps are blocked",
        Platforms.DESKTOP_ONLY,
    ) {
        // Like the controlled folder check, this reads the antivirus posture rather than the
        // hardening facts.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val av = d.antivirusPosture ?: return@facts NotApplicable
            // An unknown blocking setting gives no verdict, so only a definite false is reported.
            val pua = av.unwantedAppBlocking ?: return@facts NotApplicable
            // A false value fails with LOW severity and records the flag as the string "false" in
            // the evidence.
            if (pua) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "Adware and bundled junk are not being blocked",
                detail = "Windows can block \"potentially unwanted\" software — toolbars, coin " +
                    "miners and installers that sneak extra programs in. Windows 11 turns this on " +
                    "by default; here it is off.",
                remediation = "Windows Security → App & browser control → Reputation-based protection " +
                    "settings → turn on Potentially unwanted app blocking.",
                evidence = mapOf("unwantedAppBlocking" to "false"),
            ))
        }
    }

    // --- Exploit protection ---

    val ExploitMitigationsOff: BaseRule = object : BaseRule(
        "DSK-EXP-001",
        Category.DEVICE_INTEGRITY,
        "System-wide exploit protections are not switched off",
        Platforms.DESKTOP_ONLY,
    ) {
        // The hardening facts hold the names of system-wide mitigations that are switched off, and
        // a null list means they were not collected.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // A null list is NotApplicable, whereas an empty list is a positive result.
            val off = h.exploitMitigationsOff ?: return@facts NotApplicable
            // The same list appears twice in the finding: joined with ", " in the title for
            // reading, and with "," in the evidence. For example, ["DEP", "ASLR"] gives the title
            // "... switched off: DEP, ASLR" and the evidence "DEP,ASLR".
            if (off.isEmpty()) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.MEDIUM,
                title = "Exploit protection has been switched off: ${off.joinToString(", ")}",
                detail = "These protections make it much harder for a malicious document or web " +
                    "page to turn a bug into control of the computer. Windows has them on by default, " +
                    "so someone or something switched them off for every program.",
                remediation = "Windows Security → App & browser control → Exploit protection settings → " +
                    "System settings, and set each one back to \"Use default (On)\".",
                evidence = mapOf("off" to off.joinToString(",")),
            ))
        }
    }

    // --- File sharing ---

    val FileSharingUnprotected: BaseRule = object : BaseRule(
        "DSK-SMB-001",
        Category.NETWORK,
        "File sharing is signed and refuses anonymous shares",
        Platforms.DESKTOP_ONLY,
    ) {
        // Up to three file-sharing settings are combined into one outcome that can hold zero, one
        // or two findings.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // The rule gives up only when all three settings are unknown. If any one is known, the
            // rest are checked individually, and an unknown value never triggers a finding.
            if (h.smbClientRequiresSigning == null &&
                h.smbServerRequiresSigning == null &&
                h.smbInsecureGuestLogons == null) return@facts NotApplicable

            // Collects up to two findings, one per problem. They carry different subjectIds
            // ("insecureGuest", "signing"), so they stay distinct within this one rule.
            val findings = mutableListOf<Finding>()
            // Only a definite true adds the guest-logon finding. Null and false both leave it out.
            if (h.smbInsecureGuestLogons == true) findings += Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "This computer will open network shares that ask for no password",
                detail = "Windows is set to connect to file shares as an anonymous guest. " +
                    "Anyone on the same network can set up such a share, and because nothing is " +
                    "signed, they can also sit in the middle of a connection and swap the files you " +
                    "open. Windows 11 Pro and Enterprise turn this off by default; Home still ships " +
                    "with it on, so on Home this is not a sign anything was changed.",
                remediation = "Unless an old NAS or media box needs it, turn it off: in an administrator " +
                    "PowerShell, Set-SmbClientConfiguration -EnableInsecureGuestLogons \$false. If a " +
                    "device stops working, give it a username and password instead.",
                subjectId = "insecureGuest",
            )

            // Each direction is named only when its signing flag is definitely false, and
            // listOfNotNull drops the others. For example, client = false with server = null gives
            // ["outgoing"], and the title ends "(outgoing)". Both false gives "(outgoing and
            // incoming)".
            val unsigned = listOfNotNull(
                "outgoing".takeIf { h.smbClientRequiresSigning == false },
                "incoming".takeIf { h.smbServerRequiresSigning == false },
            )
            // Both signing directions are reported in one finding with the subjectId "signing",
            // rather than one finding each.
            if (unsigned.isNotEmpty()) findings += Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "File-sharing traffic is not required to be signed (${unsigned.joinToString(" and ")})",
                detail = "Signing proves a file-sharing message was not altered on the way. " +
                    "Without it, someone on the same network can relay or tamper with connections. " +
                    "Windows 11 24H2 requires it by default.",
                remediation = "In an administrator PowerShell: Set-SmbClientConfiguration " +
                    "-RequireSecuritySignature \$true and Set-SmbServerConfiguration " +
                    "-RequireSecuritySignature \$true.",
                subjectId = "signing",
            )

            // If some settings were known but none caused a finding, the rule passes. Otherwise
            // every collected finding goes into one Fail.
            if (findings.isEmpty()) Pass else Fail(findings)
        }
    }

    // --- Printer service exposed to the network ---

    val SharedPrinterSpooler: BaseRule = object : BaseRule(
        "DSK-SPOOL-001",
        Category.NETWORK,
        "The printer service is not shared to the network",
        Platforms.DESKTOP_ONLY,
    ) {
        // The spooler state is checked before the shared-printer count, so a stopped spooler
        // passes without needing the count.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // An unknown spooler state gives no verdict.
            val running = h.printSpoolerRunning ?: return@facts NotApplicable
            // With the spooler stopped, no printer can be served to the network, so the rule
            // passes even if sharedPrinterCount is null.
            if (!running) return@facts Pass
            // A running spooler with an unknown count gives no verdict instead of guessing.
            val shared = h.sharedPrinterCount ?: return@facts NotApplicable
            // A running spooler with nothing shared passes. Any nonzero count falls through to
            // Fail.
            if (shared == 0) return@facts Pass
            // The count is shown in the title and stored as a string in the evidence. For example,
            // 2 shared printers gives "A printer is shared to the network (2)".
            Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "A printer is shared to the network ($shared)",
                detail = "Sharing a printer makes the Windows printer service answer other " +
                    "computers. That service is where the 2021 PrintNightmare flaws were, which let " +
                    "a network visitor run code as the system. Patched, but it is the kind of door " +
                    "worth keeping shut when it is not needed.",
                remediation = "If nobody else prints through this computer, stop sharing: Settings → Printers " +
                    "& scanners → the printer → Printer properties → Sharing, and untick \"Share this " +
                    "printer\".",
                evidence = mapOf("sharedPrinters" to shared.toString()),
            ))
        }
    }

    // --- Account lockout ---

    val NoAccountLockout: BaseRule = object : BaseRule(
        "DSK-PWD-003",
        Category.ACCOUNT_SECURITY,
        "Repeated password guessing locks the account",
        Platforms.DESKTOP_ONLY,
    ) {
        // The account lockout threshold is the number of wrong passwords before a lockout, and the
        // check grades it against the range 1 to 10.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val h = d.hardening ?: return@facts NotApplicable
            // A missing threshold gives no verdict.
            val threshold = h.lockoutThreshold ?: return@facts NotApplicable
            // Only one range passes. The Fail branch then picks its severity and wording by
            // whether the value is exactly zero.
            when {
                // Values from 1 to 10 inclusive pass. For example, 5 or 10 passes, while 0 fails
                // with MEDIUM severity and 11 fails with LOW. Any other value outside the range,
                // including a negative one, takes the LOW-severity wording.
                threshold in 1..10 -> Pass
                else -> Fail(Finding(
                    ruleId = id,
                    category = category,
                    severity = if (threshold == 0) Severity.MEDIUM else Severity.LOW,
                    title = if (threshold == 0) "Passwords can be guessed without limit"
                            else "Accounts only lock after $threshold wrong passwords",
                    detail = if (threshold == 0)
                        "Nothing stops someone trying password after password on a local account " +
                        "— at the keyboard, or over the network if sharing or remote access is on. " +
                        "Windows 11 locks an account after 10 wrong attempts by default; that has " +
                        "been switched off here."
                    else
                        "The limit is higher than Windows' default of 10, which gives someone " +
                        "guessing passwords more attempts than they need.",
                    remediation = "In an administrator Command Prompt: net accounts /lockoutthreshold:10. " +
                        "It only affects local accounts; a Microsoft account is protected by " +
                        "Microsoft's own limits.",
                    evidence = mapOf("lockoutThreshold" to threshold.toString()),
                ))
            }
        }
    }

    // --- Built-in Administrator account ---

    val BuiltinAdministratorEnabled: BaseRule = object : BaseRule(
        "DSK-ADM-002",
        Category.ACCOUNT_SECURITY,
        "The built-in Administrator account is disabled",
        Platforms.DESKTOP_ONLY,
    ) {
        // The safe-call chain folds two cases into NotApplicable: hardening facts that are absent,
        // and a flag that is present but null.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val enabled = d.hardening?.builtinAdministratorEnabled ?: return@facts NotApplicable
            // A definite true fails with MEDIUM severity. A definite false passes.
            if (!enabled) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.MEDIUM,
                title = "The built-in Administrator account is switched on",
                detail = "Every Windows computer has this account, with the same name, and it " +
                    "is exempt from account lockout — so it can be guessed at indefinitely. It also " +
                    "skips the User Account Control prompt. Windows ships it disabled.",
                remediation = "Use your own account for administration and disable this one: in an " +
                    "administrator Command Prompt, net user Administrator /active:no.",
                evidence = mapOf("builtinAdministratorEnabled" to "true"),
            ))
        }
    }

    // --- Unquoted service paths ---

    val UnquotedServicePaths: BaseRule = object : BaseRule(
        "DSK-SVC-001",
        Category.DEVICE_INTEGRITY,
        "No service can be hijacked through an unquoted path",
        Platforms.DESKTOP_ONLY,
    ) {
        // A null list means the services were not examined, which is NotApplicable. An empty list
        // means they were examined and none was found.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val names = d.hardening?.unquotedServicePaths ?: return@facts NotApplicable
            // An empty list passes before any Finding is built.
            if (names.isEmpty()) return@facts Pass
            // Produces one finding per service, each keyed by its name, so one bad service does
            // not hide another. A name listed twice would give two findings with the same
            // subjectId.
            Fail(names.map { name ->
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Service \"$name\" can be hijacked through its path",
                    detail = "Its program path contains a space and is not in quotes. When " +
                        "Windows starts it, it tries each shorter version of the path first — so a " +
                        "program placed at the right spot runs with the service's full system rights. " +
                        "It is a mistake by the software's installer.",
                    remediation = "Update or reinstall the program that owns \"$name\"; current versions " +
                        "usually fix the path. Otherwise the service's ImagePath in the registry can " +
                        "be wrapped in quotes by an administrator.",
                    subjectId = name,
                )
            })
        }
    }

    // --- PowerShell logging ---

    val PowerShellLoggingOff: BaseRule = object : BaseRule(
        "DSK-PS-002",
        Category.APP_HYGIENE,
        "PowerShell activity is recorded",
        Platforms.DESKTOP_ONLY,
    ) {
        // As with the administrator check, missing hardening facts and a missing logging flag both
        // give NotApplicable through the safe-call chain.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { d ->
            val on = d.hardening?.powerShellScriptBlockLogging ?: return@facts NotApplicable
            // A false flag fails with INFO severity and stores the evidence under the key
            // "scriptBlockLogging".
            if (on) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.INFO,
                title = "PowerShell commands are not being recorded",
                detail = "Most modern attacks on Windows run through PowerShell. Script-block " +
                    "logging keeps a record of what was run, which is what an investigator looks for " +
                    "afterwards. It is off by default. No points: it records an attack rather than " +
                    "preventing one.",
                remediation = "Group Policy → Administrative Templates → Windows Components → Windows " +
                    "PowerShell → Turn on PowerShell Script Block Logging.",
                evidence = mapOf("scriptBlockLogging" to "false"),
            ))
        }
    }

    /**
     * Every rule defined in this object appears here exactly once, and they are typed as Rule. A
     * new rule defined above is not part of this collection until it is added.
     */
    val ALL: List<Rule> = listOf(
        MemoryIntegrityOff,
        CredentialGuardOff,
        NoTpm,
        SmartAppControlOff,
        ControlledFolderAccessOff,
        UnwantedAppsAllowed,
        ExploitMitigationsOff,
        FileSharingUnprotected,
        SharedPrinterSpooler,
        NoAccountLockout,
        BuiltinAdministratorEnabled,
        UnquotedServicePaths,
        PowerShellLoggingOff,
    )

    // --- helpers ---

    // Runs the body on the desktop facts; no desktop facts, or a null result, means NotApplicable.
    private inline fun facts(s: DeviceSnapshot, body: (DesktopFacts) -> RuleOutcome?): RuleOutcome {
        // When the snapshot has no desktop facts, the body is never invoked.
        val desktop = s.desktop
        // Because the function is inline, a `return@facts` inside a rule's lambda returns a value
        // from the body only. It leaves this helper and lets it finish normally.
        if (desktop != null) {
            // The body's return type is nullable, so a lambda that ends with a null outcome is
            // still accepted here.
            val outcome = body(desktop)
            // Any non-null outcome the body gives is passed straight through unchanged.
            if (outcome != null) return outcome
        }
        // Both a missing desktop part and a null body result end here as NotApplicable, never as
        // Pass or Fail.
        return NotApplicable
    }
}
