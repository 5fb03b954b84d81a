package com.seldador.core.model

/** Per-category deduction, with an optional cap and the number of findings behind it. */
data class CategoryScore(
    val category: Category,
    val deduction: Int,
    val cappedAt: Int?,
    val findingCount: Int,
)
