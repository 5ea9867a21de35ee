/*
 * Implements Matisse's image engine with Glide. Full images are scaled to fit inside the requested
 * box at high priority. Thumbnails are cropped to a square of the given size, with the placeholder
 * shown until loading ends.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

class GlideImageLoader : com.zhihu.matisse.engine.ImageEngine {

  override fun loadImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
    Glide.with(context)
      .load(uri)
      .apply(RequestOptions()
        .override(width, height)
        .priority(Priority.HIGH)
        .fitCenter()
      )
      .into(imageView)
  }

  override fun loadGifImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {
    // asGif decodes the URI as an animated GIF, so the frames play in the view.
    Glide.with(context)
      .asGif()
      .load(uri)
      .apply(RequestOptions()
        .override(width, height)
        .priority(Priority.HIGH)
        .fitCenter()
      )
      .into(imageView)
  }

  override fun loadThumbnail(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
    // asBitmap decodes a single still frame, so even an animated source, as in the GIF thumbnail
    // method below, shows as a static thumbnail.
    Glide.with(context)
      .asBitmap()
      .load(uri)
      .apply(RequestOptions()
        .override(size, size)
        .placeholder(placeholder)
        .centerCrop()
      )
      .into(imageView)
  }

  override fun loadGifThumbnail(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {
    Glide.with(context)
      .asBitmap()
      .load(uri)
      .apply(RequestOptions()
        .override(size, size)
        .placeholder(placeholder)
        .centerCrop()
      )
      .into(imageView)
  }
}
