/*
 * Click handler whose only action is to call reset on the view model.
 */
package com.ll100.leaf.ui.common.speakable

import android.view.View

internal class RecordClickListener(private val viewModel: SpeakableViewModel) : View.OnClickListener {
  override fun onClick(view: View?) {
    viewModel.reset()
  }
}
