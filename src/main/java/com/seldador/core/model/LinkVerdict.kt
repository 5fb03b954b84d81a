/*
 * Four link verdicts; ordinals follow declaration order, so SAFE is 0 and DANGEROUS is 3.
 */
package com.seldador.core.model

enum class LinkVerdict { SAFE, UNKNOWN, SUSPICIOUS, DANGEROUS }
