/*
 * Shows a non-cancelable dialog naming a finished courseware. Call showFinished rather than show:
 * it shows the dialog first, so onCreate sets the layout before the bound views are read. It then
 * fills in the name and makes the button dismiss the dialog.
 */
package com.ll100.leaf.ui.student_homework

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware2
import kotterknife.bindView

class CoursewareFinishedDialog(context: Context) : AppCompatDialog(context) {
  val nameText: TextView by bindView(R.id.courseware_finished_name)
  val cancelButton: Button by bindView(R.id.courseware_finished_cancel_button)

  fun showFinished(homework3: Courseware2) {
    show()

    nameText.text = homework3.coursewareName
    cancelButton.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        dismiss()
      }
    })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.courseware_finished)
    setCancelable(false)
  }
}
