// Stand-in for the Chartboost SDK 8.2.1: load errors of interstitial and rewarded video ads.
package com.chartboost.sdk.Model

object CBError {
    enum class CBImpressionError { NO_AD_FOUND, SESSION_NOT_STARTED }
}
