package com.seldador.core.intel

import com.seldador.core.model.InstalledApp
import com.seldador.core.model.Severity

/**
 * A named combination of permissions and capabilities that is suspicious when an app holds
 * all of them together.
 */
data class PermissionCluster(
    val id: String,
    val name: String,
    val explanation: String,
    val severity: Severity,
    val permissions: Set<String> = emptySet(),
    val capabilities: Set<AppCapability> = emptySet(),
    /** Packages that have a legitimate reason to hold this combination. */
    val exemptPackages: Set<String> = emptySet(),
) {
    /**
     * An empty cluster would match every non-system app, since containsAll and all both pass on
     * empty sets.
     */
    init {
        require(permissions.isNotEmpty() || capabilities.isNotEmpty()) {
            "cluster $id matches nothing"
        }
    }

    fun matches(app: InstalledApp): Boolean {
        // System apps never match, whatever they hold.
        if (app.isSystemApp) return false
        if (app.packageName in exemptPackages) return false
        // Every listed permission must be granted.
        if (!app.grantedPermissions.containsAll(permissions)) return false
        return capabilities.all { it.heldBy(app) }
    }
}
