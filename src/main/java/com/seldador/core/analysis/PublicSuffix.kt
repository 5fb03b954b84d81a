package com.seldador.core.analysis

import com.google.common.net.InternetDomainName

/**
 * Splits a host at its registrable domain, using the public-suffix list that Guava bundles:
 * `a.b.barclays.co.uk` is `barclays.co.uk` with the subdomain labels `a` and `b`. A host the
 * list does not cover splits at its last two labels, and an IP address is its own registrable
 * domain.
 */
object PublicSuffix {

    /** The registrable domain of [host], one label under its public suffix. */
    fun registrableDomain(host: String): String = topPrivate(host)
        ?: if (UrlParser.isIpLiteral(host)) host else host.split('.').takeLast(2).joinToString(".")

    /** The labels of [host] in front of its registrable domain. */
    fun subdomainLabels(host: String): List<String> {
        val top = registrableDomain(host)
        return host.split('.').dropLast(top.count { it == '.' } + 1)
    }

    /**
     * Null for an IP literal, a single label, a public suffix itself, or a host the list rejects.
     */
    private fun topPrivate(host: String): String? = try {
        InternetDomainName.from(host).takeIf { it.isUnderPublicSuffix }?.topPrivateDomain()?.toString()
    } catch (e: IllegalArgumentException) {
        null
    }
}
