// Stand-in for the mediation host: its handler, which runs work on the main thread.
package com.cleversolutions.basement

import android.os.Handler
import android.os.Looper

object CASHandler {
    /** Runs [block] at once when called on the main thread, else posts it to the main looper. */
    fun main(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else Handler(Looper.getMainLooper()).post(block)
    }
}
