/*
 * Holds one host's hardening observations as a single immutable value: mostly yes/no flags, plus
 * four integer values and three lists of names. Nothing in this file computes or checks them.
 */
package com.seldador.core.model

/**
 * Every one of the 31 properties is nullable and defaults to null, so a caller can set only the
 * facts it obtained, and null stays distinct from false, zero or an empty list. As a data class,
 * copy() can add a fact later, and equality compares all properties.
 */
data class HardeningFacts(
    val uacEnabled: Boolean? = null,
    val uacPromptsForElevation: Boolean? = null,
    val lsaProtected: Boolean? = null,
    val plaintextCredentialsInMemory: Boolean? = null,
    val smb1Enabled: Boolean? = null,
    val llmnrEnabled: Boolean? = null,
    val powerShellV2Available: Boolean? = null,
    val autoLogonEnabled: Boolean? = null,
    val autoLogonPasswordStored: Boolean? = null,
    val remoteManagementRunning: Boolean? = null,
    val remoteRegistryRunning: Boolean? = null,
    val netbiosEnabled: Boolean? = null,
    val uacSecureDesktop: Boolean? = null,
    val memoryIntegrityRunning: Boolean? = null,
    val memoryIntegrityAvailable: Boolean? = null,
    val credentialGuardRunning: Boolean? = null,
    val credentialGuardSupportedEdition: Boolean? = null,
    val tpmWorking: Boolean? = null,
    val smartAppControlState: Int? = null,
    val exploitMitigationsOff: List<String>? = null,
    val smbClientRequiresSigning: Boolean? = null,
    val smbServerRequiresSigning: Boolean? = null,
    val smbInsecureGuestLogons: Boolean? = null,
    val printSpoolerRunning: Boolean? = null,
    val sharedPrinterCount: Int? = null,
    val lockoutThreshold: Int? = null,
    val builtinAdministratorEnabled: Boolean? = null,
    val powerShellScriptBlockLogging: Boolean? = null,
    val unquotedServicePaths: List<String>? = null,
    val savedRemoteDesktopCredentials: Int? = null,
    val officeMacroSecurityWeak: List<String>? = null
)
