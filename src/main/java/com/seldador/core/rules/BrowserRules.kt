package com.seldador.core.rules

import com.seldador.core.model.BrowserExtension
import com.seldador.core.model.Category
import com.seldador.core.model.DeviceSnapshot
import com.seldador.core.model.Finding
import com.seldador.core.model.Severity
import com.seldador.core.rules.RuleOutcome.Fail
import com.seldador.core.rules.RuleOutcome.NotApplicable
import com.seldador.core.rules.RuleOutcome.Pass

/**
 * Browser extensions on the desktop: where they came from, and which of them can reach everything.
 *
 * A browser extension is a small program that runs inside the browser with access to a choice of
 * page content, network requests, cookies and, with native messaging, to things outside the
 * browser.
 */
object BrowserRules {

    /** Install sources that count as official. */
    private val VETTED_SOURCES = setOf("store", "component")

    /**
     * Keys must stay lower case, because the install source is lower-cased before lookup. Any
     * source not listed here, such as "store", "component" or an unrecognised value, yields no
     * finding.
     */
    internal val SEVERITY_BY_SOURCE: Map<String, Severity> = mapOf(
        "unpacked" to Severity.HIGH,        // loaded from a folder in developer mode
        "sideload" to Severity.HIGH,
        "registry" to Severity.MEDIUM,      // installed by another program writing to the registry
        "external" to Severity.MEDIUM,
        "policy"   to Severity.MEDIUM,      // force-installed by policy
    )

    /**
     * APIs that, together with access to every site, let an extension read or redirect what you
     * do in the browser. Compared in lower case.
     */
    private val SENSITIVE_APIS = setOf(
        "webrequest",
        "webrequestblocking",
        "declarativenetrequest",
        "cookies",
        "debugger",
        "proxy",
        "nativemessaging",
        "history",
        "downloads",
    )

    val StoreProvenance = object : BaseRule(
        id = "DSK-EXT-001",
        category = Category.APP_HYGIENE,
        description = "All browser extensions came from an official store",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // A missing desktop section or a missing extension list means the rule cannot be
            // judged. An empty list still passes.
            val exts = s.desktop?.browserExtensions ?: return NotApplicable

            val offenders = exts.mapNotNull { e ->
                val src = e.installSource?.lowercase() ?: return@mapNotNull null // unknown → do not guess
                // Sources without a severity here are treated as acceptable rather than as
                // offenders.
                val severity = SEVERITY_BY_SOURCE[src] ?: return@mapNotNull null
                Triple(e, src, severity)
            }
            if (offenders.isEmpty()) return Pass

            // One finding per offending extension, in the order the snapshot lists them.
            val findings = offenders.map { (e, src, severity) ->
                val how = when (src) {
                    "unpacked"  -> "was loaded from a folder in developer mode"
                    "sideload"  -> "was side-loaded"
                    "registry", "external" -> "was installed by another program writing to the registry, not from the store"
                    "policy"    -> "was force-installed by a policy on this machine"
                    else        -> "did not come from the store"
                }

                // The host-permission detail is cut to 200 characters, so a long list is not shown
                // in full.
                Finding(
                    ruleId = id,
                    category = category,
                    severity = severity,
                    title = "\"${e.name}\" in ${e.browser} did not come from the store",
                    detail =
                        "This ${e.browser} extension $how. Extensions that skip the store are not " +
                        "reviewed and do not update through it, and that is the usual way an " +
                        "extension that steals saved passwords or session cookies gets onto an " +
                        "otherwise-clean machine. It can read what you type and see on the sites " +
                        "its permissions cover." +
                        // Medium-severity sources can be legitimate on work-managed computers.
                        if (severity == Severity.MEDIUM) " On a work-managed computer this can be normal." else "",
                    remediation =
                        "Open ${e.browser}'s extensions page, confirm you deliberately added " +
                        "\"${e.name}\", and remove it if you did not. If it is one you want, " +
                        "reinstall it from the official store so it is vetted and updates.",
                    subjectId = "${e.browser}:${e.id}",
                    evidence = mapOf(
                        "browser" to e.browser,
                        "id" to e.id,
                        "installSource" to src,
                        "enabled" to (e.enabled?.toString() ?: "unknown"),
                        "hostPermissions" to e.hostPermissions.joinToString(" ").take(200),
                    ),
                )
            }
            return Fail(findings)
        }
    }

    /**
     * Lists the enabled extensions that can reach every site and also hold a sensitive API.
     *
     * The wording describes what an extension is able to do, not what it has been seen doing.
     */
    val BroadAccess = object : BaseRule(
        id = "DSK-EXT-002",
        category = Category.APP_HYGIENE,
        description = "You know which extensions can read everything you browse",
        platforms = Platforms.DESKTOP_ONLY,
    ) {
        override fun check(s: DeviceSnapshot): RuleOutcome {
            // Extensions whose enabled state is unknown (null) are kept in the filter below. Only
            // an explicit false excludes one.
            val exts = s.desktop?.browserExtensions ?: return NotApplicable

            // Broad host access (all sites) combined with a sensitive API is what gets flagged.
            // A colour-picker wanting <all_urls> is fine; that is not what this flags.
            val broad = exts.filter { e ->
                e.enabled != false &&
                    broadHostAccess(e) &&
                    sensitiveApis(e).isNotEmpty()
            }
            if (broad.isEmpty()) return Pass

            // The filter already guaranteed this list is non-empty, so the rationale always names
            // at least one API.
            val findings = broad.map { e ->
                val apis = sensitiveApis(e)
                // Reported at INFO inside a Fail, with an empty remediation, because holding this
                // reach is not treated as a problem.
                Finding(
                    ruleId = id,
                    category = category,
                    severity = Severity.INFO,
                    title = "\"${e.name}\" can read everything you do in ${e.browser}",
                    detail =
                        "This extension has access to every site plus ${apis.joinToString(", ")}. " +
                        "That is normal for tools like password managers and ad blockers, and it " +
                        "also means this one extension could, if it ever turned, read your pages, " +
                        "traffic and signed-in sessions. Shown so you know what holds that reach " +
                        "— it is not a problem by itself.",
                    remediation = "",   // informational, so no step to take
                    subjectId = "${e.browser}:${e.id}",
                    evidence = mapOf(
                        "browser" to e.browser,
                        "id" to e.id,
                        "installSource" to (e.installSource ?: "unknown"),
                        "apis" to apis.joinToString(" "),
                    ),
                )
            }
            return Fail(findings)
        }
    }

    /** Host access broad enough to put an extension on *every* site. */
    private fun broadHostAccess(e: BrowserExtension): Boolean {
        // Trimmed and lower-cased, so " <ALL_URLS> " matches the same as "<all_urls>".
        val hosts = e.hostPermissions.map { it.trim().lowercase() }
        if (hosts.any { it == "<all_urls>" || it == "*://*/*" || it == "*://*/" }) return true
        // Both schemes across everything, even without the wildcard spelled out.
        val allHttp = hosts.any { it.startsWith("http://*/") }
        val allHttps = hosts.any { it.startsWith("https://*/") }
        return allHttp && allHttps
    }

    /**
     * Matching ignores case and surrounding spaces, and duplicates collapse. ["Cookies", "
     * cookies", "tabs"] gives ["cookies"]. The original order of the list is kept.
     */
    private fun sensitiveApis(e: BrowserExtension): List<String> =
        e.apiPermissions.map { it.trim().lowercase() }.filter { it in SENSITIVE_APIS }.distinct()

    val ALL: List<Rule> = listOf(StoreProvenance, BroadAccess)
}
