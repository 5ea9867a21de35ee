/*
 * Shows the list from the intent, and the empty-state text only when that list has no entries.
 * Nothing is fetched, so the list is only as current as the screen that opened this one.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Memo
import kotterknife.bindView

/**
 * Lists the WeChat accounts bound to the student, as ProfileActivity loaded them (the
 * "wechatAuthentications" extra).
 */
@VersionTag(R.layout.activity_wechat_authentication)
class WechatAuthenticationActivity : AccountActivity() {
  val recyclerView: RecyclerView by bindView(R.id.wechat_recycler_view)
  val emptyTextView: TextView by bindView(R.id.wechat_empty_textview)

  override fun onReady(savedInstanceState: Bundle?) {
    this.setToolbarTitle("绑定的微信")
    @Suppress("UNCHECKED_CAST")
    val wechatAuthentications = intent.getSerializableExtra("wechatAuthentications") as? ArrayList<Memo> ?: ArrayList()
    recyclerView.layoutManager = LinearLayoutManager(this)
    recyclerView.adapter = WechatAdapter(wechatAuthentications)
    emptyTextView.visibility = if (wechatAuthentications.isEmpty()) View.VISIBLE else View.GONE
  }
}
