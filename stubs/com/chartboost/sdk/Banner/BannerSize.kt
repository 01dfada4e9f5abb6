// Stand-in for the Chartboost SDK 8.2.1: banner sizes in dp.
package com.chartboost.sdk.Banner

enum class BannerSize(val width: Int, val height: Int) {
    STANDARD(320, 50),
    LEADERBOARD(728, 90),
    MEDIUM(300, 250)
}
