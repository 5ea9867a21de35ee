/*
 * Shows the signed-in user's profile fields and sends taps on most rows to separate editing
 * screens. onReady draws the views from requireAccount and wires the click listeners. showAccount
 * is the one redraw step, and three paths call it: the first draw, a UserProfile posted over
 * EventBus, and the reply to a gender update. Gender is changed on this screen: the dialog's
 * listener calls saveDisplayNameFor, which sends a ProfileUpdateRequest, logs the returned profile
 * into the session and redraws. For non-teachers the linked WeChat list is fetched once and handed
 * to its own screen through an intent extra.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.ProfileUpdateRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.WechatAuthenticationsRequest
import com.ll100.leaf.model.Memo
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import kotlin.Pair
import java.io.Serializable
import java.util.ArrayList

@VersionTag(R.layout.activity_student_edit)
class ProfileActivity : AccountActivity() {

    val nameLayout by bindView<RelativeLayout>(R.id.student_item_name)
    val passwordLayout by bindView<RelativeLayout>(R.id.student_item_password)
    val phoneLayout by bindView<RelativeLayout>(R.id.student_item_phone)
    val nameTextView by bindView<TextView>(R.id.student_item_name_tv)
    val phoneTextView by bindView<TextView>(R.id.student_item_phone_tv)
    val genderLayout by bindView<RelativeLayout>(R.id.student_item_gender)
    val genderTextView by bindView<TextView>(R.id.student_item_gender_tv)
    val cityLayout by bindView<RelativeLayout>(R.id.student_item_city)
    val cityTextView by bindView<TextView>(R.id.account_city_tv)
    val gradeTextView by bindView<TextView>(R.id.account_grade_tv)
    val gradeLayout by bindView<RelativeLayout>(R.id.student_item_grade)
    val locationLayout by bindView<LinearLayout>(R.id.location_layout)
    val wechatTextView by bindView<TextView>(R.id.account_wechat_tv)
    val wechatLayout by bindView<RelativeLayout>(R.id.student_item_wechat)
    val wechatListLayout by bindView<LinearLayout>(R.id.wechat_layout)
    /**
     * Empty until the WeChat request succeeds; the click listener reads this field at tap time, so
     * it sends whatever list was stored last.
     */
    var wechatAuthentications: ArrayList<Memo> = ArrayList()

    private fun loadWechatList(account: UserProfile) {
        // Teachers get the WeChat area hidden and no request is sent for them.
        if (account.isTeacher) {
            wechatListLayout.visibility = View.GONE
        } else {
            wechatListLayout.visibility = View.VISIBLE
            // Results are observed on the main thread because the callback writes to views; the
            // row only gets its click listener after a successful load, and a failure goes to
            // showError instead.
            request(WechatAuthenticationsRequest().apply { initEndpoint() }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<ArrayList<Memo>> { wechatAuthentications ->
                        wechatLayout.isClickable = true
                        // Two linked accounts, for example, show as "2 个".
                        wechatTextView.text = "${wechatAuthentications.size} 个"
                        this.wechatAuthentications = wechatAuthentications
                        wechatLayout.setOnClickListener {
                            val intent = intentFor<WechatAuthenticationActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                            // The ArrayList is cast to Serializable so it can be put into the
                            // intent under the key "wechatAuthentications".
                            intent.putExtra("wechatAuthentications", this.wechatAuthentications as Serializable)
                            startActivity(intent)
                        }
                    }, Consumer<Throwable> { showError(it) })
        }
    }

    /**
     * The name argument receives a gender key such as "female" or "male" from GenderSelectListener
     * and is handed to setGender.
     */
    private fun saveDisplayName(name: String) {
        // The progress dialog stays up for the whole request; doFinally dismisses it after success
        // and after error alike.
        showMessageDialog("正在保存")
        // The request is built and prepared before the chosen gender key is set on it.
        request(ProfileUpdateRequest().apply {
            prepare()
            setGender(name)
        }).doFinally {
            dismissDialog()
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<UserProfile> { account ->
                    session.login(account)
                    showAccount(account)
                }, Consumer<Throwable> { showError(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy, so the subscription lasts for the activity's
        // lifetime.
        EventBusRegistrar.registerIfNeeded(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Any UserProfile posted on the default EventBus redraws the fields through showAccount.
     */
    @org.greenrobot.eventbus.Subscribe
    fun onEventMainThread(account: UserProfile) {
        showAccount(account)
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        setupToolbar()
        setToolbarTitle("个人信息")
        setStatusBarColor(ContextCompat.getColor(this, R.color.white))

        // This single account drives both the first draw and which optional rows are shown.
        val account = requireAccount()
        showAccount(account)

        nameLayout.setOnClickListener {
            startActivity(intentFor<UserNameActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }
        passwordLayout.setOnClickListener {
            startActivity(intentFor<UserPasswordActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }
        phoneLayout.setOnClickListener {
            startActivity(intentFor<BindPhoneActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        // locationLayout is made visible only for a student whose primaryClazz is null;
        // studentExtra is asserted non-null for every student, so a student without it throws
        // here.
        if (account.isStudent) {
            val studentProfile = account.studentExtra!!
            if (studentProfile.primaryClazz == null) {
                locationLayout.visibility = View.VISIBLE
            }
        }

        cityLayout.setOnClickListener {
            startActivity(intentFor<SelectProvinceActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        gradeLayout.setOnClickListener {
            startActivity(intentFor<SelectGradeActivity>().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        }

        // Each pair maps a gender key to its display label
        val genderHash = ArrayList<Pair<String, String>>().apply {
            add(Pair("female", "女"))
            add(Pair("male", "男"))
        }
        // The dialog lists the second elements in list order, so tapping index 1 ("男") makes
        // GenderSelectListener save genderHash[1].first, "male"; labels and keys stay matched only
        // while they share one list.
        genderLayout.setOnClickListener {
            AlertDialog.Builder(this)
                    .setItems(genderHash.map { it.second }.toTypedArray(), GenderSelectListener(this, genderHash))
                    .show()
        }
        loadWechatList(account)
    }

    /**
     * Name, phone and gender are always overwritten, while city and grade keep their previous text
     * when the profile has none.
     */
    private fun showAccount(account: UserProfile) {
        nameTextView.text = account.getDisplayName()
        phoneTextView.text = account.phone
        genderTextView.text = account.genderText
        if (account.primaryCity != null) {
            cityTextView.text = "${account.primaryCity!!.provinceName} / ${account.primaryCity!!.name}"
        }
        if (account.primaryGrade != null) {
            gradeTextView.text = account.primaryGrade!!.name
        }
    }

    companion object {
        /**
         * Gives GenderSelectListener a way to reach the private saveDisplayName on a given
         * activity.
         */
        fun saveDisplayNameFor(activity: ProfileActivity, name: String) = activity.saveDisplayName(name)
    }
}
