package com.seldador.core.model

/**
 * The checklist categories, each with a user-facing display name.
 */
enum class Category(val displayName: String) {
    DEVICE_INTEGRITY("Device integrity"),
    /**
     * Shown to users as "System updates"; the constant name itself never appears.
     */
    OS_CURRENCY("System updates"),
    NETWORK("Network"),
    APP_HYGIENE("Apps"),
    DATA_EXPOSURE("Personal data"),
    ACCOUNT_SECURITY("Access & accounts"),
}
