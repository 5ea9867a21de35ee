/*
 * Shows the teacher's own profile page (class and school, name, ID, avatar, gender, class list and
 * unread notices) and reloads it on pull-to-refresh or after certain screens return. A reload zips
 * the cached class list with a fresh account request into one (user, classes) pair, renders it on
 * the main thread and then stores the user through session.switchAccount. Each render also starts
 * its own notice request, which fills the notice list. Tapping the avatar asks for camera and
 * storage permissions and opens a single-image picker. The picked image is copied into the cache
 * directory and uploaded, and the copy is deleted once the upload succeeds or fails.
 */
package com.ll100.leaf.ui.teacher_me

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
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
import com.ll100.leaf.ui.student_me.ClazzListAdapter
import com.ll100.leaf.ui.student_me.NoticeAdapter
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.ui.student_me.MainContainerFragment as StudentMainContainerFragment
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
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.io.File

@VersionTag(R.layout.fragment_teacher_container)
class MainContainerFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
  val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_layout)
  val settingImageView by bindView<ImageView>(R.id.teacher_container_setting)
  val classNameTextView by bindView<TextView>(R.id.teacher_container_class_name)
  val schoolNameTextView by bindView<TextView>(R.id.teacher_container_school_name)
  val infoNameTextView by bindView<TextView>(R.id.teacher_container_info_name)
  val userIdTextView by bindView<TextView>(R.id.teacher_container_user_id)
  val avatarImageView by bindView<RoundedImageView>(R.id.teacher_container_info_avatar)
  val noticeRecycle by bindView<RecyclerView>(R.id.student_container_broadcast_recycle_view)
  val totalNoticeTextView by bindView<TextView>(R.id.student_container_broadcast_total)
  val noNoticeLayout by bindView<FrameLayout>(R.id.student_container_without_notices_layout)
  val editRelativeLayout by bindView<RelativeLayout>(R.id.student_container_edit)
  val clazzItemName by bindView<TextView>(R.id.student_clazz_item_name)
  val genderTextView by bindView<TextView>(R.id.gender_text)
  val teacherClazzRecycle by bindView<RecyclerView>(R.id.student_container_clazz_list)

  val targetView by bindView<TextView>(R.id.student_container_notice_static_text)

  /**
   * First class of the most recently rendered list, or null when that list is empty; it is also
   * sent to the notice detail screen as "clazz".
   */
  var currentClazz: SchoolClass? = null
    private set



  /**
   * Called by the swipe layout and once from initViews; zip emits only after both sources emit, so
   * a failure in either one skips rendering and shows the error instead.
   */
  override fun onRefresh() {
    // The source order must match PairUserClazzesCombiner's parameters, which take classes first
    // and the user second.
    Observable.zip(fetchClazzes(), fetchUser(), PairUserClazzesCombiner)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
              swipeRefreshLayout.isRefreshing = false
            }
            .subscribe({ pair ->
              renderProfile(pair.first, pair.second)
              baseActivity().session.switchAccount(pair.first)
            }, {
              baseActivity().showError(it)
            })
  }

  private fun fetchUser() = baseActivity().request(AccountRequest().apply { initEndpoint() })
  /**
   * Classes come through the session's cache helper, called with false.
   */
  private fun fetchClazzes() = baseActivity().session.clazzsCache.getOrRequest(false)


  override fun initViews() {
    super.initViews()
    // Placeholder image, kept until loadAvatar finds a non-null avatar URL.
    avatarImageView.setImageDrawable(ContextCompat.getDrawable(baseActivity(), R.drawable.main_homework_unselected))
    // The safe call skips colouring when there is no header view.
    headerView()?.setBackgroundColor(Color.parseColor("#8F8F8F"))

    swipeRefreshLayout.setOnRefreshListener(this)
    // Deferred with post so it runs after the view is attached; setting refreshing in code does
    // not notify the listener, so onRefresh is called directly.
    swipeRefreshLayout.post {
      swipeRefreshLayout.setRefreshing(true)
      onRefresh()
    }

    avatarImageView.setOnClickListener {
      // The picker opens only from onGranted; a denial just shows a message.
      var permissionAction = AndPermission.with(this).runtime()
              .permission("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                      "android.permission.READ_EXTERNAL_STORAGE")
              .onGranted {
                openImagePicker()
              }
              .onDenied {
                baseActivity().showMessage("该操作需要授权相机后才可以使用!")
              }
      permissionAction.start()
    }

    settingImageView.setOnClickListener {
      startActivity(baseActivity().intentFor<SettingActivity>())
    }

    editRelativeLayout.setOnClickListener {
      // Request code is PROFILE_EDIT, but the reload in onActivityResult checks the result code.
      startActivityForResult(baseActivity().intentFor<ProfileActivity>().addFlags(4194304),
              StudentMainContainerFragment.PROFILE_EDIT)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // These result codes mean the profile or class list may have changed, so both are reloaded
    if (resultCode == StudentMainContainerFragment.PROFILE_EDIT
            || resultCode == StudentMainContainerFragment.JOIN_CLASS
            || resultCode == NoticesDetailActivity.DELETE) {
      // Same reload as onRefresh but without doAfterTerminate, so each handler clears the spinner
      // itself.
      Observable.zip(fetchClazzes(), fetchUser(), PairUserClazzesCombiner)
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe({ pair ->
                renderProfile(pair.first, pair.second)
                baseActivity().session.switchAccount(pair.first)
                swipeRefreshLayout.setRefreshing(false)
              }, {
                swipeRefreshLayout.setRefreshing(false)
                baseActivity().showError(it)
              })
    } else if (resultCode == Activity.RESULT_OK && requestCode == StudentMainContainerFragment.SELECT_IMAGE) {
      // A picker result with no URIs ends here without uploading.
      val list = Matisse.obtainResult(data)
      if (list.isEmpty()) {
        return
      }
      val uri = list.first()
      // uploadAvatar needs a File, so the picked Uri is copied into the cache directory;
      // AvatarUploadCallback deletes this copy after the upload ends.
      val file = FileUtils.copyUriToFile(baseActivity(), uri, baseActivity().cacheDir)
      uploadAvatar(file)
    }
  }


  private fun renderProfile(user: UserProfile, list: List<SchoolClass>) {
    // Notices load on their own request, so their errors are shown apart from the profile's.
    loadNotices()

    // Only the first class fills the header, e.g. for [A, B] the header shows A's full name and
    // school, while the list below shows both.
    currentClazz = list.firstOrNull()

    if (currentClazz != null) {
      classNameTextView.text = currentClazz!!.fullname
      schoolNameTextView.text = currentClazz!!.school.name
    } else {
      classNameTextView.text = "未加入班级"
      schoolNameTextView.text = "未加入学校"
    }

    // With an empty list, the class list and clazzItemName keep their current visibility and
    // adapter.
    if (!list.isEmpty()) {
      val adapter = ClazzListAdapter(list, baseActivity())
      teacherClazzRecycle.visibility = View.VISIBLE
      clazzItemName.visibility = View.GONE
      teacherClazzRecycle.adapter = adapter
      // A new adapter and layout manager are set on every render, replacing the previous ones.
      teacherClazzRecycle.layoutManager = object : LinearLayoutManager(baseActivity()) {
        override fun canScrollVertically() = false
      }

    }

    infoNameTextView.text = user.getDisplayName()
    userIdTextView.text = "ID: ${user.usercode}"
    loadAvatar(user)

    // If the user is neither female nor male, the gender text stays as it was.
    if (user.isFemale()) {
      genderTextView.text = "♀"
      genderTextView.setTextColor(ContextCompat.getColor(baseActivity(), R.color.gender_female))
    } else if (user.isMale()) {
      genderTextView.text = "♂"
      genderTextView.setTextColor(ContextCompat.getColor(baseActivity(), R.color.gender_male))
    }
  }

  private fun loadNotices() {
    val requester = baseActivity()
    val request = NoticeList()
    // The request is set up in steps before it is sent: endpoint, unread filter, then channels.
    request.endpoint()
    request.filterUnreaded()
    request.addChannels()

    requester.request(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ list ->
              setupNoticeList(list)
            }, {
              baseActivity().showError(it)
            })
  }

  private fun setupNoticeList(list: ArrayList<Announcement>) {
    // A tap opens the notice detail screen with request code 0; if it returns the DELETE result
    // code, onActivityResult reloads the page.
    val adapter = NoticeAdapter(list, baseActivity(), { notice ->
      startActivityForResult(baseActivity().intentFor<NoticesDetailActivity>("notice" to notice, "clazz" to currentClazz), 0)
    })

    // An empty list shows the no-notice layout in place of the list.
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
    noticeRecycle.adapter = adapter


    // This listener is set again on every notice load.
    totalNoticeTextView.setOnClickListener {
      startActivity(baseActivity().intentFor<NoticesListActivity>())
    }
  }

  private fun loadAvatar(user: UserProfile) {
    val avatarUrl = user.avatarUrl
    // A null URL leaves whatever image is showing unchanged.
    if (avatarUrl != null) {
      baseActivity().runOnUiThread {
        // Glide loads the URL into the avatar view with a circular crop.
        Glide.with(baseActivity())
                .load(avatarUrl)
                .apply(RequestOptions().circleCrop())
                .into(avatarImageView)
      }
    }
  }

  private fun uploadAvatar(file: File) {
    // The progress dialog is dismissed on success in saveAndApplyUser and in the error handler.
    baseActivity().showProgress("正在上传")

    baseActivity().request(ProfileUpdateRequest().apply {
      prepare()
      setAvatar(file)
    })
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate(AvatarUploadCallback(file))
            .subscribe({ user ->
              saveAndApplyUser(user)
            }, {
              baseActivity().dismissDialog()
              baseActivity().showError(it)
            })
  }


  private fun saveAndApplyUser(user: UserProfile) {
    baseActivity().dismissDialog()
    // The session takes the returned profile; only the avatar is redrawn, not the rest of the
    // page.
    baseActivity().session.switchAccount(user)
    loadAvatar(user)
  }

  private fun openImagePicker() {
    // The picker allows only images, one selection at a time, plus camera capture using the file
    // provider authority from a string resource.
    Matisse.from(baseActivity())
            .choose(MimeType.ofImage(), false)
            .showSingleMediaType(true)
            .capture(true)
            .captureStrategy(CaptureStrategy(true, baseActivity().getString(R.string.file_provider)))
            .maxSelectable(1)
            .thumbnailScale(0.85f)
            .theme(R.style.Attachment)
            .imageEngine(GlideImageLoader())
    // Started from this fragment, so the result arrives in onActivityResult with SELECT_IMAGE.
    startActivityForResult(Intent(baseActivity(), MatisseActivity::class.java), StudentMainContainerFragment.SELECT_IMAGE)
  }
}
