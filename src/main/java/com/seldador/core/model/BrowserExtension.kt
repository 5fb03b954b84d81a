package com.seldador.core.model

/**
 * A browser extension found in a user's profile, with the sites it can access
 * ([hostPermissions]) and the browser APIs it holds ([apiPermissions]).
 */
data class BrowserExtension(
    val browser: String,            // the browser the extension belongs to
    val id: String,                 // the extension id
    val name: String,               // display name
    val version: String? = null,
    /** Where it was installed from, if known. */
    val installSource: String? = null,
    /** Whether the extension is enabled; null when the state can't be read. */
    val enabled: Boolean? = null,
    /** Sites this extension can read or change ("site access"). */
    val hostPermissions: List<String> = emptyList(),
    /** API permissions it holds (e.g. "cookies", "tabs"). */
    val apiPermissions: List<String> = emptyList(),
)
