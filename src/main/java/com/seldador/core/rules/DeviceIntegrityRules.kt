/*
 * Six device-integrity checks each turn one DeviceSnapshot signal into a RuleOutcome:
 * NotApplicable when the signal is missing, Pass when it is benign, and otherwise Fail carrying a
 * Finding with a severity, user-facing text and sometimes evidence. Each rule is an anonymous
 * BaseRule subclass, and its Finding reuses the id and category given to that BaseRule. The two
 * ADB rules read the same adbEnabled and adbOverNetworkPort fields and split the work so that an
 * open network port is reported only by DEV-ADB-002. ALL gathers the six rules into one list.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity

/**
 * The `DEV-*` rules.
 *
 * All of them read a signal whose value is `null` when the scanner could not
 * observe it. `null` means `NotApplicable`, never `Pass`.
 */
object DeviceIntegrityRules {

    /**
     * Unlike the last four rules, this one passes no platform argument to BaseRule, so its title
     * picks a wording by platform: ANDROID gives "Device is rooted" and any other platform gives
     * "Device is jailbroken".
     */
    val rooted = object : BaseRule("DEV-ROOT-001", Category.DEVICE_INTEGRITY, "Device is not rooted or jailbroken") {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val rooted = s.rootedOrJailbroken ?: return RuleOutcome.NotApplicable
            if (!rooted) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.CRITICAL,
                    title = if (s.platform == Platform.ANDROID) "Device is rooted" else "Device is jailbroken",
                    detail = "The operating system's app sandbox is no longer enforced. Any app with elevated " +
                        "access can read another app's private data, including saved passwords and messages.",
                    remediation = "If you did not do this deliberately, back up your data and factory reset the device. " +
                        "If you rooted it on purpose, treat every app on it as able to read everything else.",
                )
            )
        }
    }

    val hooking = object : BaseRule("DEV-HOOK-001", Category.DEVICE_INTEGRITY, "No code-injection framework is running") {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // A null list means the signal is missing, and an empty list means nothing was found.
            // A non-empty list appears twice in the Finding with different separators: ["a", "b"]
            // gives "a, b" in the detail text and "a,b" in the evidence map.
            val artifacts = s.hookingArtifacts ?: return RuleOutcome.NotApplicable
            if (artifacts.isEmpty()) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.CRITICAL,
                    title = "Code-injection framework detected",
                    detail = "Instrumentation tooling is running on this device and can rewrite the behaviour of " +
                        "other apps while they run: ${artifacts.joinToString(", ")}.",
                    remediation = "Close or uninstall the instrumentation tooling. If you did not install it, factory reset the device.",
                    evidence = mapOf("artifacts" to artifacts.joinToString(",")),
                )
            )
        }
    }

    /**
     * Android-only, and rated HIGH rather than CRITICAL, because the detail text describes a risk
     * that needs physical access to the device.
     */
    val bootloader = object : BaseRule(
        "DEV-BOOT-001", Category.DEVICE_INTEGRITY, "Bootloader is locked", Platforms.ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val unlocked = s.bootloaderUnlocked ?: return RuleOutcome.NotApplicable
            if (!unlocked) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.HIGH,
                    title = "Bootloader is unlocked",
                    detail = "Verified Boot is disabled, so the system partition can be modified offline. " +
                        "Someone with brief physical access could install software that survives a factory reset.",
                    remediation = "Relock the bootloader from fastboot. Note this erases the device.",
                )
            )
        }
    }

    val adbOverNetwork = object : BaseRule(
        "DEV-ADB-002", Category.DEVICE_INTEGRITY, "Debugging is not exposed over the network", Platforms.ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val port = s.adbOverNetworkPort
            // NotApplicable needs both signals to be missing. So if adbEnabled is known and the
            // port is null, the rule passes: adbEnabled=false with port=null gives Pass. A port
            // with an unknown adbEnabled still fails: adbEnabled=null with port=37000 gives Fail.
            if (s.adbEnabled == null && port == null) return RuleOutcome.NotApplicable
            // Any non-null port fails, whatever adbEnabled says, and the port number goes into
            // both the title and the evidence.
            if (port == null) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.CRITICAL,
                    title = "Wireless debugging is listening on port $port",
                    detail = "Anyone on this network can attempt to connect a debugger to your device. Once a " +
                        "computer has been authorised, it keeps shell access.",
                    remediation = "Turn off Wireless debugging in Developer options, and revoke previously authorised computers.",
                    evidence = mapOf("port" to port.toString()),
                )
            )
        }
    }

    val adbEnabled = object : BaseRule(
        "DEV-ADB-001", Category.DEVICE_INTEGRITY, "USB debugging is off", Platforms.ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // Unlike DEV-ADB-002, this rule needs adbEnabled itself. With adbEnabled=null and
            // port=37000, this rule gives NotApplicable while DEV-ADB-002 still gives Fail.
            val enabled = s.adbEnabled ?: return RuleOutcome.NotApplicable
            // ADB-002 already explains a port; don't restate it at lower severity.
            if (!enabled || s.adbOverNetworkPort != null) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.MEDIUM,
                    title = "USB debugging is enabled",
                    detail = "A computer you plug into can be authorised to run commands on this device. " +
                        "Public charging points and borrowed cables are the usual risk.",
                    remediation = "Turn off USB debugging in Developer options when you are not using it.",
                )
            )
        }
    }

    val developerOptions = object : BaseRule(
        "DEV-DEVOPT-001", Category.DEVICE_INTEGRITY, "Developer options are off", Platforms.ANDROID_ONLY,
    ) {
        // Rated LOW, because the detail text says this setting only unlocks the debugging options
        // that the ADB rules check directly.
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val on = s.developerOptionsEnabled ?: return RuleOutcome.NotApplicable
            if (!on) return RuleOutcome.Pass
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id, category = category, severity = Severity.LOW,
                    title = "Developer options are enabled",
                    detail = "Not dangerous by itself, but it unlocks settings that are — including USB and " +
                        "wireless debugging, and permission overrides.",
                    remediation = "Turn off Developer options if you are not actively developing.",
                )
            )
        }
    }

    /**
     * A rule declared in this object takes no part in ALL unless it is added to this list.
     */
    val ALL: List<Rule> = listOf(rooted, hooking, bootloader, adbOverNetwork, adbEnabled, developerOptions)
}
