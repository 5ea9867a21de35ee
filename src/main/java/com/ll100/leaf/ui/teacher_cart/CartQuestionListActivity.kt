/*
 * Shows a teacher's question cart for one subject as a draggable list, with a toolbar naming the
 * current schoolbook. Loading is one chain in loadClazz: class detail, then a schoolbook (the
 * class default for the subject, else one matching the class grade), then the cart questions from
 * ids stored in the session, then the suite boxes those questions belong to, and finally the
 * adapter and toolbar are built on the main thread. Picking a schoolbook, an AmountChangeEvent or
 * clearing the cart changes the session state and the list. The activity registers with EventBus
 * in onReady and unregisters in onDestroy.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import app.adapter.draggable.ItemDragListener
import com.jakewharton.rxbinding2.view.RxView
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClazzDetail
import com.ll100.leaf.client.QuestionBoxListRequest
import com.ll100.leaf.client.SchoolbookListRequest
import com.ll100.leaf.client.TeacherSuiteBoxes
import com.ll100.leaf.model.QuestionInterpretation
import com.ll100.leaf.model.SuiteInterpretation
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.courseware.SchoolbookActivity
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.common.widget.RepeatSelectedSpinner
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@VersionTag(R.layout.activity_cart_question_list)
class CartQuestionListActivity : AccountActivity() {
    /**
     * Read from the intent in onReady before loadClazz runs, because loadSchoolbook and
     * selectSchoolbook both depend on it.
     */
    lateinit var subject: Subject
    /**
     * Null until the loadClazz chain resolves; setupToolBar dereferences it with !!, so the
     * toolbar can only be set up after that.
     */
    var schoolbook: Textbook? = null
    var clazzDetail: SchoolClass? = null
    var adapter: CartQuestionBoxAdapter? = null
        private set
    var cartItems: MutableList<QuestionInterpretation> = mutableListOf()
    var questionBoxes: MutableList<SuiteInterpretation> = mutableListOf()

    companion object {
        // When a launched screen returns finishRequestCode as its result code, this activity
        // returns finishResultCode and finishes too.
        val finishRequestCode = 102
        val finishResultCode = 103
    }

    private fun setupToolBar() {
        // Only ACTION_UP touches open the picker; down and move events reach the subscriber but
        // are ignored.
        RxView
            .touches(toolBarSchoolbook)
            .subscribe { event ->
                event.takeIf { it.action ==  MotionEvent.ACTION_UP}
                    ?.let {
                        openSchoolbookPicker()
                    }
            }

        RxView.clicks(toolbarGrade).subscribe { openSchoolbookPicker() }

        toolbarSubjectTextView.visibility = View.GONE
        toolBarSubject.visibility = View.GONE

        toolbarGrade.text = schoolbook!!.volumeName

        // The spinner gets a single entry, the current series, so it shows the selection rather
        // than offering choices.
        val adapter = ArrayAdapter(this, R.layout.spinner_small_item, arrayOf(schoolbook!!.series))
        toolBarSchoolbook.adapter = adapter
    }

    val toolbarGrade: TextView by bindView(R.id.toolbar_study_grade)

    val toolbarSubjectTextView: TextView by bindView(R.id.toolbar_study_subject_tv)

    val toolBarSchoolbook: Spinner by bindView(R.id.toolbar_study_schoolbook)

    val toolBarSubject: RepeatSelectedSpinner by bindView(R.id.toolbar_study_subject)

    val floatingDraggableActionButton: FloatingDraggableActionButton by bindView(R.id.cart_question_create)

    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    val amountTextView: TextView by bindView(R.id.cart_amount_text)

    fun checkCartNotEmpty(): Boolean {
        // A null adapter, meaning the load has not finished or no class was found, counts as empty
        // through orEmpty.
        if (adapter?.data.orEmpty().isEmpty()) {
            showMessage("没有题目可供操作")
            // True means there is nothing to act on; both button handlers return early on true.
            return true
        }
        return false
    }

    private fun clearCart() {
        // With the stored ids gone, a later loadCartQuestions returns an empty list without a
        // request.
        session.selectedCartQuestionIdsPref.remove()
        EventBus.getDefault().post(QuestionBoxRemovedEvent())
        cartItems.clear()
        adapter?.notifyDataSetChanged()
        amountTextView.text = "共0题"
    }

    private fun openSchoolbookPicker() {
        startActivityForResult(
            intentFor<SchoolbookActivity>(
                "schoolbook" to schoolbook,
                "subject" to schoolbook?.subject
            ), 0)
    }

    fun setupAdapter() {
        // A new adapter is built on every load; the empty view is attached only if the list is
        // empty at that moment.
        adapter = CartQuestionBoxAdapter(cartItems, this, schoolbook, this.questionBoxes)
        if (cartItems.isEmpty()) {
            val emptyView = layoutInflater.inflate(
                R.layout.sh_empty_view,
                recyclerView.parent as ViewGroup,
                false)
            adapter?.emptyView = emptyView
        }

        //开启拖拽
        val itemTouchHelperCallback = ItemDragAndSwipeCallback(adapter)
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        adapter?.enableDragItem(itemTouchHelper)
        adapter?.setOnItemDragListener(object: ItemDragListener {
            override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                // Rebinds every row from 0 to cartItems.size when a drag starts, e.g. all 5 rows
                // for a cart of 5.
                adapter?.notifyItemRangeChanged(0, cartItems.size)
            }
            override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
                // do nothing
            }
            override fun onItemDragMove(source: RecyclerView.ViewHolder?, from: Int,
                                          target: RecyclerView.ViewHolder?, to: Int) {
                // do nothing
            }
        })
        // Attaching the helper enables the drag gestures set up by enableDragItem above.
        itemTouchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = adapter
        // For example, 7 loaded questions show "共7题".
        amountTextView.text = "共${cartItems.size}题"
    }

    val cartCreateButton: Button by bindView(R.id.cart_question_publish)

    val handleAllTextView: TextView by bindView(R.id.cart_handle_all)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The schoolbook picker and CartCreateDialog both use request code 0, so the result code
        // chooses the branch; RESULT_OK is expected to carry a "schoolbook" extra, and a null data
        // throws.
        if (resultCode == Activity.RESULT_OK) {
            selectSchoolbook(data!!.getSerializableExtra("schoolbook") as Textbook)
        }

        if (resultCode == finishRequestCode) {
            setResult(finishResultCode)
            finish()
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(questionChanged: AmountChangeEvent) {
        // Any amount change reloads the full chain from the class detail instead of patching the
        // list.
        val clazz = requireTeacher().teacherExtra!!.primaryTeachership?.clazz
        if (clazz != null) {
            loadClazz(clazz.id)
        } else {
            showMessage("您尚未加入班级")
        }
    }

    private fun selectSchoolbook(schoolbook: Textbook) {
        // Stores the choice both as the default and under this subject's cache key.
        session.selectedSchoolbookIdsCache.putValue("DEFAULT", schoolbook.id)
        session.selectedSchoolbookIdsCache.putValue(subject.toCacheKey(), schoolbook.id)
        this.schoolbook = schoolbook

        setupToolBar()
    }

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        // Needed for onEventMainThread to receive AmountChangeEvent.
        EventBusRegistrar.registerIfNeeded(this)
        subject = this.intent.getSerializableExtra("subject") as Subject

        recyclerView.layoutManager = LinearLayoutManager(this)

        // Without a class nothing is loaded, the adapter stays null, and the cart buttons only
        // show the empty message.
        val clazz = requireTeacher().teacherExtra!!.primaryTeachership?.clazz
        if (clazz != null) {
            loadClazz(clazz.id)
        } else {
            showMessage("您尚未加入班级")
        }

        floatingDraggableActionButton.setOnClickListener {
            // schoolbook may still be null here if the load has not finished.
            this.startActivity(this.intentFor<CartAddListActivity>("schoolbook" to schoolbook, "subject" to subject))
        }

        cartCreateButton.setOnClickListener {
            if (checkCartNotEmpty()) return@setOnClickListener
            this.startActivityForResult(
                this.intentFor<CartCreateDialog>(
                    "schoolbook" to schoolbook,
                    "clazz" to clazzDetail,
                    "questionBoxes" to adapter?.data),
                0
            )
        }

        handleAllTextView.setOnClickListener {
            if (checkCartNotEmpty()) return@setOnClickListener
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle("是否删除")
            builder.setMessage("您将删除列表中的所有题目")
            builder.setPositiveButton("确定") { _, _ -> clearCart() }
            builder.setNegativeButton("取消") { _, _ -> }
            builder.show()
        }
    }

    private fun loadClazz(id: Long) {
        // Each flatMap waits for the previous request; any failure skips to showError, and
        // doOnTerminate closes the dialog either way.
        request(ClazzDetail().apply {
            withEndpoint()
            withClazzId(id)
        }).flatMap { clazz ->
            clazzDetail = clazz
            return@flatMap loadSchoolbook(subject)
        }.flatMap { schoolbook ->
            this.schoolbook = schoolbook
            // The toolbar controls are enabled only once a schoolbook is known, since opening the
            // picker passes it along.
            toolbarGrade.isEnabled = true
            toolBarSchoolbook.isEnabled = true
            toolBarSubject.isEnabled = true

            return@flatMap loadCartQuestions()
        }.flatMap { questions ->
            cartItems = questions

            // Questions with no suiteId are dropped; if none remain, the request is skipped and an
            // empty list is emitted.
            val questionBoxIds = cartItems.map { it.question.suiteId }.filterNotNull()

            if (questionBoxIds.isNotEmpty()) {
                loadQuestionBoxes(questionBoxIds)
            } else {
                Observable.just(ArrayList())
            }
        }.observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissDialog() }
            .subscribe({ questionBoxes ->
                selectSchoolbook(this.schoolbook!!)
                this.questionBoxes = questionBoxes
                setupAdapter()
            }, { e -> showError(e) })
    }

    /**
     * Takes the first schoolbook whose gradeCode equals the class's; otherwise the first one. An
     * empty list makes first() throw, which reaches showError.
     */
    private fun fetchSchoolbookByGrade(subject: Subject): Observable<Textbook> {
        return request(SchoolbookListRequest().apply {
            prepare()
            setSubject(subject)
        }).map { schoolbooks ->
                schoolbooks.firstOrNull { it.gradeCode == clazzDetail?.gradeCode } ?: schoolbooks.first()
            }
    }

    private fun findDefaultSchoolbook(subject: Subject): Observable<Textbook> {
        val schoolbook = clazzDetail?.findSchoolbook(subject)
        // Completing empty lets concat in loadSchoolbook fall through to the grade lookup.
        return if (schoolbook != null) Observable.just(schoolbook) else Observable.empty()
    }

    private fun loadCartQuestions(): Observable<ArrayList<QuestionInterpretation>> {
        val ids = session.selectedCartQuestionIdsPref.get()
        // Null or empty stored ids give an empty list without a network call.
        return if (ids != null && ids.isNotEmpty()) {
            request(QuestionBoxListRequest().apply {
                initEndpoint()
                withQuestionIds(ids)
            })
        } else {
            Observable.just(ArrayList())
        }
    }

    private fun loadQuestionBoxes(questionBoxIds: List<Long>) : Observable<ArrayList<SuiteInterpretation>> {
        return request(TeacherSuiteBoxes().apply {
            withEndpoint()
            addSuiteIds(questionBoxIds)
        })
    }

    private fun loadSchoolbook(subject: Subject): Observable<Textbook> {
        // concat subscribes to the grade lookup only after findDefaultSchoolbook completes, and
        // take(1) keeps the first result. If the class has a default schoolbook, that one is used
        // and no list request is made.
        return Observable.concat(
            findDefaultSchoolbook(subject),
            fetchSchoolbookByGrade(subject)).take(1)
    }
}
