/*
 * Timber tree that forwards each log line to Crashlytics and records any attached throwable as an
 * exception.
 */
package com.ll100.leaf.base

import com.crashlytics.android.Crashlytics
import timber.log.Timber

class CrashlyticsTree : Timber.Tree() {

    override fun log(p: Int, t: String?, m: String, tr: Throwable?) {
        Crashlytics.log(p, t, m)
        tr?.let { Crashlytics.logException(tr) }
    }

}
