/*
 * Turns a DeviceSnapshot into a RuleOutcome for five account-security checks, each an anonymous
 * BaseRule whose check method reads one part of the snapshot. A check returns Pass, or Fail
 * carrying a Finding, or NotApplicable when the value it needs is null. The two password rules
 * share one audit and call passwordsNotTypedIn before requireObserved, so a desktop with no audit
 * gets a DoesNotApply with a reason instead of a bare NotApplicable. BaseRule.evaluate gates each
 * rule by its platforms set before check runs, and ALL collects the rules in one fixed order.
 */
package com.seldador.core.rules

import com.seldador.core.model.Category
import com.seldador.core.model.DesktopOs
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Platform
import com.seldador.core.model.ScreenLock
import com.seldador.core.model.Severity

/**
 * Screen lock, storage encryption and saved-password checks.
 */
object AccountSecurityRules {

    /**
     * Grades the kind of lock by severity: NONE and SWIPE are CRITICAL, PATTERN is MEDIUM and
     * PIN_SHORT is LOW, while PIN_LONG and PASSWORD pass.
     */
    val ScreenLockStrength: BaseRule = object : BaseRule(
        id = "ACC-LOCK-001",
        category = Category.ACCOUNT_SECURITY,
        description = "Device is protected by a strong screen lock",
        platforms = Platforms.EVERYWHERE,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // A null screenLock ends the check here, so the platform is looked at only once a lock
            // type was observed.
            val lock = s.screenLock ?: return RuleOutcome.NotApplicable
            // The desktop flag changes only the wording of the NONE/SWIPE finding and how UNKNOWN
            // is treated; the severity does not change.
            val desktop = s.platform == Platform.DESKTOP
            // This when is used as an expression and has no else branch, so it must name every
            // ScreenLock value to compile, and a new lock type forces a decision here.
            return when (lock) {
            // Swipe gives no protection, so it shares the no-lock finding and its CRITICAL
            // severity.
            ScreenLock.NONE, ScreenLock.SWIPE -> RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.CRITICAL,
                    title = if (desktop) "This account signs in without a password"
                        else "This device has no screen lock",
                    detail = if (desktop) "Anyone who opens the lid, or who walks past while you are away, " +
                            "is already signed in as you — with your saved browser passwords, your " +
                            "mail and your files. On most machines an account with no password also " +
                            "cannot protect its own encryption key."
                        else "Anyone who picks it up has your email, your messages and every app " +
                            "you stay signed in to. On most devices, no screen lock also means the " +
                            "storage is not meaningfully encrypted.",
                    remediation = if (desktop) "Set a sign-in password on this account, then turn on " +
                            "\"require a password when the screen wakes\"."
                        else "Set a PIN of at least six digits, then add a fingerprint or " +
                            "face unlock for convenience.",
                ),
            )
            // A pattern is still a real lock, so it ranks below no lock but above a short PIN.
            ScreenLock.PATTERN -> RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "Screen lock is a pattern",
                    detail = "Patterns leave a smudge trail on the glass and are unusually easy to " +
                        "read over someone's shoulder. In practice most people choose one of a " +
                        "small number of shapes.",
                    remediation = "Switch to a six-digit PIN or a passcode.",
                ),
            )
            // PIN_SHORT is the mildest failure; a longer PIN or a password passes on the next
            // branch.
            ScreenLock.PIN_SHORT -> RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = "Screen lock is a four-digit PIN",
                    detail = "Four digits is ten thousand combinations, and roughly a quarter of " +
                        "people pick one of the twenty most common.",
                    remediation = "Move to at least six digits.",
                ),
            )
            ScreenLock.PIN_LONG, ScreenLock.PASSWORD -> RuleOutcome.Pass
            // On desktop an unknown lock type counts as a pass.
            ScreenLock.UNKNOWN -> if (desktop) RuleOutcome.Pass else RuleOutcome.NotApplicable
        }
        }
    }

    /**
     * Fails at HIGH severity whenever encryption was observed to be off, and only the remediation
     * text changes with the OS.
     */
    val DiskEncryption: BaseRule = object : BaseRule(
        id = "ACC-CRYPT-001",
        category = Category.ACCOUNT_SECURITY,
        description = "Device storage is encrypted",
        platforms = Platforms.EVERYWHERE,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // Null means encryption was not observed, so the rule makes no claim either way; only
            // an explicit false reaches the failing branch.
            val encrypted = s.diskEncrypted ?: return RuleOutcome.NotApplicable
            return when {
                encrypted -> RuleOutcome.Pass
                else -> {
                    // The fix depends on the OS; no desktop OS means a mobile device.
                    val fix = when (s.desktop?.os) {
                        DesktopOs.WINDOWS ->
                            "Turn on BitLocker (Settings → Privacy & security → Device " +
                            "encryption). Save the recovery key somewhere other than this machine."
                        DesktopOs.MACOS ->
                            "Turn on FileVault (System Settings → Privacy & Security → FileVault) " +
                            "and keep the recovery key somewhere safe."
                        DesktopOs.LINUX ->
                            "Full-disk encryption is set at install time on most distributions. " +
                            "Moving to it usually means a reinstall, so back up first."
                        // s.desktop?.os is also null when s.desktop itself is null, whatever the
                        // platform, so any snapshot without desktop details gets the mobile
                        // advice.
                        null ->
                            "Set a screen lock, which enables encryption on most devices, then " +
                            "check Settings → Security for an encryption option."
                    }
                    // The same HIGH finding is used for every OS; the remediation chosen above is
                    // the only part that varies.
                    RuleOutcome.Fail(
                        Finding(
                            ruleId = id,
                            category = category,
                            severity = Severity.HIGH,
                            title = "Storage is not encrypted",
                            detail = "If this device is lost or stolen, its contents can be read " +
                                "directly from the storage chip without ever unlocking the screen.",
                            remediation = fix,
                        ),
                    )
                }
            }
        }
    }

    /**
     * Reads breachedCount and credentialsChecked from the shared password audit; ReusedPasswords
     * reads the same audit.
     */
    val BreachedPasswords: BaseRule = object : BaseRule(
        id = "ACC-PWD-001",
        category = Category.ACCOUNT_SECURITY,
        description = "Saved passwords do not appear in known breaches",
        platforms = Platforms.EVERYWHERE,
    ) {
        // The order matters: passwordsNotTypedIn runs first, so a desktop with no audit gets
        // DoesNotApply with its reason, while on any other platform a null audit falls through to
        // requireObserved and becomes NotApplicable.
        override fun check(s: DeviceSnapshot): RuleOutcome =
            passwordsNotTypedIn(s) ?: requireObserved(s.passwordAudit) { audit ->
                    // Nothing was checked, so make no claim of safety.
                    if (audit.credentialsChecked == 0) {
                        RuleOutcome.NotApplicable
                    } else if (audit.breachedCount == 0) {
                        RuleOutcome.Pass
                    } else {
                        // Severity depends on the count: 1 or 2 breached passwords give MEDIUM and
                        // 3 or more give HIGH. Both counts go into the evidence.
                        RuleOutcome.Fail(
                            Finding(
                                ruleId = id,
                                category = category,
                                severity = if (audit.breachedCount >= 3) Severity.HIGH else Severity.MEDIUM,
                                title = "${audit.breachedCount} of your saved passwords appear in " +
                                    "known breaches",
                                detail = "These exact passwords are in public lists that attackers " +
                                    "try first. Checking happened entirely on this device against a " +
                                    "list built into the app — none of your passwords were sent anywhere.",
                                remediation = "Change these passwords now, starting with email and " +
                                    "banking. Use a different password for every site.",
                                evidence = mapOf(
                                    "breached" to audit.breachedCount.toString(),
                                    "checked" to audit.credentialsChecked.toString(),
                                ),
                            ),
                        )
                    }
                }
    }

    /**
     * Follows the same gating as BreachedPasswords but always reports MEDIUM, however many
     * passwords are reused.
     */
    val ReusedPasswords: BaseRule = object : BaseRule(
        id = "ACC-PWD-002",
        category = Category.ACCOUNT_SECURITY,
        description = "Saved passwords are not reused across sites",
        platforms = Platforms.EVERYWHERE,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome =
            passwordsNotTypedIn(s) ?: requireObserved(s.passwordAudit) { audit ->
                    if (audit.credentialsChecked == 0) {
                        // credentialsChecked is tested first, so an audit that checked nothing is
                        // NotApplicable even if it reports a nonzero reusedCount.
                        RuleOutcome.NotApplicable
                    } else if (audit.reusedCount == 0) {
                        RuleOutcome.Pass
                    } else {
                        RuleOutcome.Fail(
                            Finding(
                                ruleId = id,
                                category = category,
                                severity = Severity.MEDIUM,
                                title = "${audit.reusedCount} passwords are used on more than one site",
                                detail = "When any one of those sites is breached, every account " +
                                    "sharing the password is opened with it. This is how most account " +
                                    "takeovers actually happen — not by cracking anything.",
                                remediation = "Give each account its own password, beginning with the " +
                                    "accounts that can reset the others: your email.",
                                evidence = mapOf("reused" to audit.reusedCount.toString()),
                            ),
                        )
                    }
                }
    }

    /**
     * Sorts the timeout into three bands: up to 5 minutes passes, a day or more is MEDIUM, and
     * anything in between is LOW.
     */
    val LockTimeout: BaseRule = object : BaseRule(
        id = "ACC-LOCK-002",
        category = Category.ACCOUNT_SECURITY,
        description = "Device locks itself promptly",
        platforms = Platforms.EVERYWHERE,
    ) {
        // 300 seconds; the comparison below is inclusive, so a timeout of exactly 300 passes and
        // 301 fails.
        private val MAX_ACCEPTABLE_SECONDS = 5 * 60

        /** Timeouts of a day or more are treated as never locking. */
        private val NEVER = 24 * 3600

        override fun check(s: DeviceSnapshot): RuleOutcome {
            // A null timeout means none was observed and gives NotApplicable, not a failure.
            val secs = s.screenLockTimeoutSeconds ?: return RuleOutcome.NotApplicable
            return when {
                // The bands are tested from the lowest up, so the never check below only sees
                // values above 300.
                secs <= MAX_ACCEPTABLE_SECONDS -> RuleOutcome.Pass
                // Exactly 86400 seconds already counts as never; the evidence records "never"
                // instead of the number.
                secs >= NEVER -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.MEDIUM,
                        title = "This device never locks itself when left alone",
                        detail = "Nothing on this device locks it after you walk away: no secure " +
                            "screen saver, no inactivity lock, and it either never sleeps or " +
                            "wakes without asking for a password. On a laptop this is usually " +
                            "while it is plugged in — exactly when it is sitting on a desk.",
                        remediation = "Turn on \"require sign-in when the PC wakes\" and set the " +
                            "device to sleep (or the screen to lock) after a few minutes, both " +
                            "plugged in and on battery. Windows+L locks it immediately.",
                        evidence = mapOf("timeoutSeconds" to "never"),
                    ),
                )
                else -> RuleOutcome.Fail(
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.LOW,
                        title = "Device stays unlocked for ${secs / 60} minutes",
                        detail = "A screen lock only protects you once it engages. Left on a " +
                            "desk or a table, this device is open for ${secs / 60} minutes after " +
                            "you last touched it.",
                        remediation = "Reduce the automatic lock delay to one or two minutes.",
                        evidence = mapOf("timeoutSeconds" to secs.toString()),
                    ),
                )
            }
        }
    }

    /**
     * On desktop, without a password audit, the password rules do not apply: passwords are only
     * checked when typed into the Passwords tool.
     */
    private fun passwordsNotTypedIn(s: DeviceSnapshot): RuleOutcome? =
        if (s.platform == Platform.DESKTOP && s.passwordAudit == null) {
            // DoesNotApply carries text for the user, which sets it apart from the bare
            // NotApplicable that requireObserved returns.
            RuleOutcome.DoesNotApply(
                "Passwords are checked only in the Passwords tool, for the ones you type in. " +
                    "Seldador never reads your saved passwords, so the automatic scan does not " +
                    "include this check.",
            )
        } else {
            // Returning null lets the caller's ?: go on to requireObserved, so on mobile, or on a
            // desktop that has an audit, the normal audit checks run.
            null
        }

    /**
     * Holds each of the five rules once, in declaration order. The list is built when the object
     * is initialised, after the rule properties declared above it.
     */
    val ALL: List<Rule> = listOf(
        ScreenLockStrength,
        DiskEncryption,
        BreachedPasswords,
        ReusedPasswords,
        LockTimeout,
    )
}
