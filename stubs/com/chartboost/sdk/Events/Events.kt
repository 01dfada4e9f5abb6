// Stand-in for the Chartboost SDK 8.2.1: banner events and errors.
package com.chartboost.sdk.Events

class ChartboostCacheEvent(val location: String)

class ChartboostShowEvent(val location: String)

class ChartboostClickEvent(val location: String)

class ChartboostCacheError(val code: Code) {
    /**
     * This enum lists only a few of the real SDK's cache error codes.
     */
    enum class Code { NO_AD_FOUND, BANNER_DISABLED, SESSION_NOT_STARTED }
}

class ChartboostShowError(val code: Code, val actionType: String = "show") {
    var shouldRetry = true

    enum class Code { INTERNAL, NO_CACHED_AD }
}

class ChartboostClickError(val code: Code) {
    enum class Code { INTERNAL }
}
