package com.ll100.leaf.ui.teacher_cart

import android.view.View
import c.d.a.c.a.e_2
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

/**
 * Same shape as PrimaryAudioHolder, kept as a separate type for secondary rows.
 */
class SecondaryAudioHolder(view: View) : e_2(view), Mappable {
  var audioControlPanelView: AudioControlPanelView? = null
  var player: AudioPlayer? = null
}
