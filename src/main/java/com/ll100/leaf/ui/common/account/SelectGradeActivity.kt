/*
 * Loads the grades once in onReady behind a progress dialog, then builds the list. A tap sends
 * ProfileUpdateRequest with the grade's code. On success the returned account is stored and the
 * screen closes. Any failure only shows the error and leaves the screen open.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.ProfileUpdateRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.GradeListRequest
import com.ll100.leaf.model.Grade
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Picks the account's grade (profile screen) from the server's grade list and saves it as
 * primary_grade_code.
 */
@VersionTag(R.layout.activity_select_grade)
class SelectGradeActivity : AccountActivity() {
  val recyclerView: RecyclerView by bindView(R.id.select_grade_recycler_view)

  override fun onReady(savedInstanceState: Bundle?) {
    this.setToolbarTitle("选择年级")
    recyclerView.layoutManager = LinearLayoutManager(this)
    showProgress("正在加载...")
    disposables.add(request(GradeListRequest().prepare()).observeOn(AndroidSchedulers.mainThread()).subscribe({ grades ->
      dismissDialog()
      val adapter = GradeAdapter(grades)
      // The listener indexes the same list the adapter shows, so grades[position] is the row that
      // was tapped.
      adapter.setOnItemClickListener { _, _, position -> saveGrade(grades[position]) }
      recyclerView.adapter = adapter
    }, { showError(it) }))
  }

  private fun saveGrade(grade: Grade) {
    showProgress("正在保存")
    val updateRequest = ProfileUpdateRequest()
    updateRequest.prepare()
    updateRequest.setGradeCode(grade.code)
    // The response is the updated account, and storing it through switchAccount passes the new
    // grade to other screens without another fetch.
    disposables.add(request(updateRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({ account: UserProfile ->
      dismissDialog()
      session.switchAccount(account)
      finish()
    }, { showError(it) }))
  }

  /**
   * Reuses the city row layout and its text view to show grade names.
   */
  class GradeAdapter(grades: List<Grade>) : BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.select_city_item, grades) {
    override fun convert(holder: BaseViewHolder, grade: Grade) {
      holder.itemView.findViewById<TextView>(R.id.select_city_item_tv).text = grade.name
    }
  }
}
