package com.ll100.leaf.utils

import java.util.concurrent.TimeUnit

interface SpentTimeTracker {
    var spentTime: Long?
    var spentTimeInterval: d.a.o.b_2?

    fun refreshSpentTime()

    /**
     * Elapsed seconds are pushed into the tracker, and refreshSpentTime is called on every tick.
     */
    object SpentTimeHelper {
        fun startSpentTimer(tracker: SpentTimeTracker) {
            // Ticks once a second. The old subscription is overwritten without disposal, so stop
            // before restarting.
            tracker.spentTimeInterval = d.a.e_2.e(1L, TimeUnit.SECONDS)
                .a(d.a.n.c.a_2.a())
                .a(d.a.p.d_2<Long> {
                    tracker.spentTime = it
                    tracker.refreshSpentTime()
                }, d.a.p.d_2<Throwable> { it.printStackTrace() })
        }

        fun stopSpentTimer(tracker: SpentTimeTracker) {
            tracker.spentTimeInterval?.dispose()
        }
    }
}
