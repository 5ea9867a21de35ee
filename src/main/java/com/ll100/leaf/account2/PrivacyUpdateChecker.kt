/*
 * Fetches the privacy page, compares its revision with the stored one and keeps one weak handle on
 * the dialog it shows. The handle lives in the companion, so it is shared across all instances and
 * activities.
 */
package com.ll100.leaf.account2

import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.client.PageRequest
import com.ll100.leaf.ui.others.PrivacyDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import java.lang.ref.WeakReference

/**
 * Asks the server for the privacy page and, when its revision is newer than the one the user last
 * accepted (AccountManager.acceptPrivacyRevisionPref), shows PrivacyDialog with it; agreeing there
 * records the new revision.
 */
class PrivacyUpdateChecker(private val activity: BaseActivity) {

  fun checkPrivacyUpdate() {
    // The main screens call this on every resume; a dialog already on screen is not shown twice.
    if (isDialogVisible()) {
      return
    }
    val request = PageRequest()
    request.initEndpoint()
    request.setSlug("privacy")
    activity.disposables.add(activity.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ page ->
      val accepted = activity.session.acceptPrivacyRevisionPref.get() ?: 0
      // The visibility test is repeated here because another check may have shown a dialog while
      // this request was in flight.
      if (page.revision > accepted && !activity.isFinishingOrDestroyed() && !isDialogVisible()) {
        visibleDialog = WeakReference(PrivacyDialog(activity, page).also { it.show() })
      }
    }, {
      // A failed check is tried again on the next resume.
    }))
  }

  companion object {
    private var visibleDialog: WeakReference<PrivacyDialog>? = null

    private fun isDialogVisible(): Boolean {
      val dialog = visibleDialog?.get() ?: return false
      return dialog.isShowing && !dialog.activity.isFinishingOrDestroyed()
    }
  }
}
