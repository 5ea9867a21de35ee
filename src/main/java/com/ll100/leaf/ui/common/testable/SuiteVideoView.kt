package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.ll100.leaf.model.Suite
import org.jetbrains.anko.dip

/**
 * Vertical container that holds one video player, inset 10dp on each side.
 */
class SuiteVideoView(context: Context?) : LinearLayout(context) {
    lateinit var jzVideoPlayerStandard: JzvdStd

    init {
        orientation = LinearLayout.VERTICAL

        val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        params.setMargins(this.context.dip(10), 0, this.context.dip(10), 0)

        layoutParams = params
    }

    fun bindSuite(suite: Suite, height: Int) {
        jzVideoPlayerStandard = JzvdStd(context)
        // This writes a static field of the player library, so it affects every player instance.
        Jzvd.VIDEO_IMAGE_DISPLAY_TYPE = 0

        // The player height is 9/16 of the given value, e.g. 640 gives 360, fitting a 16:9 frame.
        jzVideoPlayerStandard.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, height * 9 / 16)
        jzVideoPlayerStandard.setUp(JZDataSource(suite.mediaUrl), 0)

        addView(jzVideoPlayerStandard)
    }
}
