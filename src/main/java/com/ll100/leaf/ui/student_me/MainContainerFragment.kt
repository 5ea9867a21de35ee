/*
 * Runs the student profile tab. initViews wires the clicks and starts a pull-to-refresh. onRefresh
 * zips the account request with the cached class list, switches the session to the fresh account
 * and renders the header and classes; rendering also reloads the unread notices. Tapping the
 * avatar asks for camera and storage permissions and opens the Matisse picker. The picked image
 * comes back through onActivityResult, is copied to the cache and is uploaded.
 */
package com.ll100.leaf.ui.student_me

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.AccountRequest
import com.ll100.leaf.api.request.ProfileUpdateRequest
import com.ll100.leaf.client.NoticeList
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.account.ProfileActivity
import com.ll100.leaf.ui.common.account.SettingActivity
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.GlideImageLoader
import com.makeramen.roundedimageview.RoundedImageView
import com.yanzhenjie.permission.AndPermission
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.ui.MatisseActivity
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.io.File

/**
 * Student "me" tab: profile header, unread notices, the student's classes, and the membership and
 * settings entries. The companion holds the request and result codes shared with the notice, class and
 * profile screens.
 */
@VersionTag(R.layout.fragment_student_container)
class MainContainerFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_layout)
    val avatarImageView by bindView<RoundedImageView>(R.id.student_container_info_avatar)
    val infoNameTextView by bindView<TextView>(R.id.student_container_info_name)
    val userIdTextView by bindView<TextView>(R.id.student_container_user_id)
    val editRelativeLayout by bindView<RelativeLayout>(R.id.student_container_edit)
    val memberInfoLayout by bindView<RelativeLayout>(R.id.student_container_member_info)
    val settingLayout by bindView<RelativeLayout>(R.id.student_container_setting)
    val clazzRecycle by bindView<RecyclerView>(R.id.student_container_clazz_list)
    val noClazzTextView by bindView<TextView>(R.id.student_container_without_clazz)
    val noticeRecycle by bindView<RecyclerView>(R.id.student_container_broadcast_recycle_view)
    val totalNoticeTextView by bindView<TextView>(R.id.student_container_broadcast_total)
    val noNoticeLayout by bindView<FrameLayout>(R.id.student_container_without_notices_layout)

    /**
     * Codes used with startActivityForResult and onActivityResult; each must be distinct so that
     * results can be told apart.
     */
    companion object {
        // Private and read through getNoticeRequestCode, so other code can use the value but not
        // change it.
        private var noticeRequestCode = 101
        // Public and mutable, unlike the constants below; onActivityResult reads its current value
        // each time.
        var refreshRequestCode = 102
        const val PROFILE_EDIT = 103
        const val SELECT_IMAGE = 107
        const val JOIN_CLASS = 108

        // Shared by the notice list and notice details, which are both opened for a result under
        // this code.
        fun getNoticeRequestCode(): Int {
            return noticeRequestCode
        }
    }

    override fun initViews() {
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the spinner is shown once the layout is attached, and then the first load
        // starts.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        avatarImageView.setOnClickListener {
            // All three permissions must be granted; if any is denied, a message is shown and the
            // picker stays closed.
            AndPermission.with(this).runtime()
                .permission("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.READ_EXTERNAL_STORAGE")
                .onGranted { openImagePicker() }
                .onDenied { baseActivity().showMessage("该操作需要授权相机后才可以使用!") }
                .start()
        }
        editRelativeLayout.setOnClickListener {
            startActivityForResult(baseActivity().intentFor<ProfileActivity>(), PROFILE_EDIT)
        }
        memberInfoLayout.setOnClickListener {
            startActivity(baseActivity().intentFor<MemberInfoActivity>())
        }
        settingLayout.setOnClickListener {
            startActivity(baseActivity().intentFor<SettingActivity>())
        }
        totalNoticeTextView.setOnClickListener {
            startActivityForResult(baseActivity().intentFor<NoticesListActivity>(), getNoticeRequestCode())
        }
    }

    /**
     * Classes and account are reloaded together, so the header and the class list always come
     * from the same refresh.
     */
    override fun onRefresh() {
        // Either failure ends the zip with a single error shown; the spinner stops after success
        // or error.
        Observable.zip(fetchUser(), fetchClazzes(), BiFunction<UserProfile, ArrayList<SchoolClass>, Pair<UserProfile, ArrayList<SchoolClass>>> { user, clazzes ->
            Pair(user, clazzes)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ pair ->
                baseActivity().session.switchAccount(pair.first)
                // Runs after the session holds the fetched account, so the header and the rest of
                // the app read the same profile.
                renderProfile(pair.first, pair.second)
            }, {
                baseActivity().showError(it)
            })
    }

    /**
     * The endpoint is set inside apply, so the request is ready when it is handed to request.
     */
    private fun fetchUser() = baseActivity().request(AccountRequest().apply { initEndpoint() })

    /**
     * Classes come from the session's cache object rather than from a direct request.
     */
    private fun fetchClazzes() = baseActivity().session.clazzsCache.getOrRequest(false)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful picker result is handled as an image.
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_IMAGE) {
            // Only the first picked image is used; an empty pick leaves the avatar unchanged.
            val list = Matisse.obtainResult(data)
            if (list.isEmpty()) {
                return
            }
            // The picked Uri is first copied into the cache directory so the upload has a real
            // file; uploadAvatar deletes that copy afterwards.
            uploadAvatar(FileUtils.copyUriToFile(baseActivity(), list.first(), baseActivity().cacheDir))
        } else if (resultCode == PROFILE_EDIT || resultCode == JOIN_CLASS
            || resultCode == getNoticeRequestCode() || resultCode == refreshRequestCode) {
            onRefresh()
        }
    }

    /**
     * Notices load on their own, while the header and class list are filled from the zipped
     * result.
     */
    private fun renderProfile(user: UserProfile, clazzes: List<SchoolClass>) {
        loadNotices()
        infoNameTextView.text = user.getDisplayName()
        // For example, a usercode of 12345 shows as "ID: 12345".
        userIdTextView.text = "ID: ${user.usercode}"
        loadAvatar(user)

        // An empty class list shows the no-class text in place of the list.
        if (clazzes.isEmpty()) {
            noClazzTextView.visibility = View.VISIBLE
            clazzRecycle.visibility = View.GONE
        } else {
            noClazzTextView.visibility = View.GONE
            clazzRecycle.visibility = View.VISIBLE
            // The list does not scroll by itself; it moves with the rest of the page.
            clazzRecycle.layoutManager = object : LinearLayoutManager(baseActivity()) {
                override fun canScrollVertically() = false
            }
            clazzRecycle.adapter = ClazzListAdapter(clazzes, baseActivity())
        }
    }

    /**
     * A failed notice load shows the error but leaves the profile as it is.
     */
    private fun loadNotices() {
        val request = NoticeList()
        // Only unread notices of the account's channels are shown here.
        request.endpoint()
        request.filterUnreaded()
        request.addChannels()
        baseActivity().request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list -> setupNoticeList(list) }, { baseActivity().showError(it) })
    }

    /**
     * The adapter is set even for an empty list, so an older list is always replaced.
     */
    private fun setupNoticeList(list: ArrayList<Announcement>) {
        if (list.isEmpty()) {
            noNoticeLayout.visibility = View.VISIBLE
            noticeRecycle.visibility = View.GONE
        } else {
            noNoticeLayout.visibility = View.GONE
            noticeRecycle.visibility = View.VISIBLE
        }
        noticeRecycle.layoutManager = object : LinearLayoutManager(baseActivity()) {
            override fun canScrollVertically() = false
        }
        // A tapped notice opens its details for a result under the same code as the notice list.
        noticeRecycle.adapter = NoticeAdapter(list, baseActivity()) { notice ->
            startActivityForResult(baseActivity().intentFor<NoticesDetailActivity>("notice" to notice), getNoticeRequestCode())
        }
    }

    private fun loadAvatar(user: UserProfile) {
        // An account without an avatar URL leaves whatever image is already shown.
        val avatarUrl = user.avatarUrl ?: return
        // Loaded with a circular crop into the rounded image view.
        Glide.with(baseActivity())
            .load(avatarUrl)
            .apply(RequestOptions().circleCrop())
            .into(avatarImageView)
    }

    /**
     * A progress dialog covers the upload; after success or failure, the copied file is deleted
     * and the dialog is closed.
     */
    private fun uploadAvatar(file: File) {
        baseActivity().showProgress("正在上传")
        baseActivity().request(ProfileUpdateRequest().apply {
            prepare()
            setAvatar(file)
        })
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                // The copied image is only needed for the upload.
                file.delete()
                baseActivity().dismissDialog()
            }
            .subscribe({ user ->
                baseActivity().session.switchAccount(user)
                // The returned account has already replaced the session's, and the new avatar is
                // drawn from it.
                loadAvatar(user)
            }, {
                baseActivity().showError(it)
            })
    }

    private fun openImagePicker() {
        // Configures a picker for a single image with camera capture through the app's file
        // provider, then opens it.
        Matisse.from(baseActivity())
            .choose(MimeType.ofImage(), false)
            .showSingleMediaType(true)
            .capture(true)
            .captureStrategy(CaptureStrategy(true, baseActivity().getString(R.string.file_provider)))
            .maxSelectable(1)
            .thumbnailScale(0.85f)
            .theme(R.style.Attachment)
            .imageEngine(GlideImageLoader())
        // Started from this fragment so the picked image comes back to onActivityResult.
        startActivityForResult(Intent(baseActivity(), MatisseActivity::class.java), SELECT_IMAGE)
    }
}
