package com.seldador.core.analysis

/**
 * Display-safe label rendering.
 *
 * Zero-width characters and bidirectional override controls can make a
 * label render differently from how it reads or copies. The hidden
 * characters are stripped from anything the user looks at, and the result
 * records that this was done.
 *
 * This is about honesty on screen, not about changing user data — the raw
 * name is never altered.
 */
object DisplaySafe {

    data class Result(
        val text: String,
        /** True when we removed hidden/control characters from the raw label. */
        val hadHiddenCharacters: Boolean
    )

    /** Characters that render invisibly or reorder strings. */
    private fun isHidden(c: Char): Boolean {
        /**
         * Every listed control is in the BMP, so a per-Char test is enough; surrogate halves never
         * match and pass through intact.
         */
        val cp = c.code
        return cp == 0x00AD ||                 // soft hyphen
            cp == 0x061C ||                    // Arabic letter mark
            cp == 0x200B || cp == 0x200C || cp == 0x200D || // zero-width space/(non-)joiner
            cp == 0xFEFF ||                    // zero-width no-break space / BOM
            cp == 0x200E || cp == 0x200F ||    // LRM / RLM
            cp in 0x202A..0x202E ||            // LRE RLE PDF LRO RLO (bidi)
            cp in 0x2066..0x2069 ||            // LRI RLI FSI PDI (bidi isolates)
            cp < 0x20 ||                       // C0 control characters
            cp in 0x7F..0x9F                   // DEL + C1 control characters
    }

    fun inspect(raw: String): Result {
        // Unchanged input returns the same string with the flag false, so the flag is true exactly
        // when text differs from raw.
        if (raw.none { isHidden(it) }) return Result(raw, false)
        val cleaned = raw.filterNot { isHidden(it) }
        return Result(cleaned, hadHiddenCharacters = true)
    }

    /** The human-facing label: hidden characters removed, plus a warning note if needed. */
    fun label(raw: String): String {
        val r = inspect(raw)
        // A label made only of hidden characters renders as an empty name followed by the note.
        return if (r.hadHiddenCharacters) "${r.text} (name contains hidden characters)" else r.text
    }
}
