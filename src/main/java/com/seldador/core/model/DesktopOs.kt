/*
 * Enumerates three desktop operating systems, each paired with a display name.
 */
package com.seldador.core.model

/** Desktop operating systems. */
enum class DesktopOs(val displayName: String) {
    WINDOWS("Windows"),
    MACOS("macOS"),
    LINUX("Linux"),
}
