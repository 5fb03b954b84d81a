package com.seldador.core.intel

/**
 * Products that are past end of life and no longer receive security fixes, so finding one
 * installed is a risk in itself, whatever its advisory record says.
 */
object EolCatalog {

    /**
     * match is compared against the lowercased product name, so it must be lowercase itself or it
     * never matches.
     */
    data class Entry(
        val match: String,

        val product: String,

        val endedYear: Int,

        val why: String,

        /** Null = every version is beyond help. */
        val versionBelow: Int? = null,
    )

    // The first matching entry wins.
    val ALL: List<Entry> = listOf(
        Entry(
            "adobe flash", "Adobe Flash Player", 2020,
            "Adobe ended it and asked everyone to uninstall it. " +
                "Every browser removed support. Anything still calling it is either broken or hostile.",
        ),
        Entry(
            "shockwave", "Adobe Shockwave", 2019,
            "Discontinued, with unpatched flaws still public.",
        ),
        Entry(
            "silverlight", "Microsoft Silverlight", 2021,
            "Support ended and no browser will run it any more.",
        ),
        Entry(
            "quicktime", "QuickTime for Windows", 2016,
            "Apple stopped patching the Windows version while two critical flaws were still open, " +
                "and advised uninstalling it.",
        ),
        Entry(
            "python 2", "Python 2", 2020,
            "The final release was January 2020. Anything still on it receives no security fixes at all.",
        ),
        Entry(
            "internet explorer", "Internet Explorer", 2022,
            "Retired by Microsoft. It still ships as a component, but as a browser it is unsupported.",
        ),
        Entry(
            "java", "Java 7 or earlier", 2015,
            "Public updates ended a decade ago. Java of that vintage was one of the most reliably " +
                "exploited things on a desktop.",
            versionBelow = 8,
        ),
        Entry(
            "node.js", "Node.js 16 or earlier", 2023,
            "Out of long-term support, so it no longer receives security patches.",
            versionBelow = 18,
        ),
    )

    /**
     * Names are compared lowercased, by substring. An entry with versionBelow is skipped when the
     * version is null or has no leading number, and the search goes on.
     */
    fun match(name: String, version: String?): Entry? {
        val n = name.lowercase()
        return ALL.firstOrNull { entry ->
            if (entry.match !in n) return@firstOrNull false
            // No bound: any version, even null, matches.
            val below = entry.versionBelow ?: return@firstOrNull true
            val major = majorOf(version) ?: return@firstOrNull false
            // Java's legacy form leads with 1 ("1.8.0_401" is Java 8), and its update helper's
            // with 2 ("2.8.401" came with Java 8), so there the family is the second number.
            val family = if (entry.match == "java" && major in 1..2) {
                majorOf(version.orEmpty().substringAfter('.')) ?: major
            } else major
            family < below
        }
    }

    /** "16.0.6" -> 16. */
    fun majorOf(version: String?): Int? {
        if (version == null) return null
        // Only leading digits count, after leading spaces: " 18.2" gives 18, "v18" gives null, and
        // a run too long for Int gives null.
        val head = version.trimStart().takeWhile { it.isDigit() }
        return head.toIntOrNull()
    }
}
