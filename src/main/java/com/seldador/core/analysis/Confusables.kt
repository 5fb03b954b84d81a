package com.seldador.core.analysis

/**
 * Homoglyph ("confusable") analysis for display labels.
 *
 * The attack: `раypal.com` renders almost identically to `paypal.com`, but
 * the first letter is Cyrillic 'а' (U+0430), not Latin 'a' (U+0061). Two
 * probes:
 *
 *  1. [skeleton] folds look-alike characters to ASCII so the label can be
 *     compared against the service it claims to be ("reads like paypal").
 *  2. [hasSuspiciousScriptMix] flags labels that mix letters from different
 *     scripts — no legitimate transfer label needs Cyrillic beside Latin.
 *
 * This is a small curated table, deterministic and easily audited.
 */
object Confusables {

    enum class Script { LATIN, CYRILLIC, GREEK, ARMENIAN, HEBREW, ARABIC, CJK, COMMON, OTHER }

    /** Look-alike character → the Latin letter it impersonates. */
    private val FOLD: Map<Int, Char> = buildMap {
        // Cyrillic
        put(0x0430, 'a'); put(0x0410, 'a') // а А
        put(0x0432, 'b'); put(0x0412, 'b') // в В
        put(0x0441, 'c'); put(0x0421, 'c') // с С
        put(0x0435, 'e'); put(0x0415, 'e') // е Е
        put(0x0440, 'p'); put(0x0420, 'p') // р Р
        put(0x0445, 'x'); put(0x0425, 'x') // х Х
        put(0x0443, 'y'); put(0x0423, 'y') // у У
        put(0x043E, 'o'); put(0x041E, 'o') // о О
        put(0x0456, 'i'); put(0x0406, 'i') // і І (Ukrainian)
        put(0x0458, 'j'); put(0x0408, 'j') // ј Ј
        put(0x0455, 's'); put(0x0405, 's') // ѕ Ѕ
        put(0x043A, 'k'); put(0x041A, 'k') // к К
        put(0x043C, 'm'); put(0x041C, 'm') // м М
        put(0x043D, 'h'); put(0x041D, 'h') // н Н (looks like n)
        put(0x0442, 't'); put(0x0422, 't') // т Т (looks like m)
        put(0x0433, 'r') // г
        put(0x04CF, 'l') // ӏ
        put(0x0499, 'z') // ҙ
        // Greek
        put(0x03B1, 'a'); put(0x0391, 'a') // α Α
        put(0x03B2, 'b'); put(0x0392, 'b') // β Β
        put(0x03B5, 'e'); put(0x0395, 'e') // ε Ε
        put(0x03BF, 'o'); put(0x039F, 'o') // ο Ο
        put(0x03C1, 'p'); put(0x03A1, 'p') // ρ Ρ
        put(0x03C5, 'u') // υ
        put(0x03BD, 'v') // ν
        put(0x03C4, 't'); put(0x03A4, 't') // τ Τ
        put(0x0397, 'h') // Η
        put(0x039A, 'k') // Κ
        put(0x039C, 'm') // Μ
        put(0x039D, 'n') // Ν
        put(0x0399, 'i') // Ι
        put(0x03A7, 'x') // Χ
        put(0x0396, 'z') // Ζ
        // Latin-adjacent and dotless forms
        put(0x0131, 'i') // ı dotless i
        put(0x0142, 'l') // ł
        // Latin accented → plain (catch-all for the common letters)
        put(0x00E0, 'a'); put(0x00E1, 'a'); put(0x00E2, 'a'); put(0x00E3, 'a'); put(0x00E4, 'a'); put(0x00E5, 'a')
        put(0x00E8, 'e'); put(0x00E9, 'e'); put(0x00EA, 'e'); put(0x00EB, 'e')
        put(0x00EC, 'i'); put(0x00ED, 'i'); put(0x00EE, 'i'); put(0x00EF, 'i')
        put(0x00F2, 'o'); put(0x00F3, 'o'); put(0x00F4, 'o'); put(0x00F5, 'o'); put(0x00F6, 'o'); put(0x00F8, 'o')
        put(0x00F9, 'u'); put(0x00FA, 'u'); put(0x00FB, 'u'); put(0x00FC, 'u')
        put(0x00E7, 'c'); put(0x00F1, 'n'); put(0x00FD, 'y'); put(0x00FF, 'y')
        // Fullwidth Latin (lower and upper case), folded to lowercase
        for (c in 'a'..'z') put(0xFF41 + (c - 'a'), c)
        // Fullwidth uppercase folds to lowercase too: 0xFF23 gives 'c'.
        for (c in 'a'..'z') put(0xFF21 + (c - 'a'), c)
    }

