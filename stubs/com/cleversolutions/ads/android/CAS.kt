// Stand-in for the mediation host: its version, which adapters report to their networks.
package com.cleversolutions.ads.android

object CAS {
    fun getSDKVersion() = "1.0"
}
