/*
 * Loads a schoolbook's units through UnitModuleStatRequest and shows every returned unit in a
 * RecyclerView with pull-to-refresh. newInstance puts the schoolbook in the arguments and onReady
 * reads it before posting the first load. Pulls call onRefresh directly. Tapping a unit goes
 * through openUnit, which relies on the account set by bindAccount. It opens RecordPageActivity
 * for subscribed accounts and shows a reminder dialog for others.
 */
package com.ll100.leaf.ui.student_errorbag

import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_english.R
import com.ll100.leaf.client.UnitModuleStatRequest
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.d.reminder.AccountReminderDialog
import com.ll100.leaf.model.CoursewareUnits
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment
import app.annotation.VersionTag
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.fragment_errorbag_textbook)
class UnitErrorbagFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {

	companion object Factory {
		fun newInstance(schoolbook: Schoolbook): UnitErrorbagFragment {
			val fragment = UnitErrorbagFragment()
			fragment.arguments = bundleOf(
					"schoolbook" to schoolbook)
			return fragment
		}
	}

	lateinit var schoolbook: Schoolbook
	/**
	 * Assigned only in bindAccount; openUnit reads it, so bindAccount must run before any unit is
	 * tapped or an UninitializedPropertyAccessException follows.
	 */
	lateinit var account: UserProfile

	private val recyclerViewDelegate = bindView<RecyclerView>(R.id.list)
	val recyclerView by recyclerViewDelegate
	private val swipeRefreshLayoutDelegate = bindView<SwipeRefreshLayout>(R.id.errorbag_swipe_refresh_layout)
	val swipeRefreshLayout by swipeRefreshLayoutDelegate

	override fun onReady() {
		schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook

		recyclerView.layoutManager = LinearLayoutManager(activity)
		swipeRefreshLayout.setOnRefreshListener(this)
		// The post delays the spinner and the readiness check until after onReady returns.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = true
			loadWhenReady()
		}
	}
	private fun loadWhenReady() {
		if (!isReadyToLoad()) return
		// A second post sets the spinner again and then requests, so the first load runs two
		// main-thread passes after onReady.
		swipeRefreshLayout.post {
			swipeRefreshLayout.isRefreshing = true
			onRefresh()
		}
	}
	override fun onRefresh() {
		val request = UnitModuleStatRequest()
		request.prepare()
		request.withSchoolbook(schoolbook)

		// Results arrive on the main thread; success goes to showRecords, and failure stops the
		// spinner and reports the error through the activity.
		baseActivity.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<CoursewareUnits>> { records ->
			showRecords(records)
		}, Consumer<Throwable> { error ->
			swipeRefreshLayout.isRefreshing = false
			baseActivity.showError(error)
		})
	}

	private fun showRecords(records: List<CoursewareUnits>) {
		baseActivity.runOnUiThread {
			// Unlike the package list, units are not filtered, so every returned record becomes a
			// row.
			val adapter = UnitModuleAdapter(records, this::openUnit, baseActivity)
			recyclerView.adapter = adapter
			// The adapter is already attached, so the empty view is set on the live adapter when
			// the list is empty.
			if (records.isEmpty()) {
				val emptyView = baseActivity.layoutInflater.inflate(R.layout.errorbag_empty_view, recyclerView.parent as ViewGroup, false)
				adapter.setEmptyView(emptyView)
			}
			// The spinner is cleared last, after the adapter and any empty view are in place.
			swipeRefreshLayout.isRefreshing = false
		}
	}

	private fun openUnit(unit: Unit2) {
		val ticketCode = schoolbook.subject.ticketCode
		// Access depends on the schoolbook subject's ticket code; an unsubscribed account sees the
		// dialog and no activity starts.
		if (!account.subscribed(ticketCode)) {
			AccountReminderDialog(baseActivity, baseActivity.preferences, account, ticketCode).show()
			return
		}

		// The unit id travels as "unitId", so RecordPageActivity can tell it apart from the
		// "coursewareId" sent by the package screen.
		baseActivity.startActivity(baseActivity.intentFor<RecordPageActivity>(
				"schoolbook" to schoolbook,
				"heading" to unit,
				"unitId" to unit.id,
				"errorCount" to unit.errorbagQuestionsCount,
				"pageCachedKey" to unit.pageCachedKey()))
	}

	fun bindAccount(account: UserProfile) {
		this.account = account
	}
}
