/*
 * View holder that carries an audio control panel and a player next to its views; both start null
 * until something assigns them.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

class PrimaryAudioHolder(view: View) : BaseViewHolder(view), Mappable {
  var audioControlPanelView: AudioControlPanelView? = null
  var player: AudioPlayer? = null
}
