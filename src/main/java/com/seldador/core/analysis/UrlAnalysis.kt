package com.seldador.core.analysis

import com.seldador.core.model.LinkVerdict

/**
 * What [UrlAnalyzer.analyze] found in one link. [host] is the encoded (ASCII) form used for list
 * lookups and [displayDomain] the decoded form shown to the user.
 */
data class UrlAnalysis(
    val url: String,
    val verdict: LinkVerdict,
    val riskScore: Int,
    val signals: List<UrlSignal>,
    val host: String?,
    val registrableDomain: String?,
    val displayDomain: String?,
    val impersonatedBrand: String?,
)