    /** Coarse script classification of a codepoint. */
    fun scriptOf(codePoint: Int): Script = when (codePoint) {
        in 0x41..0x5A, in 0x61..0x7A -> Script.LATIN
        in 0xC0..0x24F -> Script.LATIN
        in 0x30..0x39 -> Script.COMMON        // digits
        // Only these three punctuation marks are COMMON; space, parentheses and other symbols fall
        // to OTHER.
        0x2D, 0x2E, 0x5F -> Script.COMMON     // - . _
        in 0x370..0x3FF, in 0x1F00..0x1FFF -> Script.GREEK
        in 0x400..0x4FF, in 0x500..0x52F -> Script.CYRILLIC
        in 0x530..0x58F -> Script.ARMENIAN
        in 0x590..0x5FF -> Script.HEBREW
        in 0x600..0x6FF, in 0x750..0x77F -> Script.ARABIC
        in 0x2E80..0x9FFF, in 0xAC00..0xD7AF, in 0x3040..0x30FF -> Script.CJK
        in 0xFF21..0xFF3A, in 0xFF41..0xFF5A -> Script.LATIN // fullwidth Latin
        else -> Script.OTHER
    }

    /** The label with look-alikes folded to ASCII (lowercased for comparison). */
    fun skeleton(label: String): String {
        // Sized to the UTF-16 length as a capacity hint; each code point appends one folded char
        // or its own lowercase form.
        val sb = StringBuilder(label.length)
        var i = 0
        while (i < label.length) {
            val cp = label.codePointAt(i)
            // The table is checked before lowercasing, so uppercase look-alikes fold straight to
            // lowercase ASCII: "раypal" (Cyrillic р, а) gives "paypal". A letter not in it is tried
            // again lowercased, so "É" folds as "é" does.
            val folded = FOLD[cp] ?: FOLD[Character.toLowerCase(cp)]
            if (folded != null) sb.append(folded)
            else sb.appendCodePoint(Character.toLowerCase(cp))
            // Advance by char count so a surrogate pair is read as one code point and never split
            // in two.
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    /** The set of non-COMMON scripts present in the label. */
    fun scriptsIn(label: String): Set<Script> {
        val scripts = mutableSetOf<Script>()
        var i = 0
        while (i < label.length) {
            val cp = label.codePointAt(i)
            val s = scriptOf(cp)
            // COMMON (digits, '-', '.', '_') never counts as a script, but OTHER does, so "ab cd"
            // yields {LATIN, OTHER}.
            if (s != Script.COMMON) scripts += s
            i += Character.charCount(cp)
        }
        return scripts
    }

    /**
     * True when the label mixes scripts that real names never mix:
     * Cyrillic/Greek/Armenian letters alongside Latin letters (the
     * классический spoof) — but NOT Latin alongside CJK/Arabic/Hebrew,
     * which is normal in genuine names ("iTunes (中国)", "Uber ابو...").
     */
    fun hasSuspiciousScriptMix(label: String): Boolean {
        val scripts = scriptsIn(label)
        // An empty label or one in a single script is never flagged here, so a label wholly in
        // Cyrillic returns false.
        if (scripts.size < 2) return false
        val homoglyphScripts = setOf(Script.CYRILLIC, Script.GREEK, Script.ARMENIAN)
        // Accented Latin (0xC0..0x24F) and fullwidth letters count as LATIN, so they also trip
        // this check beside Cyrillic, Greek or Armenian.
        if (Script.LATIN in scripts && scripts.any { it in homoglyphScripts }) return true
        // Two confusable scripts together is always suspicious (e.g. Cyrillic+Greek).
        if (Script.CYRILLIC in scripts && Script.GREEK in scripts) return true
        return false
    }

    /** ASCII-only check, for "this simple name should be ASCII" expectations. */
    fun isPureAscii(s: String) = s.all { it.code < 0x80 }
}
