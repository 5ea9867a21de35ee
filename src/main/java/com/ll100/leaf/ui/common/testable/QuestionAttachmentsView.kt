/*
 * Shows a horizontal strip of image attachments for the first input of a question and keeps it in
 * sync with the formatter's stored user input. bindProps loads the existing attachments from the
 * formatter and builds the adapter. A click on an item previews an image, or on the last cell
 * while below the limit it asks for camera and storage permission and starts the image picker from
 * the fragment with requestCode. Picked images come back through onAttachmentsAdded, which appends
 * them, rebuilds the adapter and writes the list back to the formatter. bindProps must run before
 * any click or added event, because props and questionInput are lateinit.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Attachment
import com.ll100.leaf.model.QuestionBlank
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.GlideImageLoader
import com.yanzhenjie.permission.AndPermission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity
import org.jetbrains.anko.intentFor

class QuestionAttachmentsView: LinearLayout {
    val fragment: TestPaperPageFragment2
    val userBaseActivity: AccountActivity

    /**
     * Replaced with a new list on each addition instead of being changed in place. The same list
     * object goes to the adapter and into the user input.
     */
    var attachments: MutableList<Attachment> = mutableListOf()
    /**
     * Set by bindProps and zero until then.
     */
    var maxAttachmentsCount = 0

    lateinit var props: QuestionProps
    lateinit var questionInput: QuestionBlank
    lateinit var attachmentsRecycleAdapter: AttachmentGridAdapter


    /**
     * Looked up on every access, so it works only after the constructor has inflated the layout.
     */
    val attachmentsRecycleView: RecyclerView
        get() = findViewById(R.id.gridView)

    constructor(fragment: TestPaperPageFragment2): super(fragment.activity) {
        this.fragment = fragment
        this.userBaseActivity = fragment.userBaseActivity

        LayoutInflater.from(context).inflate(R.layout.view_question_attachments, this)
    }

    /**
     * Builds a fresh adapter on every call so it holds the current attachments list object.
     */
    private fun setupAdapter() {
        val adapter = AttachmentGridAdapter(userBaseActivity, props, attachments) { clickPosition, size ->
            onItemClick(clickPosition, size)
        }
        attachmentsRecycleAdapter = adapter
        attachmentsRecycleView.adapter = attachmentsRecycleAdapter
        attachmentsRecycleView.layoutManager = LinearLayoutManager(userBaseActivity, RecyclerView.HORIZONTAL, false)
        attachmentsRecycleAdapter.notifyDataSetChanged()
    }

    private fun pickAttachments() {
        AndPermission.with(userBaseActivity).runtime()
            .permission(
                "android.permission.CAMERA",
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE"
            )
            .onGranted {
                // Images only, with camera capture, and the selection is capped at the remaining
                // slots. For example, a limit of 3 with 1 attachment already added allows 2 more.
                val picker = Matisse.from(userBaseActivity)
                    .choose(com.zhihu.matisse.MimeType.ofImage(), false)
                    .countable(true)
                    .capture(true)
                    .captureStrategy(CaptureStrategy(true, userBaseActivity.getString(R.string.file_provider)))
                    .maxSelectable(maxAttachmentsCount - attachments.size)
                    .thumbnailScale(0.85f)
                    .theme(R.style.Attachment)
                    .imageEngine(GlideImageLoader())

                val intent = Intent(context, MatisseActivity::class.java)

                // Started from the fragment so that the fragment's result callback receives the
                // picked images under requestCode.
                fragment.startActivityForResult(intent, QuestionAttachmentsView.requestCode)
            }
            .onDenied {
                userBaseActivity.showMessage("该操作需要授权相机后才可以使用!")
            }
            .start()
    }

    private fun saveAttachmentsToInput() {
        // Reuses the formatter's stored input for this blank, or creates one, then stores it back
        // under the blank id. The non-null assertion throws if formatter is null.
        val userInput = props.formatter!!.getUserInput(questionInput.id) ?: UserInput(questionInput)
        userInput.attachments = attachments
        props.formatter!!.userInputs[questionInput.id] = userInput
    }

    private fun openImagePreview(position: Int) {
        val attachment = attachments[position]
        // The attachment's fileUrl is passed with a file scheme prefix added.
        fragment.startActivity(userBaseActivity.intentFor<ImageDistinctActivity>("fileUrl" to "file://${attachment.fileUrl}"))
    }

    fun onAttachmentsAdded(event: Testable) {
        // Throws ClassCastException if the event is not AttachmentsContent.
        val content = event as AttachmentsContent

        // Copies before appending, so the list object held by the old adapter and the old user
        // input is left unchanged.
        val newList = attachments.toMutableList()
        newList.addAll(content.attachments)
        attachments = newList

        setupAdapter()
        saveAttachmentsToInput()
    }

    private fun onItemClick(clickPosition: Int, size: Int) {
        // While the formatter auto-advances, attachments can be neither picked nor previewed.
        if (props.formatter!!.autoAdvance) {
            userBaseActivity.showMessage("当前状态下不可上传附件")
            return
        }

        // size comes from the adapter's click callback, and the last position is treated as the
        // add cell. When the limit is already reached, that cell is previewed as an attachment
        // instead.
        if (clickPosition == size - 1) {
            if (attachments.size == maxAttachmentsCount) {
                openImagePreview(clickPosition)
                return
            }

            pickAttachments()
        } else {
            openImagePreview(clickPosition)
        }
    }

    fun bindProps(props: QuestionProps, maxCount: Int) {
        this.props = props
        this.maxAttachmentsCount = maxCount
        // Only the first input of the question holds attachments. first() throws if the question
        // has no inputs.
        this.questionInput = props.question.inputs.first()

        attachments = props.formatter!!.getUserInput(questionInput.id)?.attachments ?: mutableListOf()
        setupAdapter()
    }

    companion object {
        /**
         * The fragment's result handling must match this code. It can be written only inside this
         * class.
         */
        var requestCode = 103
            private set
    }


}
