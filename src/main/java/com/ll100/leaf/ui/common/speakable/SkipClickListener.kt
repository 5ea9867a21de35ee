/*
 * Click listener that calls finish on the given SpeakablePlayback whichever view was tapped; the
 * view argument is ignored.
 */
package com.ll100.leaf.ui.common.speakable

import android.view.View

/**
 * Skipping ends the sentence's playback at once, which completes its progress.
 */
internal class SkipClickListener(private val playback: SpeakablePlayback) : View.OnClickListener {
  override fun onClick(view: View?) {
    playback.finish()
  }
}
