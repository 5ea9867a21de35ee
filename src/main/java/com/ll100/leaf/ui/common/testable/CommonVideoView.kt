/*
 * Shows a video from a URL in a JzvdStd player inflated from a layout; playMedia resizes the
 * player to a 16:9 frame before loading the source.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import cn.jzvd.JZDataSource
import cn.jzvd.Jzvd
import cn.jzvd.JzvdStd
import com.ll100.bang_english.R
import com.ll100.leaf.utils.ScreenUtils
import org.jetbrains.anko.dip

class CommonVideoView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    val videoView get() = findViewById<JzvdStd>(R.id.video_view)

    init {
        LayoutInflater.from(context).inflate(R.layout.common_video_view, this)
    }

    fun playMedia(mediaUrl: String) {
        // This is a static field, so the setting applies to every Jzvd view in the process, not
        // only this one.
        Jzvd.VIDEO_IMAGE_DISPLAY_TYPE = 0

        // 16:9 frame spanning the screen width minus the side margins
        val height = (ScreenUtils.getScreenWidth(context) - context.dip(20)) * 9 / 16
        // Example: a screen 1080 px wide with dip(20) = 60 gives (1080 - 60) * 9 / 16 = 573 after
        // integer division.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        videoView.layoutParams = layoutParams

        videoView.setUp(JZDataSource(mediaUrl), 0)
    }
}
