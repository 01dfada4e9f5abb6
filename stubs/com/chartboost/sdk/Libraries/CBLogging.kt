// Stand-in for the Chartboost SDK 8.2.1: logging levels.
package com.chartboost.sdk.Libraries

object CBLogging {
    enum class Level { NONE, ALL }
}
