/*
 * Fixed set of three platform values; ordinals follow declaration order, with ANDROID first.
 */
package com.seldador.core.model

enum class Platform { ANDROID, IOS, DESKTOP }
