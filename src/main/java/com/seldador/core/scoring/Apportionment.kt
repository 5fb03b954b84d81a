package com.seldador.core.scoring

import kotlin.math.floor

object Apportionment {

    /**
     * Distributes [total] integer seats across [weights] in proportion to them.
     *
     * Guarantees:
     *  - The result sums to [total].
     *  - If `weights[i] / weights.sum() * total` is itself an integer, the result
     *    gives exactly that: its remainder is zero, so it sorts behind every
     *    non-zero remainder and receives no extra seat.
     *  - A tie of remainders always breaks by list index ascending, and the routine
     *    draws no randomness, so it is deterministic. Do not swap in a hashed tiebreak.
     *
     * An all-zero weights list cannot distribute a positive total; that is an
     * [IllegalArgumentException]. A zero total distributes to zeros. An empty weights
     * list requires a zero total.
     */
    fun largestRemainder(weights: List<Double>, total: Int): List<Int> {
        require(total >= 0) { "total must be non-negative, was $total" }
        // An infinite weight would make the sum infinite and its share NaN.
        require(weights.all { it >= 0.0 && it.isFinite() }) {
            "weights must be finite and non-negative"
        }

        if (weights.isEmpty()) {
            require(total == 0) { "cannot distribute $total across zero weights" }
            return emptyList()
        }

        val sum = weights.sum()
        // Weights are non-negative, so a non-positive sum means every weight is zero.
        if (sum <= 0.0) {
            require(total == 0) { "cannot distribute $total across all-zero weights" }
            return List(weights.size) { 0 }
        }

        // Worked example: weights [1, 1, 1] with total 10 give exact shares of 3.33, floors of 3,
        // one seat left over, and index 0 takes it: [4, 3, 3].
        val exact = weights.map { it / sum * total }
        val floors = exact.map { floor(it).toInt() }
        var remaining = total - floors.sum()
        // Zero remaining means every share was already whole, so the sort below is skipped.
        if (remaining <= 0) return floors

        val order = exact.indices.sortedWith(
            compareByDescending<Int> { i -> exact[i] - floor(exact[i]) }.thenBy { it }
        )

        val result = floors.toMutableList()
        for (i in order) {
            if (remaining <= 0) break
            result[i] += 1
            remaining -= 1
        }
        // Each index takes at most one extra seat from its remainder, so the loop above
        // normally drains `remaining`; any leftover goes to the first index in order.
        if (remaining > 0) result[order.first()] += remaining
        return result
    }
}
