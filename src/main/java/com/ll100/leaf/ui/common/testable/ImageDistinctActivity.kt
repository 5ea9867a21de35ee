/*
 * Shows one image full screen with zoom: the fileUrl extra is loaded with Glide into a PhotoView,
 * and a tap on the image goes back.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import app.annotation.VersionTag
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import kotterknife.bindView

@VersionTag(R.layout.layout_image_distinct)
class ImageDistinctActivity : AccountActivity() {
  val photoView: PhotoView by bindView(R.id.iv_photo)

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)
    val fileUrl = intent.extras!!.getString("fileUrl")

    // Glide.with rejects a destroyed activity, so the load is skipped once this activity is
    // finishing or destroyed.
    if (!isFinishingOrDestroyed()) {
      Glide.with(this).load(fileUrl).into(photoView)
    }

    photoView.setOnClickListener {
      onBackPressed()
    }
  }
}
