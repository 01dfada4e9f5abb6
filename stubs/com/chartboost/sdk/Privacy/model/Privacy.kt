// Stand-in for the Chartboost SDK 8.2.1: user consent, kept under its privacy standard.
package com.chartboost.sdk.Privacy.model

open class DataUseConsent(val privacyStandard: String, val consent: Any)

class GDPR(consent: GDPR_CONSENT) : DataUseConsent("gdpr", consent) {
    enum class GDPR_CONSENT { NON_BEHAVIORAL, BEHAVIORAL }
}

class CCPA(consent: CCPA_CONSENT) : DataUseConsent("us_privacy", consent) {
    enum class CCPA_CONSENT { OPT_OUT_SALE, OPT_IN_SALE }
}
