/*
 * Lists screen lock kinds, with PINs split into short and long, plus UNKNOWN.
 */
package com.seldador.core.model

enum class ScreenLock { NONE, SWIPE, PATTERN, PIN_SHORT, PIN_LONG, PASSWORD, UNKNOWN }
