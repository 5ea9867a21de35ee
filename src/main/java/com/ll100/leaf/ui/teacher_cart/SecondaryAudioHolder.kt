/*
 * View holder holding an optional audio control panel and player for a row; both fields are null
 * until set from outside.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

class SecondaryAudioHolder(view: View) : BaseViewHolder(view), Mappable {
  var audioControlPanelView: AudioControlPanelView? = null
  var player: AudioPlayer? = null
}
