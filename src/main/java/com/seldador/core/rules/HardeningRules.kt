/*
 * Nine rule objects each reach the snapshot's desktop hardening facts through the private facts
 * helper and turn them into Pass, NotApplicable or Fail. A Fail carries one or more Findings, each
 * stamped with the rule's own id and category, a severity fixed per case, user-facing text, and
 * evidence holding the fact values that failed. Rules that can report more than one problem set
 * subjectId, so that their findings can be told apart. ALL gathers the nine rules in declaration
 * order for whatever runs the rule groups.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.HardeningFacts
import com.seldador.core.model.Severity
import com.seldador.core.rules.RuleOutcome.Fail
import com.seldador.core.rules.RuleOutcome.NotApplicable
import com.seldador.core.rules.RuleOutcome.Pass

/**
 * Windows hardening settings that BaselineRules does not read: elevation prompts, sign-in
 * secrets, old protocols and services, automatic sign-in and Office macros.
 *
 * A missing hardening block, or a rule whose facts are all unknown, is NotApplicable. Where a
 * rule reads several facts, an unknown one is treated as not failing.
 */
object HardeningRules {

    // --- User Account Control ---

    val UacWeakened: BaseRule = object : BaseRule(
        "DSK-UAC-001",
        Category.ACCOUNT_SECURITY,
        "User Account Control asks before anything takes administrator rights",
        Platforms.DESKTOP_ONLY,
    ) {
        // Three facts feed this rule: whether UAC is on, whether it prompts before elevating, and
        // whether the prompt uses the secure desktop. It is NotApplicable only when all three are
        // null, and an unknown fact adds no finding. Example: uacEnabled true,
        // uacPromptsForElevation false and uacSecureDesktop null give a single MEDIUM finding with
        // subjectId prompt.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            if (h.uacEnabled == null && h.uacPromptsForElevation == null && h.uacSecureDesktop == null) {
                // return@facts leaves only the lambda handed to facts, so the value goes back
                // through the helper and becomes check's result.
                return@facts NotApplicable
            }
            // With UAC off the prompt settings mean nothing, so only that one finding is given.
            if (h.uacEnabled == false) return@facts Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.HIGH,
                title = "User Account Control is switched off",
                detail = "Every program you start runs with full administrator rights, without " +
                    "asking. Anything malicious you open can change the whole system, switch off " +
                    "your antivirus and hide itself.",
                remediation = "Search for \"Change User Account Control settings\", move the slider " +
                    "back to the default (second from top) and restart.",
                subjectId = "uac",
                evidence = mapOf("uacEnabled" to "false"),
            ))
            // The prompt and secure-desktop checks are independent, so both findings can appear
            // together, each under its own subjectId.
            val findings = mutableListOf<Finding>()
            if (h.uacPromptsForElevation == false) findings += Finding(
                ruleId = id,
                category = category,
                severity = Severity.MEDIUM,
                title = "Programs get administrator rights without asking you",
                detail = "User Account Control is on, but it is set to raise programs to " +
                    "administrator silently. A program can take over the system without you ever " +
                    "seeing a prompt.",
                remediation = "Search for \"Change User Account Control settings\" and move the " +
                    "slider back to the default (second from top).",
                subjectId = "prompt",
                evidence = mapOf("uacPromptsForElevation" to "false"),
            )
            // This check runs even when prompts are silenced, so a snapshot with both facts false
            // yields MEDIUM prompt first and then LOW secureDesktop.
            if (h.uacSecureDesktop == false) findings += Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "Administrator prompts appear on the ordinary desktop",
                detail = "The User Account Control prompt normally dims the screen so that no " +
                    "other program can click it for you or draw a fake one over it. Here it does not.",
                remediation = "Search for \"Change User Account Control settings\" and choose the " +
                    "default level, which dims the desktop.",
                subjectId = "secureDesktop",
                evidence = mapOf("uacSecureDesktop" to "false"),
            )
            // The all-null case has already returned, so an empty list means every known prompt
            // setting was at its safe value, and that counts as a pass.
            if (findings.isEmpty()) Pass else Fail(findings)
        }
    }

    // --- Sign-in secrets in memory ---

    val SignInSecretsExposed: BaseRule = object : BaseRule(
        "DSK-LSA-001",
        Category.ACCOUNT_SECURITY,
        "Sign-in secrets in memory are protected",
        Platforms.DESKTOP_ONLY,
    ) {
        // Plaintext WDigest storage and missing LSA protection are judged separately, and the rule
        // is NotApplicable only when both facts are unknown.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            if (h.lsaProtected == null && h.plaintextCredentialsInMemory == null) return@facts NotApplicable
            // With both facts failing, the list holds HIGH wdigest followed by MEDIUM
            // lsaProtection, in that order.
            val findings = mutableListOf<Finding>()
            if (h.plaintextCredentialsInMemory == true) findings += Finding(
                ruleId = id,
                category = category,
                severity = Severity.HIGH,
                title = "Windows keeps your password in memory in readable form",
                detail = "An old sign-in method (WDigest) is switched on, so your password itself " +
                    "stays in memory after you sign in. Any program that gains administrator " +
                    "rights can read it out in plain text. Attackers switch this on deliberately.",
                remediation = "In an administrator PowerShell: Set-ItemProperty " +
                    "HKLM:\\SYSTEM\\CurrentControlSet\\Control\\SecurityProviders\\WDigest " +
                    "-Name UseLogonCredential -Value 0, then restart and change your password.",
                subjectId = "wdigest",
                evidence = mapOf("plaintextCredentialsInMemory" to "true"),
            )
            if (h.lsaProtected == false) findings += Finding(
                ruleId = id,
                category = category,
                severity = Severity.MEDIUM,
                title = "The process that holds sign-in secrets is not protected",
                detail = "Windows can run the part that keeps sign-in secrets (LSA) as a protected " +
                    "process, so that other programs cannot read its memory. It is not protected " +
                    "here, which is what password-dumping tools rely on.",
                remediation = "Windows Security → Device security → Core isolation details, turn on " +
                    "Local Security Authority protection, and restart.",
                subjectId = "lsaProtection",
                evidence = mapOf("lsaProtected" to "false"),
            )
            // An empty list here means neither known fact failed, even if one of them was null.
            if (findings.isEmpty()) Pass else Fail(findings)
        }
    }

    // --- SMB version 1 ---

    val Smb1Enabled: BaseRule = object : BaseRule(
        "DSK-SMB-002",
        Category.NETWORK,
        "The obsolete SMB1 file-sharing protocol is off",
        Platforms.DESKTOP_ONLY,
    ) {
        // A single fact decides this rule, so the elvis return turns an unknown value straight
        // into NotApplicable and leaves on as a plain Boolean.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            val on = h.smb1Enabled ?: return@facts NotApplicable
            // No subjectId is passed, since this rule gives at most one finding.
            if (!on) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.HIGH,
                title = "The obsolete SMB1 file-sharing protocol is switched on",
                detail = "SMB1 is the 1980s version of Windows file sharing. It cannot be made safe, " +
                    "and it is how the WannaCry and NotPetya worms spread from machine to machine. " +
                    "Windows has not installed it by default since 2017.",
                remediation = "In an administrator PowerShell: Disable-WindowsOptionalFeature " +
                    "-Online -FeatureName SMB1Protocol, then restart. Only a very old NAS or " +
                    "printer still needs it, and that device should be replaced.",
                evidence = mapOf("smb1Enabled" to "true"),
            ))
        }
    }

    // --- Name-resolution poisoning ---

    val NameResolutionPoisoning: BaseRule = object : BaseRule(
        "DSK-LLMNR-001",
        Category.NETWORK,
        "Local name lookups cannot be answered by any device on the network",
        Platforms.DESKTOP_ONLY,
    ) {
        // The rule is NotApplicable only when LLMNR and NetBIOS are both unknown; if one is known
        // to be off and the other is unknown, the rule passes.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            if (h.llmnrEnabled == null && h.netbiosEnabled == null) return@facts NotApplicable
            // This collects the protocols known to be on, always in the order LLMNR then NetBIOS.
            // With only NetBIOS on, the title ends in (NetBIOS) and the evidence reads
            // enabled=NetBIOS; with both on they are "LLMNR and NetBIOS" and "LLMNR,NetBIOS".
            val on = listOfNotNull(
                "LLMNR".takeIf { h.llmnrEnabled == true },
                "NetBIOS".takeIf { h.netbiosEnabled == true },
            )
            // Both protocols share one LOW finding rather than getting one each.
            if (on.isEmpty()) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "Any device on the network can answer this computer's name lookups (${on.joinToString(" and ")})",
                detail = "When a name cannot be found, Windows asks the whole local network, and " +
                    "believes whoever answers first. A device on the same Wi-Fi can answer as the " +
                    "file server you meant and collect your password hash when Windows signs in to it.",
                remediation = "Group Policy → Network → DNS Client → Turn off multicast name " +
                    "resolution; and in the network adapter's IPv4 → Advanced → WINS settings, " +
                    "choose Disable NetBIOS over TCP/IP.",
                evidence = mapOf("enabled" to on.joinToString(",")),
            ))
        }
    }

    // --- PowerShell 2.0 ---

    val PowerShellV2Available: BaseRule = object : BaseRule(
        "DSK-PS-001",
        Category.APP_HYGIENE,
        "The outdated PowerShell 2.0 is not installed",
        Platforms.DESKTOP_ONLY,
    ) {
        // This follows the same single-fact pattern as the SMB1 rule: null is NotApplicable, false
        // passes, and true fails with one LOW finding.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            val available = h.powerShellV2Available ?: return@facts NotApplicable
            if (!available) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "The outdated PowerShell 2.0 is still installed",
                detail = "PowerShell 2.0 predates the logging and malware scanning that current " +
                    "PowerShell has. Attack scripts ask for version 2 on purpose, so that nothing " +
                    "records or inspects what they run.",
                remediation = "In an administrator PowerShell: Disable-WindowsOptionalFeature " +
                    "-Online -FeatureName MicrosoftWindowsPowerShellV2Root.",
                evidence = mapOf("powerShellV2Available" to "true"),
            ))
        }
    }

    // --- Automatic sign-in ---

    val AutomaticSignIn: BaseRule = object : BaseRule(
        "DSK-PWD-001",
        Category.ACCOUNT_SECURITY,
        "Windows does not sign in by itself",
        Platforms.DESKTOP_ONLY,
    ) {
        // The rule is NotApplicable only when both facts are unknown; otherwise the when below
        // picks at most one finding, testing the stored password first.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            if (h.autoLogonEnabled == null && h.autoLogonPasswordStored == null) return@facts NotApplicable
            // A stored password is the worse case whether or not automatic sign-in is still on:
            // the password stays readable in the registry either way.
            when {
                // This branch is taken even when autoLogonEnabled is false or null, so a leftover
                // stored password is still reported as HIGH.
                h.autoLogonPasswordStored == true -> Fail(Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.HIGH,
                    title = "Your sign-in password is stored in the registry in readable form",
                    detail = "Automatic sign-in has been set up by writing the account password into " +
                        "the registry, where any program with administrator rights can read it. Anyone " +
                        "who turns the computer on is also signed in as you.",
                    remediation = "Run netplwiz, tick \"Users must enter a user name and password\", " +
                        "then delete the DefaultPassword value under HKLM\\SOFTWARE\\Microsoft\\" +
                        "Windows NT\\CurrentVersion\\Winlogon and change your password.",
                    evidence = mapOf("autoLogonPasswordStored" to "true"),
                ))
                // This branch is reached only when no password is known to be stored; automatic
                // sign-in on with the password fact null lands here as MEDIUM.
                h.autoLogonEnabled == true -> Fail(Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "This computer signs in by itself",
                    detail = "Anyone who switches it on lands on your desktop, with your mail, your " +
                        "files and your saved browser passwords, without knowing your password.",
                    remediation = "Run netplwiz and tick \"Users must enter a user name and password " +
                        "to use this computer\".",
                    evidence = mapOf("autoLogonEnabled" to "true"),
                ))
                else -> Pass
            }
        }
    }

    // --- Remote administration services ---

    val RemoteAdministrationRunning: BaseRule = object : BaseRule(
        "DSK-RMT-002",
        Category.NETWORK,
        "Remote administration services are stopped",
        Platforms.DESKTOP_ONLY,
    ) {
        // Each service fact is optional; one null and the other false gives an empty list and a
        // pass.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            if (h.remoteManagementRunning == null && h.remoteRegistryRunning == null) return@facts NotApplicable
            // The order is fixed as Windows Remote Management then Remote Registry. With both
            // running, two MEDIUM findings follow in that order, and the service name serves as
            // both subjectId and evidence.
            val running = listOfNotNull(
                "Windows Remote Management".takeIf { h.remoteManagementRunning == true },
                "Remote Registry".takeIf { h.remoteRegistryRunning == true },
            )
            // One finding per running service, keyed by its name.
            if (running.isEmpty()) Pass else Fail(running.map { service ->
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "$service is running",
                    detail = "$service lets other computers on the network administer this one. " +
                        "It is for managed office networks; on a personal computer it only gives " +
                        "someone who has a password a way in, and attackers use it to move from " +
                        "machine to machine.",
                    remediation = "Unless your employer manages this computer, open services.msc, " +
                        "stop $service and set its Startup type to Disabled.",
                    subjectId = service,
                    evidence = mapOf("service" to service),
                )
            })
        }
    }

    // --- Saved Remote Desktop credentials ---

    val SavedRemoteDesktopCredentials: BaseRule = object : BaseRule(
        "DSK-PWD-002",
        Category.ACCOUNT_SECURITY,
        "No Remote Desktop passwords are saved on this computer",
        Platforms.DESKTOP_ONLY,
    ) {
        // The value is a count of saved credentials. Null is NotApplicable and zero or any
        // negative count passes, so only a positive count fails.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            val saved = h.savedRemoteDesktopCredentials ?: return@facts NotApplicable
            // The count goes into the title unchanged, so 3 reads "3 Remote Desktop password(s)
            // are saved", and into the evidence as a string.
            if (saved <= 0) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.LOW,
                title = "$saved Remote Desktop password(s) are saved on this computer",
                detail = "Windows keeps these so you can connect without typing the password. Any " +
                    "program running as you can recover them and sign in to those other computers.",
                remediation = "Open Credential Manager → Windows Credentials and remove the entries " +
                    "starting with TERMSRV/ that you no longer need.",
                evidence = mapOf("savedCredentials" to saved.toString()),
            ))
        }
    }

    // --- Office macros ---

    val WeakOfficeMacroSecurity: BaseRule = object : BaseRule(
        "DSK-MACRO-001",
        Category.APP_HYGIENE,
        "Office does not run macros from documents without asking",
        Platforms.DESKTOP_ONLY,
    ) {
        // The fact is the list of Office apps with weak macro settings. Null means it was not read
        // and gives NotApplicable, while an empty list is a known pass.
        override fun check(s: DeviceSnapshot): RuleOutcome = facts(s) { h ->
            val apps = h.officeMacroSecurityWeak ?: return@facts NotApplicable
            // All affected apps share one HIGH finding. The title joins them with a comma and a
            // space and the evidence with a bare comma, so Word and Excel give "Word, Excel" and
            // "Word,Excel".
            if (apps.isEmpty()) Pass else Fail(Finding(
                ruleId = id,
                category = category,
                severity = Severity.HIGH,
                title = "Office runs macros without asking in: ${apps.joinToString(", ")}",
                detail = "Macros are small programs inside documents. With these settings a " +
                    "document you open from an email or a download can run its macros straight " +
                    "away, which is one of the most common ways malware gets onto a computer.",
                remediation = "In each of these apps: File → Options → Trust Center → Trust Center " +
                    "Settings → Macro Settings, choose \"Disable VBA macros with notification\".",
                evidence = mapOf("apps" to apps.joinToString(",")),
            ))
        }
    }

    /**
     * Object properties are initialised top to bottom, so this list has to stay below every rule
     * it names.
     */
    val ALL: List<Rule> = listOf(
        UacWeakened,
        SignInSecretsExposed,
        Smb1Enabled,
        NameResolutionPoisoning,
        PowerShellV2Available,
        AutomaticSignIn,
        RemoteAdministrationRunning,
        SavedRemoteDesktopCredentials,
        WeakOfficeMacroSecurity,
    )

    // Runs the body on the hardening facts; a snapshot without them is NotApplicable.
    private inline fun facts(s: DeviceSnapshot, body: (HardeningFacts) -> RuleOutcome): RuleOutcome =
        s.desktop?.hardening?.let(body) ?: NotApplicable
}
