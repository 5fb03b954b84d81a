package com.seldador.core.rules

import com.seldador.core.intel.ClusterRulePack
import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.InstalledApp
import com.seldador.core.model.Platform
import com.seldador.core.model.Severity

/**
 * App hygiene rules.
 *
 * The goal here is not "is this app malware". It is "should this app still
 * be able to read my contacts."
 *
 * Every rule reads [DeviceSnapshot.installedApps]; some also use other parts
 * of the snapshot.
 */
object AppHygieneRules {

    /**
     * Every rule in this object is restricted to Android through this shared set.
     */
    private val ANDROID_ONLY = setOf(Platform.ANDROID)

    /**
     * Installers treated as a legitimate source of an app.
     *
     * An app with no recorded installer is treated as unknown, not trusted —
     * see [UnknownSource].
     */
    private val TRUSTED_INSTALLERS = setOf(
        "com.android.vending",              // Google Play
        "com.google.android.feedback",
        "com.amazon.venezia",
        "com.sec.android.app.samsungapps",
        "com.huawei.appmarket",
        "com.xiaomi.market",
        "com.heytap.market",
        "com.oppo.market",
        "com.vivo.appstore",
        "org.fdroid.fdroid",
    )

    // --- APP-CLONE-001 ------------------------------------------------------

