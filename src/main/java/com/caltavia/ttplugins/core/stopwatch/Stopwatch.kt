/*
 * Stores each named span's start time, in elapsedRealtime milliseconds, under a lock; starting the
 * same name again overwrites its start.
 */
package com.caltavia.ttplugins.core.stopwatch

import android.os.SystemClock

/** Named timers: start(name) notes when the named span began. */
class Stopwatch {
    private val starts = HashMap<String, Long>()

    @Synchronized
    fun start(name: String) {
        starts[name] = SystemClock.elapsedRealtime()
    }

    companion object {
        val stopwatchInstance = Stopwatch()
    }
}
