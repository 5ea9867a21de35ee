/*
 * Loads a schoolbook's courseware packages through TextbookStatRequest and lists those that
 * contain coursewares in a RecyclerView with pull-to-refresh. newInstance stores the schoolbook in
 * the arguments, onReady reads it back and starts the first load, and each pull repeats the same
 * request. Tapping a courseware goes through openRecord, which needs the account set through
 * bindAccount. It opens RecordPageActivity only when that account is subscribed to the schoolbook
 * subject's ticket code, and otherwise shows a reminder dialog.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_english.R
import com.ll100.leaf.client.TextbookStatRequest
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewarePackage
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import app.annotation.VersionTag
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_errorbag_textbook)
class SchoolbookErrorbagFragment: BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

	companion object Factory {
		/**
		 * The "schoolbook" key must match the key onReady reads with getSerializable.
		 */
		fun newInstance(schoolbook: Schoolbook) = SchoolbookErrorbagFragment().apply {
			arguments = bundleOf("schoolbook" to schoolbook)
		}
	}

	lateinit var schoolbook: Schoolbook
	/**
	 * Set only by bindAccount; openRecord reads it, so a tap before bindAccount throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var account: UserProfile

	private val recyclerViewDelegate = bindView<RecyclerView>(R.id.list)
	val recyclerView by recyclerViewDelegate
	private val swipeRefreshLayoutDelegate = bindView<SwipeRefreshLayout>(R.id.errorbag_swipe_refresh_layout)
	val swipeRefreshLayout by swipeRefreshLayoutDelegate

	override fun onReady() {
		schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook
		swipeRefreshLayout.setOnRefreshListener(this)
		recyclerView.layoutManager = LinearLayoutManager(activity)
		// Posting runs the spinner and first load on a later main-thread pass, after onReady has
		// wired the listener and layout manager.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = true
			loadWhenReady()
		}
	}

	private fun loadWhenReady() {
		if (!isReadyToLoad()) return
		onRefresh()
	}

	override fun onRefresh() {
		val request = TextbookStatRequest()
		request.prepare()
		request.withSchoolbook(schoolbook)
		// Results are observed on the main thread; success hands the list to showRecords, which
		// clears the spinner, while failure clears it here before showing the error.
		baseActivity.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<CoursewarePackage>> { records ->
			showRecords(records)
		}, Consumer<Throwable> { error ->
			swipeRefreshLayout.isRefreshing = false
			baseActivity.showError(error)
		})
	}

	private fun showRecords(records: List<CoursewarePackage>) {
		baseActivity.runOnUiThread {
			swipeRefreshLayout.isRefreshing = false
			// Only packages that contain coursewares are listed
			val filteredReports = records.filter { report -> !report.coursewares.isEmpty() }
			val adapter = TextbookAdapter(this::openRecord, filteredReports, baseActivity)
			// The empty view is attached only when no package survives the filter, including when
			// the server returns an empty list.
			if (filteredReports.isEmpty()) {
				val emptyView = baseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
				adapter.setEmptyView(emptyView)
			}
			recyclerView.adapter = adapter
		}
	}

	private fun openRecord(heading: Courseware2) {
		val ticketCode = schoolbook.subject.ticketCode
		// The subject's ticket code decides access; without a subscription the dialog is shown and
		// no activity starts.
		if (!account.subscribed(ticketCode)) {
			AccountReminderDialog(baseActivity, baseActivity.preferences, account, ticketCode).show()
			return
		}

		// RecordPageActivity receives the courseware under "coursewareId", where the unit screen
		// sends "unitId" instead.
		baseActivity.startActivity(baseActivity.intentFor<RecordPageActivity>(
				"schoolbook" to schoolbook,
				"heading" to heading,
				"coursewareId" to heading.id,
				"errorCount" to heading.errorbagQuestionsCount,
				"pageCachedKey" to heading.pageCachedKey()))
	}

	fun bindAccount(account: UserProfile) {
		this.account = account
	}
}
