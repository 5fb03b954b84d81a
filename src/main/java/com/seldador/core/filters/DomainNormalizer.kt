package com.seldador.core.filters

/**
 * Normalizes domains for filter matching.
 *
 * Rules: trim whitespace, lowercase, strip a leading "*.", strip a trailing dot and
 * strip a trailing port.
 */
object DomainNormalizer {

    fun normalize(input: String): String {
        // Lowercasing first means the "*." and port checks see one form; for example, "
        // *.Example.COM:443" becomes "example.com".
        var d = input.trim().lowercase()
        if (d.startsWith("*.")) d = d.substring(2)
        // Strip an explicit port like "example.com:443".
        val colon = d.lastIndexOf(':')
        // colon > 0 leaves a leading colon alone. An empty suffix passes all, so "example.com:"
        // also loses its colon.
        if (colon > 0 && d.substring(colon + 1).all { it.isDigit() }) {
            d = d.substring(0, colon)
        }
        // After the port, so "example.com.:443" loses its dot too.
        d = d.removeSuffix(".")
        return d
    }

    /**
     * Returns the domain followed by each of its parent suffixes, from most specific
     * to least, capped at [maxLabels]. For example,
     * "a.b.c.example.com" -> [a.b.c.example.com, b.c.example.com, c.example.com, example.com].
     */
    fun parentChain(domain: String, maxLabels: Int = 5): List<String> {
        val normalized = normalize(domain)
        if (normalized.isEmpty()) return emptyList()
        val labels = normalized.split('.')
        // A single-label name is returned as itself.
        if (labels.size < 2) return listOf(normalized)
        // ArrayList throws for a negative capacity; maxLabels of 0 yields an empty list.
        val result = ArrayList<String>(minOf(maxLabels, labels.size - 1))
        var i = 0
        // Never include the bare TLD (single label) as a candidate.
        while (i <= labels.size - 2 && result.size < maxLabels) {
            result.add(labels.subList(i, labels.size).joinToString("."))
            i++
        }
        return result
    }
}
