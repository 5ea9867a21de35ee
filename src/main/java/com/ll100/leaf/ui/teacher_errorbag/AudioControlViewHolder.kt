/*
 * A list-row holder for an audio control panel view and an audio player, both null until whoever
 * binds the row assigns them.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer

class AudioControlViewHolder(view: View) : BaseViewHolder(view), Mappable {
    var audioControlPanelView: AudioControlPanelView? = null
    var player: AudioPlayer? = null
}
