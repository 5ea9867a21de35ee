/*
 * Serves as an RxJava error consumer, so a failed subscription has an onError handler instead of
 * going to the default one; it only logs the error with Timber.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * A failed playing-state stream only leaves the controls as they are; the error is logged.
 */
internal object PlaybackErrorConsumer : Consumer<Throwable> {
  override fun accept(error: Throwable) {
    Timber.e(error, "speakable playback")
  }
}