    /**
     * A modified copy of a real app — same package name, different signing
     * key.
     *
     * Skipped silently when the signer registry is absent, does not cover
     * the package, or the app's signer is unknown. We only fire when we have
     * positive knowledge that the signature is wrong — a missing entry is not
     * evidence of impersonation.
     */
    val ClonedApp: BaseRule = object : BaseRule(
        id = "APP-CLONE-001",
        category = Category.APP_HYGIENE,
        description = "No app is impersonating a known one",
        platforms = ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val apps = s.installedApps ?: return RuleOutcome.NotApplicable
            // A missing registry yields NotApplicable rather than Pass, because no app could have
            // been checked.
            val registry = s.knownSigners ?: return RuleOutcome.NotApplicable

            val impostors = apps.mapNotNull { app ->
                val expected = registry[app.packageName] ?: return@mapNotNull null
                // An unknown signer is skipped for the same reason: only a known, mismatching
                // signer produces a finding.
                val actual = app.signerSha256 ?: return@mapNotNull null
                // Fingerprints are compared case-insensitively, so "ab12…" and "AB12…" are the
                // same signer. The registry may list several accepted signers for one package, and
                // matching any of them passes.
                if (actual.uppercase() in expected.map { it.uppercase() }) {
                    null
                } else {
                    // The evidence keeps the signer as reported, not the uppercased form used for
                    // comparison.
                    app to actual
                }
            }

            // Pass covers two cases: every registered signer matched, or the registry listed none
            // of the installed packages.
            if (impostors.isEmpty()) return RuleOutcome.Pass

            return RuleOutcome.Fail(
                impostors.map { (app, actual) ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = Severity.CRITICAL,
                        title = "\"${app.label}\" is not the real app",
                        detail =
                            "This app uses the identity ${app.packageName}, but it was " +
                                "signed with a different key than the genuine app. It is a " +
                                "modified copy. Modified copies of popular apps are the most " +
                                "common way banking credentials are stolen on Android.",
                        remediation =
                            "Uninstall it now. Then install the genuine app from an official " +
                                "store, and change any password you typed into the fake one.",
                        subjectId = app.packageName,
                        evidence = mapOf(
                            "package" to app.packageName,
                            "signerSha256" to actual,
                            "installer" to (app.installerPackage ?: "unknown"),
                        ),
                    )
                },
            )
        }
    }

    // --- APP-CLUSTER-001 ----------------------------------------------------

    /**
     * An app whose permission set matches a known dangerous cluster. The
     * match itself is [ClusterRulePack]'s job; this rule turns matches into
     * findings.
     *
     * One finding per app, for its most severe matching cluster.
     */
    val DangerousCluster: BaseRule = object : BaseRule(
        id = "APP-CLUSTER-001",
        category = Category.APP_HYGIENE,
        description = "No app holds a dangerous combination of permissions",
        platforms = ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val apps = s.installedApps ?: return RuleOutcome.NotApplicable

            // Each app yields at most one hit, for its most severe cluster, and apps that match no
            // cluster drop out.
            val hits = apps.mapNotNull { app ->
                ClusterRulePack.mostSevereMatch(app)?.let { app to it }
            }

            if (hits.isEmpty()) return RuleOutcome.Pass

            // Unlike the grouped rules, this rule and the clone rule emit one finding per affected
            // app, each carrying its package as subjectId.
            return RuleOutcome.Fail(
                hits.map { (app, cluster) ->
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = cluster.severity,
                        title = "\"${app.label}\" — ${cluster.name.lowercase()}",
                        detail = cluster.explanation,
                        remediation =
                            "If you do not know why \"${app.label}\" needs this, uninstall " +
                                "it. If you need the app, revoke what you can in Settings → " +
                                "Apps → ${app.label} → Permissions.",
                        subjectId = app.packageName,
                        evidence = mapOf(
                            "package" to app.packageName,
                            "cluster" to cluster.id,
                            "installer" to (app.installerPackage ?: "unknown"),
                        ),
                    )
                },
            )
        }
    }

    // --- APP-SOURCE-001 -----------------------------------------------------

    /**
     * Non-system apps installed from a source other than a recognised store.
     *
     * An app with no recorded installer is reported as well.
     */
    val UnknownSource: BaseRule = object : BaseRule(
        id = "APP-SOURCE-001",
        category = Category.APP_HYGIENE,
        description = "All apps came from a recognised store",
        platforms = ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val apps = s.installedApps ?: return RuleOutcome.NotApplicable

            val sideloaded = apps
                .filterNot { it.isSystemApp }
                .filter { it.installerPackage !in TRUSTED_INSTALLERS }

            if (sideloaded.isEmpty()) return RuleOutcome.Pass

            // Sideloaded apps are reported as one grouped finding with no subjectId. The
            // explanation names at most five labels: with seven apps, it lists five and ends with
            // " and 2 more.", while the evidence lists every package.
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.MEDIUM,
                    title = "${sideloaded.size} app(s) did not come from a store",
                    detail =
                        "These apps were installed outside an app store, so nothing " +
                            "reviewed them before they reached your device: " +
                            sideloaded.take(5).joinToString(", ") { it.label } +
                            (if (sideloaded.size > 5) " and ${sideloaded.size - 5} more." else "."),
                    remediation =
                        "Check each one is something you deliberately installed from a " +
                            "source you trust. Uninstall anything you do not recognise.",
                    evidence = mapOf(
                        "packages" to sideloaded.joinToString(",") { it.packageName },
                        "count" to sideloaded.size.toString(),
                    ),
                ),
            )
        }
    }

    // --- APP-BUILD-001 ------------------------------------------------------

    /**
     * Non-system apps that are debuggable or allow cleartext traffic.
     *
     * A debuggable app is reported as [Severity.HIGH], cleartext alone as
     * [Severity.MEDIUM].
     */
    val InsecureBuild: BaseRule = object : BaseRule(
        id = "APP-BUILD-001",
        category = Category.APP_HYGIENE,
        description = "No app ships an insecure build configuration",
        platforms = ANDROID_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            val apps = s.installedApps ?: return RuleOutcome.NotApplicable

            // System apps are skipped.
            val offenders = apps
                .filterNot { it.isSystemApp }
                .mapNotNull { app ->
                    val problems = buildList {
                        // The flags are nullable, so "== true" treats an unknown value as no
                        // problem.
                        if (app.isDebuggable == true) add("is debuggable")
                        if (app.usesCleartextTraffic == true) add("allows unencrypted connections")
                    }
                    // The order in which problems are added sets the title wording, for example
                    // "is debuggable and allows unencrypted connections".
                    if (problems.isEmpty()) null else app to problems
                }

            if (offenders.isEmpty()) return RuleOutcome.Pass

            return RuleOutcome.Fail(
                offenders.map { (app, problems) ->
                    val severity = if (app.isDebuggable == true) Severity.HIGH else Severity.MEDIUM
                    Finding(
                        ruleId = id,
                        category = category,
                        severity = severity,
                        title = "\"${app.label}\" ${problems.joinToString(" and ")}",
                        detail =
                            if (app.isDebuggable == true)
                                "A debuggable app lets any other process on the device read " +
                                    "its memory and inspect its data, including anything you " +
                                    "have signed in to."
                            else
                                "This app is allowed to send data over unencrypted " +
                                    "connections, which anyone on the same network can read " +
                                    "or alter.",
                        remediation =
                            "Uninstall it, or contact the developer. A released app should " +
                                "never ship in this state.",
                        subjectId = app.packageName,
                        evidence = mapOf(
                            "package" to app.packageName,
                            "problems" to problems.joinToString(";"),
                        ),
                    )
                },
            )
        }
    }

    // --- APP-SDK-001 --------------------------------------------------------

    /**
     * Non-system apps targeting old SDK levels, which opt out of protections
     * Android added in later versions.
     *
     * Grouped into a single [Severity.LOW] finding. Apps with an unknown
     * target SDK are not reported.
     */
    val StaleTargetSdk: BaseRule = object : BaseRule(
        id = "APP-SDK-001",
        category = Category.APP_HYGIENE,
        description = "No app opts out of modern platform protections",
        platforms = ANDROID_ONLY,
    ) {
        // Apps targeting an API level below this are reported.
        private val MIN_ACCEPTABLE_TARGET = 29

        override fun check(s: DeviceSnapshot): RuleOutcome {
            val apps = s.installedApps ?: return RuleOutcome.NotApplicable

            val stale = apps
                .filterNot { it.isSystemApp }
                .filter { (it.targetSdk ?: Int.MAX_VALUE) < MIN_ACCEPTABLE_TARGET }

            if (stale.isEmpty()) return RuleOutcome.Pass

            // Stale apps are grouped into one LOW finding. Like the other grouped findings, it
            // names at most five labels and puts the full package list in the evidence.
            return RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = "${stale.size} app(s) opt out of modern protections",
                    detail =
                        "These apps were built for an older Android and are exempt from " +
                            "newer safeguards such as restricted file access: " +
                            stale.take(5).joinToString(", ") { it.label } +
                            (if (stale.size > 5) " and ${stale.size - 5} more." else "."),
                    remediation =
                        "Update them if updates exist. Replace any that have been abandoned.",
                    evidence = mapOf(
                        "packages" to stale.joinToString(",") { it.packageName },
                    ),
                ),
            )
        }
    }

    // --- APP-DORMANT-001 ----------------------------------------------------

    /**
     * Non-system apps holding sensitive permissions but not used for
     * [DORMANT_DAYS] days before the snapshot was collected. Apps with no
     * recorded last use are not reported.
     *
     * Grouped into a single [Severity.LOW] finding.
     */
    val DormantPrivileged: BaseRule = object : BaseRule(
        id = "APP-DORMANT-001",
        category = Category.APP_HYGIENE,
        description = "Unused apps do not retain sensitive permissions",
        platforms = ANDROID_ONLY,
    ) {
        private val DORMANT_DAYS = 180L
        // 24 × 60 × 60 × 1000 = 86,400,000 ms in one day.
        private val MILLIS_PER_DAY = 24L * 60 * 60 * 1000

        /** Permissions worth flagging when held by an app you never open. */
        private val SENSITIVE = setOf(
            "android.permission.CAMERA",
            "android.permission.RECORD_AUDIO",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION",
            "android.permission.READ_CONTACTS",
        )

        override fun check(s: DeviceSnapshot): RuleOutcome {
            val apps = s.installedApps ?: return RuleOutcome.NotApplicable
            // 180 days is 180 × 86,400,000 = 15,552,000,000 ms, well beyond Int range, so this
            // arithmetic has to stay in Long. Last use is compared in the same epoch-millis scale
            // as collectedAt.
            val cutoff = s.collectedAt - DORMANT_DAYS * MILLIS_PER_DAY

            val dormant = apps
                .filterNot { it.isSystemApp }
                .filter { app ->
                    val last = app.lastUsedEpochMillis
                    // A null last use excludes the app, so missing usage data never counts as
                    // dormancy.
                    last != null &&
                        last < cutoff &&
                        app.grantedPermissions.any { it in SENSITIVE }
                }

            if (dormant.isEmpty()) return RuleOutcome.Pass

            return RuleOutcome.Fail(
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.LOW,
                    title = "${dormant.size} unused app(s) still hold sensitive permissions",
                    detail =
                        "You have not opened these in six months, but they can still use " +
                            "your camera, microphone, location or contacts: " +
                            dormant.take(5).joinToString(", ") { it.label } +
                            (if (dormant.size > 5) " and ${dormant.size - 5} more." else "."),
                    remediation =
                        "Uninstall what you no longer use. For the rest, revoke the " +
                            "permissions until you next need them.",
                    evidence = mapOf(
                        "packages" to dormant.joinToString(",") { it.packageName },
                    ),
                ),
            )
        }
    }

    /**
     * This list holds every rule declared above, in declaration order.
     */
    val ALL: List<Rule> = listOf(
        ClonedApp,
        DangerousCluster,
        UnknownSource,
        InsecureBuild,
        StaleTargetSdk,
        DormantPrivileged,
    )

    /**
     * The severity of the most severe permission cluster an app matches, or
     * null if it matches none.
     */
    fun riskScoreForApp(app: InstalledApp): Severity? =
        ClusterRulePack.mostSevereMatch(app)?.severity
}
