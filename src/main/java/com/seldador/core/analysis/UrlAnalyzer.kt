package com.seldador.core.analysis

import com.seldador.core.filters.DomainNormalizer
import com.seldador.core.filters.SortedHashSet64
import com.seldador.core.model.LinkVerdict
import kotlin.math.abs

/**
 * Scores a single web address without any network access.
 *
 * Everything here works off the string itself. Seldador does not
 * follow redirects and does not resolve DNS.
 *
 * Every check is a specific, named observation, and every check
 * explains itself in words a phone can show. "58" with no explanation
 * is not an answer anyone can act on.
 *
 * The risk score is the sum of the signal weights, capped at 100, and
 * the verdict follows from that score.
 */
class UrlAnalyzer(
    private val blocklist: SortedHashSet64? = null,
    private val allowlist: SortedHashSet64? = null,
    private val brands: Set<String> = DEFAULT_BRANDS,
    private val shorteners: Set<String> = DEFAULT_SHORTENERS,
) {

    fun analyze(input: String): UrlAnalysis {
        // Unparseable input gets a fixed 45, which lands in SUSPICIOUS (35–69).
        val parsed = UrlParser.parse(input)
            ?: return UrlAnalysis(
                url = input,
                verdict = LinkVerdict.SUSPICIOUS,
                riskScore = 45,
                signals = listOf(
                    UrlSignal(
                        id = "URL-MALFORMED",
                        weight = 45,
                        reason = "This does not look like a valid web address, which is itself unusual in a message asking you to click something.",
                    )
                ),
                host = null, registrableDomain = null, displayDomain = null, impersonatedBrand = null,
            )

        val signals = ArrayList<UrlSignal>()
        val host = parsed.host
        // host stays encoded for list lookups. displayHost is only what users are shown.
        val displayHost = Punycode.decodeHostname(host)
        val registrable = PublicSuffix.registrableDomain(host)
        var impersonated: String? = null

        // ── Non-web schemes that can run things ────────────────────
        if (parsed.scheme != null && parsed.scheme in UrlParser.EXECUTABLE_SCHEMES) {
            // Returns at once with this single signal. No other check runs, and no host is
            // reported.
            return UrlAnalysis(
                url = input, verdict = LinkVerdict.DANGEROUS, riskScore = 95, host = null,
                signals = listOf(UrlSignal(
                    "URL-SCHEME-EXEC", 95,
                    "This is not a web address — it is a command (\"${parsed.scheme}:\"). Opening it runs code rather than visiting a page."
                )),
                registrableDomain = null, displayDomain = null, impersonatedBrand = null,
            )
        }

        // Any entry in the host's parent chain counts, so one allowlisted entry can cover its
        // subdomains.
        val allowlisted = allowlist != null &&
            DomainNormalizer.parentChain(host).any { allowlist.contains(it) }

        // ── Blocklist ──────────────────────────────────────────────
        val blocked = blocklist?.matchDomain(host)
        // An allowlisted host never gets the blocklist signal, even when it is listed.
        if (blocked != null && !allowlisted) {
            // A different matched entry means the hit came through some other domain in the host's
            // chain, not the exact host.
            signals += UrlSignal(
                "URL-BLOCKLIST", 100,
                "This address is on Seldador's list of known malicious and tracking domains" +
                    if (blocked != host) " (matched \"$blocked\")." else ".",
            )
        }

        // ── Username before the @ ──────────────────────────────────
        // https://accounts.google.com@evil.example — the part that
        // looks like a trusted account name is not the host at all; it
        // is a username on evil.example.
        if (parsed.hasCredentials) {
            signals += UrlSignal(
                "URL-USERINFO", 60,
                "Everything before the \"@\" is ignored by the browser. This link actually goes to " +
                    "\"$displayHost\", not to what it appears to say.",
            )
        }

        // ── Numeric address instead of a name ──────────────────────
        if (parsed.isIpLiteral) {
            signals += UrlSignal(
                "URL-IP-HOST", 45,
                "This link points at a bare numeric address rather than a domain name. " +
                    "Legitimate businesses do not send links like this.",
            )
        }

        // ── Homoglyphs and mixed alphabets ─────────────────────────
        if (!parsed.isIpLiteral) {
            val labels = displayHost.split('.')
            // Checked on decoded labels, because a script mix is only visible after Punycode
            // decoding.
            val mixed = labels.firstOrNull { Confusables.hasSuspiciousScriptMix(it) }
            if (mixed != null) {
                signals += UrlSignal(
                    "URL-MIXED-SCRIPT", 75,
                    "The address mixes alphabets inside \"$mixed\" — for example a Cyrillic letter among " +
                        "Latin ones. This is done to make a fake address look identical to a real one.",
                )
            }

            // Non-ASCII letters after decoding are only flagged when their
            // skeleton lands on a known brand that the address is not.
            val nonAscii = !Confusables.isPureAscii(displayHost)
            if (nonAscii) {
                // Compare skeletons to find the collision.
                val skel = displayHost.split('.').joinToString(".") { Confusables.skeleton(it) }
                val skelReg = PublicSuffix.registrableDomain(skel)
                // A skeleton equal to the site's own registrable domain is not an imitation. The
                // skeleton of the whole registrable domain must itself be a known brand.
                if (skelReg != registrable && skelReg in brands) {
                    impersonated = skelReg
                    signals += UrlSignal(
                        "URL-HOMOGLYPH", 100,
                        "This address is built from letters that look like \"$skelReg\" but are different " +
                            "characters. It is a deliberate imitation.",
                    )
                }
            } else if (Punycode.hasAceLabel(host) && displayHost == host) {
                // Still encoded after decoding — the decoder rejected it.
                signals += UrlSignal(
                    "URL-PUNYCODE-BAD", 50,
                    "Part of this address is encoded in a way Seldador could not decode, which is not how " +
                        "ordinary international domains behave.",
                )
            }
        }

        // ── A brand in the subdomain of the wrong site ─────────────
        // mail.google.com.secure-account.example: the thing that looks
        // like "google" is just the beginning of a subdomain label on a
        // domain that has nothing to do with Google.
        if (!parsed.isIpLiteral && registrable !in brands) {
            val subLabels = PublicSuffix.subdomainLabels(displayHost)
            val hit = subLabels.firstNotNullOfOrNull { label ->
                val core = Confusables.skeleton(label)
                // The whole label must equal a brand's first label, so "googlemail" does not match
                // google.com.
                brands.firstOrNull { it.substringBefore('.') == core }
            }
            if (hit != null) {
                // The first brand recorded is kept, so a homoglyph finding outranks this one.
                impersonated = impersonated ?: hit
                signals += UrlSignal(
                    "URL-BRAND-SUBDOMAIN", 85,
                    "\"${hit.substringBefore('.')}\" appears in this address, but the site it actually goes " +
                        "to is \"$registrable\". The part that matters is the one just before the first " +
                        "single slash.",
                )
            }
        }

        // ── Lookalike domain (edit distance, safely bounded) ───────
        if (!parsed.isIpLiteral && registrable !in brands && !allowlisted) {
            val skelReg = Confusables.skeleton(registrable)
            val nearest = nearestBrand(skelReg)
            if (nearest != null) {
                impersonated = impersonated ?: nearest.first
                signals += UrlSignal(
                    "URL-TYPOSQUAT", 70,
                    "\"$registrable\" is only ${nearest.second} character(s) away from \"${nearest.first}\". " +
                        "Misspelled lookalike domains are registered specifically to catch people who " +
                        "mistype or skim.",
                )
            }
        }

        // ── The name in it but the address is something else ───────
        // paypal-account-hold.example — not a typo, and not an
        // internationalised letter. The brand word is present and
        // exact next to ordinary ones.
        //
        // The name check scans EVERY hyphen-separated word, because the
        // attacker controls the first word and therefore controls which
        // position would be inspected. Putting the brand first fools a
        // check that only looks at the first word.
        //
        // A word that only matches a brand once look-alike digits are
        // folded to letters is a brand name spelled almost right, so it
        // gets the typosquat weight; an exact brand word gets less.
        if (!parsed.isIpLiteral && registrable !in brands && !allowlisted) {
            // A domain already reported as a typo or homoglyph imitation is not reported a second
            // time as a brand with extra words.
            val already = signals.any { it.id == "URL-TYPOSQUAT" || it.id == "URL-HOMOGLYPH" }
            if (!already) {
                // Skeleton is applied to the decoded label before splitting, so look-alike letters
                // in any word are already folded. Only the label before the first dot is examined.
                val words = Confusables.skeleton(Punycode.decodeHostname(registrable).substringBefore('.')).split('-')
                // Fewer than two words means there was no hyphen, which is the case the typosquat
                // check covers.
                if (words.size >= 2) {
                    // (brand, matched word, exact)
                    var hit: Triple<String, String, Boolean>? = null
                    // Keyed by first label, so "barclays.co.uk" is found under "barclays". If two
                    // brands share a first label, the later one replaces the earlier.
                    val knownBrands = brands.associateBy { it.substringBefore('.') }
                    for (w in words) {
                        // Words shorter than four characters collide with
                        // real labels on legitimate sites.
                        if (w.length < 4) continue
                        val exact = knownBrands[w]
                        // Words are tried in order and the first hit wins. In "paypa1-google", the
                        // fuzzy "paypal" match on the first word stops the loop before the exact
                        // "google".
                        if (exact != null) { hit = Triple(exact, w, true); break }
                        val folded = foldDigits(w)
                        // Skipped when folding changed nothing, because that lookup already failed
                        // above. "g00gle" folds to "google".
                        val fuzzy = if (folded != w) knownBrands[folded] else null
                        if (fuzzy != null) { hit = Triple(fuzzy, w, false); break }
                    }
                    if (hit != null) {
                        val (brand, word, exact) = hit
                        impersonated = impersonated ?: brand
                        val brandName = brand.substringBefore('.')
                        signals += UrlSignal(
                            "URL-COMBOSQUAT",
                            if (exact) 55 else 70,
                            if (exact)
                                "\"$registrable\" is not $brand — it is \"$brandName\" with other words attached. " +
                                    "Scam sites are very often built this way, because the brand name is what " +
                                    "people check for."
                            else
                                "\"$word\" in \"$registrable\" is a misspelling of \"$brandName\", with other " +
                                    "words attached. A brand name spelled almost right is made to be skimmed " +
                                    "past, and has no innocent reason to exist.",
                        )
                    }
                }
            }
        }

        // ── Structural smuggling ───────────────────────────────────
        val depth = PublicSuffix.subdomainLabels(host).size
        // Counted on the encoded host, not the decoded display form.
        if (depth >= 4) {
            signals += UrlSignal(
                "URL-DEEP-SUBDOMAIN", 30,
                "This address has $depth levels of subdomain, which is a common way to push the real " +
                    "destination out of sight on a phone screen.",
            )
        }

        // No port in the address means the scheme's default, which is never flagged. 80, 443 and
        // 8443 are accepted whatever the scheme.
        if (parsed.port != null && parsed.port !in setOf(80, 443, 8443)) {
            signals += UrlSignal(
                "URL-ODD-PORT", 35,
                "This link connects on port ${parsed.port} instead of the normal web ports.",
            )
        }

        // Measured on the raw input, so path and query count toward the 150 characters, not just
        // the host.
        if (input.length > 150) {
            signals += UrlSignal(
                "URL-LENGTH", 15,
                "This address is unusually long (${input.length} characters), which is often used to hide the real destination.",
            )
        }

        val pctRatio = percentEncodedRatio(input)
        // For a 150-character input, 7 escapes give 21/150 = 0.14 and pass, while 8 escapes give
        // 24/150 = 0.16 and are flagged.
        if (pctRatio > 0.15) {
            signals += UrlSignal(
                "URL-ENCODED", 40,
                "A large part of this address is written in escape codes rather than plain text, " +
                    "which is normally done to disguise it.",
            )
        }

        if (parsed.scheme == "http") {
            signals += UrlSignal(
                "URL-NO-TLS", 20,
                "This link is not encrypted. Anything you type into the page can be read in transit.",
            )
        }

        // ── Risky cheap TLD ────────────────────────────────────────
        val riskyTld = RISKY_TLDS.firstOrNull { host.endsWith(".$it") }
        // Matching on ".tk" rather than "tk" keeps the match on a whole label, so a host ending in
        // "stk" is not flagged.
        if (riskyTld != null) {
            signals += UrlSignal(
                "URL-RISKY-TLD", 25,
                "\".$riskyTld\" addresses are given away cheaply or free and are used disproportionately " +
                    "for scams.",
            )
        }

        // ── Shorteners ─────────────────────────────────────────────
        val isShortener = registrable in shorteners || host in shorteners
        // Weight 0 means a shortener adds nothing to the score. On its own it leaves the verdict
        // UNKNOWN.
        if (isShortener) {
            signals += UrlSignal(
                "URL-SHORTENER", 0,
                "This is a shortened link. Seldador works offline and cannot follow it to see where it " +
                    "really goes, so it cannot tell you whether the destination is safe.",
            )
        }

        // Weights can sum past 100. Blocklist (100) plus userinfo (60) is 160 and is reported as
        // 100.
        val total = signals.sumOf { it.weight }.coerceAtMost(100)
        // Order matters. The allowlist branch must come first, or an allowlisted domain scoring
        // 35–69 would be called SUSPICIOUS.
        val verdict = when {
            // An allowlisted domain is called safe unless its signals
            // already add up to dangerous.
            allowlisted && total < 70 -> LinkVerdict.SAFE
            total >= 70 -> LinkVerdict.DANGEROUS
            total >= 35 -> LinkVerdict.SUSPICIOUS
            isShortener -> LinkVerdict.UNKNOWN
            else -> LinkVerdict.UNKNOWN
        }

        // Kotlin's sort is stable, so signals with equal weight keep the order in which they were
        // detected.
        return UrlAnalysis(
            url = input, verdict = verdict, riskScore = total,
            signals = signals.sortedByDescending { it.weight },
            host = host,
            registrableDomain = registrable,
            displayDomain = displayHost,
            impersonatedBrand = impersonated,
        )
    }

    // ── helpers ────────────────────────────────────────────────────

    /**
     * Nearest known brand by Damerau–Levenshtein distance, with a hard
     * bound. Returns (brand, distance) or null.
     *
     * Only brands whose name length is within the bound are compared,
     * and the distance itself exits early once the bound is exceeded.
     */
    private fun nearestBrand(registrable: String): Pair<String, Int>? {
        val label = registrable.substringBefore('.')
        if (label.length < 5) return null // far too many near-matches at 4 chars.
        var best: Pair<String, Int>? = null
        for (brand in brands) {
            val bLabel = brand.substringBefore('.')
            // A label identical to a brand's label, for example "google" in google.net, ends the
            // search with no lookalike at all. The same name under another suffix is not treated
            // as a misspelling.
            if (bLabel == label) return null
            // Same length bound as inside the distance function, checked here to skip the call
            // entirely.
            if (abs(bLabel.length - label.length) > MAX_TYPO_DISTANCE) continue
            val d = boundedDamerauLevenshtein(label, bLabel, MAX_TYPO_DISTANCE)
            // A distance of 0 is an exact match, and limit + 1 is the sentinel for "too far", so
            // both are excluded. On a tie, the brand reached first in iteration order is kept.
            if (d in 1..MAX_TYPO_DISTANCE && (best == null || d < best.second)) {
                best = brand to d
            }
        }
        return best
    }

    private fun percentEncodedRatio(s: String): Double {
        if (s.isEmpty()) return 0.0
        // Each %XX escape takes three characters, so 10 '%' signs in a 100-character input give
        // 30/100 = 0.30.
        var n = 0
        for (c in s) if (c == '%') n++
        return (n * 3).toDouble() / s.length
    }

    /** Only digits that are unmistakable substitutions for letters. */
    private fun foldDigits(label: String): String = buildString {
        // Letters pass through unchanged. "amaz0n" becomes "amazon" and "5lack" becomes "slack".
        for (c in label) append(
            when (c) {
                '0' -> 'o'; '1' -> 'l'; '3' -> 'e'; '4' -> 'a'
                '5' -> 's'; '7' -> 't'
                else -> c
            }
        )
    }

    companion object {
        /** Largest edit distance from a brand name still reported as a lookalike. */
        const val MAX_TYPO_DISTANCE = 2

        /**
         * Bounded Damerau–Levenshtein: **true** distance if it is
         * `<= limit`, otherwise `limit + 1`.
         *
         * Uses the optimal-string-alignment variant (adjacent
         * transpositions count as one edit), so "goolge" for "google"
         * counts as one edit rather than two.
         *
         * The bound is what makes this safe to run against arbitrary
         * pasted strings: strings whose lengths differ by more than the
         * bound are rejected at once, and rows whose minimum already
         * exceeds the bound are abandoned immediately.
         */
        fun boundedDamerauLevenshtein(a: String, b: String, limit: Int): Int {
            if (a == b) return 0
            // The length difference is a lower bound on the distance, so strings like these can be
            // rejected without filling the table.
            if (abs(a.length - b.length) > limit) return limit + 1
            // The length check above already passed, so this result is at most the limit.
            if (a.isEmpty()) return b.length
            if (b.isEmpty()) return a.length
            val m = b.length
            var prevPrev = IntArray(m + 1)
            // First row: turning an empty prefix of a into the first j characters of b takes j
            // insertions.
            var prev = IntArray(m + 1) { it }
            var cur = IntArray(m + 1)
            for (i in 1..a.length) {
                cur[0] = i
                var rowMin = cur[0]
                for (j in 1..m) {
                    val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                    var v = minOf(
                        cur[j - 1] + 1,     // insertion
                        prev[j] + 1,        // deletion
                        prev[j - 1] + cost  // substitution
                    )
                    // Optimal-string-alignment transposition: "goolge" against "google" reaches 1
                    // here, where plain edits would give 2.
                    if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                        v = minOf(v, prevPrev[j - 2] + cost) // transposition
                    }
                    cur[j] = v
                    if (v < rowMin) rowMin = v
                }
                // Every cell in this row is over the limit, and each later cell is built from this
                // row or the one before it plus a non-negative cost, so the final distance cannot
                // come back under the limit.
                if (rowMin > limit) return limit + 1
                // Swap the three row buffers instead of allocating new ones. The old prevPrev
                // becomes the next cur, and its stale values are safe because cur[0] and every
                // cur[j] are rewritten before they are read.
                val tmp = prevPrev; prevPrev = prev; prev = cur; cur = tmp
            }
            // After the final swap, prev holds the last row computed.
            return prev[m]
        }

        // ── Default data ───────────────────────────────────────────
        // These lists feed the *structural* checks (homoglyph,
        // brand-in-subdomain, lookalikes, shorteners); flat-out
        // malicious domains come from the blocklist.
        val DEFAULT_BRANDS = setOf(
            // Big tech and identity
            "google.com", "gmail.com", "youtube.com",
            "microsoft.com", "outlook.com", "office.com", "live.com",
            "apple.com", "icloud.com",
            "amazon.com", "facebook.com", "instagram.com", "whatsapp.com",
            "linkedin.com", "twitter.com", "netflix.com", "spotify.com",
            "dropbox.com", "adobe.com", "zoom.us",
            // Developer ecosystem
            "github.com", "gitlab.com", "slack.com", "atlassian.com",
            "salesforce.com",
            // Payments and money
            "paypal.com", "stripe.com", "wise.com", "revolut.com",
            "coinbase.com", "binance.com", "kraken.com", "blockchain.com",
            "metamask.io", "ledger.com",
            // Banking (US/UK)
            "hsbc.com", "barclays.co.uk", "santander.com", "citi.com",
            "chase.com", "wellsfargo.com", "bankofamerica.com", "natwest.com",
            "lloydsbank.com",
            // SA
            "standardbank.co.za", "fnb.co.za", "absa.co.za", "nedbank.co.za",
            "capitecbank.co.za", "discovery.co.za", "investec.com",
            "tymebank.co.za", "sars.gov.za",
            // Retail / delivery / telecom
            "takealot.com", "vodacom.co.za", "mtn.co.za", "telkom.co.za",
            "checkers.co.za", "woolworths.co.za", "makro.co.za",
            "dhl.com", "fedex.com", "ups.com", "usps.com",
            "royalmail.com", "postoffice.co.za", "aramex.com",
        )

        val DEFAULT_SHORTENERS = setOf(
            "bit.ly", "tinyurl.com", "t.co", "goo.gl", "ow.ly", "is.gd",
            "buff.ly", "rebrand.ly", "cutt.ly", "shorturl.at", "rb.gy",
            "s.id", "t.ly", "short.io", "bl.ink", "lnkd.in", "youtu.be",
            "amzn.to", "fb.me", "wa.me",
        )

        /** Cheap or free top-level domains that are flagged as risky. */
        val RISKY_TLDS = setOf(
            "tk", "ml", "ga", "cf", "gq",
            "top", "xyz", "click", "link", "work",
            "zip", "mov", "country", "kim", "loan", "date",
            "racing", "download", "review", "stream", "science", "party",
            "gdn", "bid", "trade", "win", "rest", "quest", "cyou",
            "sbs", "cfd",
        )
    }
}
