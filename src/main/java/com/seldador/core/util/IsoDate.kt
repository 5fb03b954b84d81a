package com.seldador.core.util

import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/** ISO `yyyy-MM-dd` dates as the snapshots carry them. */
object IsoDate {
    /** Whole days from [from] to [to], positive when [to] is later; null when either does not parse. */
    fun daysBetween(from: String, to: String): Int? = try {
        ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.parse(to)).toInt()
    } catch (e: DateTimeParseException) {
        null
    }
}
