/*
 * Shows error-bag answer records one per page in a swipeable pager and lets the student start a
 * redo or strengthen exam from the same filters. onReady reads the schoolbook, heading, cache key
 * and optional unit, courseware and category ids from the intent. It then builds a PageList whose
 * page loader sends ErrorbagRecords requests with those filters, and attaches the pager adapter.
 * The last viewed page is kept in the session cache under pageCachedKey, restored on open and
 * rewritten on every page change. Both floating buttons send an exam-creation request with the
 * same filters, open ExamPageActivity with the result and then close this screen.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.github.clans.fab.FloatingActionButton
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.PageList
import com.ll100.leaf.client.CreateRedoExamRequest
import com.ll100.leaf.client.CreateStrengthenExamRequest
import com.ll100.leaf.client.ErrorbagRecords
import com.ll100.leaf.model.AnswerRecord
import com.ll100.leaf.model.HeadingItem as Heading
import com.ll100.leaf.model.Textbook as Schoolbook
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.TestableExamFragment
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionMenu
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.activity_errorbag_detail)
class RecordPageActivity : AccountActivity() {
  lateinit var schoolbook: Schoolbook
  /**
   * Key under which the last viewed page index is stored in the session's unit-pages cache; it is
   * taken from the intent in onReady.
   */
  lateinit var pageCachedKey: String

  val titleTextView: TextView
    get() = findViewById(R.id.error_detail_title)

  val countTextView: TextView
    get() = findViewById(R.id.error_detail_count)

  val currentNumTextView: TextView
    get() = findViewById(R.id.error_detail_current_num)

  val viewPager: ScrollControlViewPager
    get() = findViewById(R.id.error_detail_viewpager)

  val redoFloatingActionButton: FloatingActionButton
    get() = findViewById(R.id.error_redo)

  val strengthenFloatingActionButton: FloatingActionButton
    get() = findViewById(R.id.error_strength)

  val floatingDraggableActionMenu: FloatingDraggableActionMenu
    get() = findViewById(R.id.floating_action_button_menu)

  /**
   * Set from the intent in onReady, passed to both exam-creation requests, and its title fills the
   * header text.
   */
  private var heading: Heading? = null

  lateinit var errorbagRecordPaginations: PageList<AnswerRecord>

  /**
   * Each filter list holds at most one id, added in onReady only when the matching intent extra is
   * a Long; the lists are passed as they are to the record and exam requests.
   */
  private val unitIds = ArrayList<Long>();
  private val coursewareIds = ArrayList<Long>();
  private val categoryIds = ArrayList<Long>();

  /**
   * The page count is read from errorbagRecordPaginations, so onReady must create the pagination
   * before it attaches this adapter.
   */
  inner class RecordPagerAdapter(private val context: Context, fm: FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(fm) {
    override fun getCount(): Int {
      return errorbagRecordPaginations.count
    }

    override fun getItem(position: Int): Fragment {
      return createPageFragment(position)
    }

    private fun createPageFragment(position: Int): RecordPageFragment {
      return RecordPageFragment.FACTORY.newInstance(position, context, schoolbook)
    }
  }

  /**
   * Falls back to page 0 when nothing is cached and shows the index one-based; a cached 4 selects
   * the fifth page and displays 5.
   */
  private fun restoreCurrentPage() {
    val cached = session.unitPagesMappingCache
    val currentPage = cached.getCachedValue(pageCachedKey) ?: 0
    viewPager.currentItem = currentPage
    currentNumTextView.text = (currentPage + 1).toString()
  }

  /**
   * Sends the redo request with the current filters. On success it opens ExamPageActivity with the
   * new exam, sliding in from the bottom, and closes this screen; on failure it shows the error.
   */
  private fun startRedoExam() {
    showProgress("正在创建新试卷...")
    request(CreateRedoExamRequest().apply {
      prepare()
      setHeadingItem(this@RecordPageActivity.heading)
      setUnitIds(this@RecordPageActivity.unitIds)
      setCoursewareIds(this@RecordPageActivity.coursewareIds)
      setCategoryIds(this@RecordPageActivity.categoryIds)
      setSchoolbook(this@RecordPageActivity.schoolbook)
    }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exercise ->
      val bundle = Bundle()
      // 只放入非空的参数
      for (pair in arrayOf<Pair<String, Any?>>(
          "schoolbook" to schoolbook,
          "exam" to exercise,
          "testing" to true,
          "previewFragmentClass" to TestableExamFragment::class.java
      )) {
        // An entry whose value is null is skipped, so bundleOf only ever receives non-null values.
        if (pair.second != null) {
          bundle.putAll(bundleOf(pair.first to pair.second!!))
        }
      }
      bundle.putBoolean("intentInBottomOutBottom", true)
      startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
      overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
      // The dialog is dismissed and this activity finished only after the exam screen has started,
      // so leaving the exam does not return here.
      dismissDialog()
      finish()
    }, {
      showError(it)
    })
  }

  /**
   * Same flow as startRedoExam; only the request type differs.
   */
  private fun startStrengthenExam() {
    showProgress("正在创建新试卷...")
    request(CreateStrengthenExamRequest().apply {
      prepare()
      setHeadingItem(this@RecordPageActivity.heading)
      setUnitIds(this@RecordPageActivity.unitIds)
      setCoursewareIds(this@RecordPageActivity.coursewareIds)
      setCategoryIds(this@RecordPageActivity.categoryIds)
      setSchoolbook(this@RecordPageActivity.schoolbook)
    }).observeOn(AndroidSchedulers.mainThread()).subscribe({ exercise ->
      val bundle = Bundle()
      // 只放入非空的参数
      for (pair in arrayOf<Pair<String, Any?>>(
          "schoolbook" to schoolbook,
          "exam" to exercise,
          "testing" to true,
          "previewFragmentClass" to TestableExamFragment::class.java
      )) {
        if (pair.second != null) {
          bundle.putAll(bundleOf(pair.first to pair.second!!))
        }
      }
      bundle.putBoolean("intentInBottomOutBottom", true)
      startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
      overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
      dismissDialog()
      finish()
    }, {
      showError(it)
    })
  }

  private fun bindActionButtons() {
    redoFloatingActionButton.setOnClickListener {
      startRedoExam()
    }
    strengthenFloatingActionButton.setOnClickListener {
      startStrengthenExam()
    }
  }

  override fun onReady(savedInstanceState: Bundle?) {
    super.onReady(savedInstanceState)
    // The casts require the schoolbook and heading extras. The id extras are optional and are
    // ignored unless they hold Long values.
    schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
    heading = intent.getSerializableExtra("heading") as Heading
    pageCachedKey = intent.getStringExtra("pageCachedKey")
    (intent.getSerializableExtra("unitId") as? Long)?.let {
      unitIds.add(it)
    }
    (intent.getSerializableExtra("coursewareId") as? Long)?.let {
      coursewareIds.add(it)
    }
    (intent.getSerializableExtra("categoryId") as? Long)?.let {
      categoryIds.add(it)
    }
    // errorCount is shown as the total and passed to PageList; if the extra is missing it defaults
    // to 0.
    val count = intent.getIntExtra("errorCount", 0)
    countTextView.text = count.toString()
    setupToolbar()
    setToolbarTitle("错题详解")
    titleTextView.text = heading!!.title
    floatingDraggableActionMenu.visibility = View.VISIBLE
    floatingDraggableActionMenu.setClosedOnTouchOutside(true)
    redoFloatingActionButton.setImageResource(R.drawable.menu_icon_repeat)
    strengthenFloatingActionButton.setImageResource(R.drawable.menu_icon_strengthen)
    bindActionButtons()

    errorbagRecordPaginations = PageList(50, count)
    // A new request is built for each load, with the current filters and the offset that PageList
    // supplies.
    errorbagRecordPaginations.createPages { offset, limit ->
      request(ErrorbagRecords().apply {
        initEndpoint()
        setSchoolbook(this@RecordPageActivity.schoolbook)
        setUnitIds(this@RecordPageActivity.unitIds)
        setCoursewareIds(this@RecordPageActivity.coursewareIds)
        setCategoryIds(this@RecordPageActivity.categoryIds)
        setOffset(offset)
      })
    }

    viewPager.adapter = RecordPagerAdapter(this, supportFragmentManager)
    // The adapter has to be attached first, because ViewPager ignores a current-item change while
    // it has no adapter or no pages.
    restoreCurrentPage()
    viewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
      override fun onPageScrollStateChanged(statue: Int) {}

      override fun onPageScrolled(position: Int, dp: Float, dpx: Int) {}

      // Each selection overwrites the cached index for pageCachedKey, which restoreCurrentPage
      // reads the next time this screen opens with the same key.
      override fun onPageSelected(position: Int) {
        val cached = session.unitPagesMappingCache
        cached.putValue(pageCachedKey, position)

        currentNumTextView.text = (position + 1).toString()
      }
    })
  }
}
