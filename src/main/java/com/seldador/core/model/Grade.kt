package com.seldador.core.model

/** Overall grade with a user-visible [label]. */
enum class Grade(val label: String) {
    /**
     * Entries run from strongest to weakest; reordering changes each ordinal.
     */
    STRONG("Strong"),
    GOOD("Good"),
    FAIR("Fair"),
    WEAK("Weak"),
    AT_RISK("At risk"),
}
