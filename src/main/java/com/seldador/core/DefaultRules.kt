package com.seldador.core

import com.seldador.core.model.Platform
import com.seldador.core.rules.AccountSecurityRules
import com.seldador.core.rules.AiSecurityRules
import com.seldador.core.rules.AppHygieneRules
import com.seldador.core.rules.BaselineRules
import com.seldador.core.rules.BrowserRules
import com.seldador.core.rules.DataExposureRules
import com.seldador.core.rules.DesktopRules
import com.seldador.core.rules.DeviceIntegrityRules
import com.seldador.core.rules.HardeningRules
import com.seldador.core.rules.MalwareRules
import com.seldador.core.rules.NetworkAnomalyRules
import com.seldador.core.rules.NetworkRules
import com.seldador.core.rules.OsCurrencyRules
import com.seldador.core.rules.Rule

object DefaultRules {
    /** Every default rule, in a fixed order. */
    val ALL: List<Rule> = buildList {
        // This order is the order rules are evaluated in, so it fixes the order of rule reports
        // and of findings handed to scoring. Ids must be unique across all groups, or the default
        // SeldadorScanner constructor throws.
        addAll(DeviceIntegrityRules.ALL)
        addAll(OsCurrencyRules.ALL)
        addAll(NetworkRules.ALL)
        addAll(NetworkAnomalyRules.ALL)
        addAll(AppHygieneRules.ALL)
        addAll(DataExposureRules.ALL)
        addAll(AccountSecurityRules.ALL)
        addAll(DesktopRules.ALL)
        addAll(HardeningRules.ALL)
        addAll(BaselineRules.ALL)
        addAll(MalwareRules.ALL)
        addAll(BrowserRules.ALL)
        addAll(AiSecurityRules.ALL)
    }

    /** Total number of rules in [ALL]. */
    val COUNT: Int get() = ALL.size

    /** Number of rules that apply to [platform]. */
    fun countFor(platform: Platform): Int = ALL.count { platform in it.platforms }
}
