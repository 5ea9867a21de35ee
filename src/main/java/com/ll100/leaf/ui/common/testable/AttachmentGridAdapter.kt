/*
 * Shows a grid of locally stored attachment images for a question, followed by one camera
 * placeholder cell while the question's attachment limit has not been reached. getItemCount
 * decides whether that extra cell exists. onBindViewHolder fills each cell either from a file path
 * through Glide or with the camera icon. Each cell's click passes its position and the current
 * item count to onItemClicked, so the caller can tell the placeholder apart from an image.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Attachment

class AttachmentGridAdapter(
	userBaseActivity: AccountActivity,
	private val props: QuestionProps,
	private val attachments: List<Attachment>,
	val onItemClicked: (Int, Int) -> Unit
) : RecyclerView.Adapter<AttachmentGridAdapter.AttachmentViewHolder>() {

	val activity = userBaseActivity

	override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
		val imageView = holder.imageView
		// Positions past the last attachment belong to the placeholder cell.
		if (position < attachments.size) {
			val img = "file://" + attachments[position].fileUrl
			activity.runOnUiThread {
				Glide
					.with(activity)
					.load(img)
					.apply(RequestOptions().fitCenter().centerCrop())
					.into(imageView)
			}
		} else {
			imageView.setImageResource(R.drawable.ic_photo_camera)
		}

		// Example: with 2 attachments and a limit of 3, the count is 3, and tapping the camera
		// cell at position 2 sends (2, 3).
		imageView.setOnClickListener{ onItemClicked(position, itemCount) }
	}

	override fun getItemCount(): Int {
		// One extra cell is kept for the camera placeholder and dropped once the limit is reached,
		// so 3 attachments with a limit of 3 gives a count of 3.
		var count = attachments.size + 1
		if (attachments.size >= props.question.maxAttachmentsCount) {
			count = attachments.size
		}
		return count
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
		val inflater = LayoutInflater.from(parent.context)
		val view = inflater.inflate(R.layout.attachment_grid_item, parent, false)

		return AttachmentViewHolder(view)
	}

	inner class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val imageView: ImageView = itemView.findViewById(R.id.pic_iv)
	}
}
