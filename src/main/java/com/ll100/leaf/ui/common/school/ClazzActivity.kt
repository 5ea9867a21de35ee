/*
 * Shows one school class's details (school, id, name) and its notices, and lets the user open the
 * notice list, the student and teacher lists, and, for teachers, the notice editor. onReady reads
 * the class from the launching intent, fills the static text, and calls loadData, which fetches
 * teacherships and notices together and then builds the notice list. The two lists are stored as
 * fields so click handlers read the latest data. When a launched screen returns one of the known
 * result codes, loadData runs again and rebuilds the list.
 */
package com.ll100.leaf.ui.common.school

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ClazzNoticesGetRequest
import com.ll100.leaf.client.ClazzTeachershipsRequest
import com.ll100.leaf.model.Announcement
import com.ll100.leaf.model.SchoolClass as Clazz
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.student_me.MainContainerFragment
import com.ll100.leaf.ui.student_me.NoticesDetailActivity
import com.ll100.leaf.ui.teacher_clazz.CreateNoticeActivity
import com.ll100.leaf.ui.student_me.NoticeAdapter
import com.ll100.leaf.ui.student_me.NoticesListActivity
import com.ll100.leaf.ui.teacher_homework.LastItemHidingDividerDecoration

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import java.io.Serializable

import org.jetbrains.anko.startActivityForResult

@VersionTag(R.layout.activity_teacher_clazz_detail)
class ClazzActivity : AccountActivity() {
    /**
     * Replaced as a whole by each completed load; stays empty until the first load finishes.
     */
    var notices: List<Announcement> = arrayListOf()
    var teacherships: List<Teachership> = arrayListOf()
    /**
     * Assigned in onReady from the intent extra; the fetch methods and every click handler read
     * it, so they must run after onReady.
     */
    lateinit var clazz: Clazz

    /**
     * Each of these getters calls findViewById again on every access rather than caching the view.
     */
    val schoolTextView: TextView
        get() = findViewById(R.id.teacher_clazz_detail_school) as TextView

    val clazzTextView: TextView
        get() = findViewById(R.id.teacher_clazz_detail_clazz) as TextView

    val studentShipsRelativeLayout: RelativeLayout
        get() = findViewById(R.id.teacher_clazz_detail_clazz_item_students) as RelativeLayout

    val teacherShipsRelativeLayout: RelativeLayout
        get() = findViewById(R.id.teacher_clazz_detail_clazz_item_teachers) as RelativeLayout

    val createNoticeLayout: RelativeLayout
        get() = findViewById(R.id.clazz_detail_create_notice_layout) as RelativeLayout

    val noticesRecycle: RecyclerView
        get() = findViewById(R.id.clazz_detail_notices_recycle_view) as RecyclerView

    val noNoticeLayout: FrameLayout
        get() = findViewById(R.id.clazz_detail_notices_layout) as FrameLayout

    val totalNoticeTextView: TextView
        get() = findViewById(R.id.clazz_detail_notices_total) as TextView

    val clazzIdTextView: TextView
        get() = findViewById(R.id.teacher_clazz_detail_clazz_id) as TextView

    private fun setupNoticesView() {
        // A new adapter is built over the current notices on every load, so the list shows a fresh
        // snapshot after each reload.
        val adapter = NoticeAdapter(notices, this) { notice: Announcement ->
            openNoticeDetail(notice)
        }

        // The empty-state frame and the list are never visible together.
        if(notices.isEmpty()){
            noNoticeLayout.visibility=View.VISIBLE
            noticesRecycle.visibility=View.GONE
        }else{
            noNoticeLayout.visibility=View.GONE
            noticesRecycle.visibility=View.VISIBLE
        }

        // The layout manager overrides canScrollVertically() to return false, so this list does not handle scrolling
        // itself inside the page.
        val linearLayoutManager=object :LinearLayoutManager(this@ClazzActivity){
            override fun canScrollVertically(): Boolean {
                return false
            }

        }
        noticesRecycle.layoutManager = linearLayoutManager
        noticesRecycle.adapter = adapter

        // Reassigned on every load; the notice list screen uses the refresh request code so its
        // return can trigger a reload.
        totalNoticeTextView.setOnClickListener{
            startActivityForResult<NoticesListActivity>(MainContainerFragment.refreshRequestCode, "clazz" to clazz)
        }
    }

    private fun loadData(){

        showProgress("加载中.....")

        // zip waits for one value from each request, stores both lists in the fields, then emits a
        // single "OK" that drives the UI step; if either request fails, the error consumer gets it
        // instead.
        Observable.zip(fetchTeacherships(),
                fetchNotices(),
                object : BiFunction<ArrayList<Teachership>, ArrayList<Announcement>, String> {
                    override fun apply(teacherships: ArrayList<Teachership>, notices: ArrayList<Announcement>): String {
                        this@ClazzActivity.teacherships=teacherships
                        this@ClazzActivity.notices=notices
                        return "OK"
                    }

                })
                .doFinally(Action {
                    // Runs on completion, error or disposal, so the progress dialog is dismissed
                    // whether the load succeeds or fails.
                    dismissDialog()
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<String> {
                    setupNoticesView()

                    // Bound after loading so the handler can look up this teacher's teachership in
                    // the fetched list.
                    studentShipsRelativeLayout.setOnClickListener{
                        val intent=Intent(this@ClazzActivity,StudentListActivity::class.java)
                        intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                        intent.putExtra("clazz",clazz)
                        if(requireAccount().isTeacher){
                            // find returns null when no teachership's teacher id equals the
                            // current teacher's user id; the nullable cast lets that null be
                            // passed as the extra.
                            val teacherShip=teacherships.find {
                                it.teacher.id==requireTeacher().userId
                            }
                            intent.putExtra("teachership",teacherShip as Serializable?)
                        }
                        startActivity(intent)
                    }
                }, Consumer<Throwable> {
                    showError(it)
                })
    }

    private fun openNoticeDetail(notice: Announcement) {
        startActivityForResult<NoticesDetailActivity>(MainContainerFragment.refreshRequestCode, "notice" to notice, "clazz" to clazz)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Compares the result code, not the request code, against the class code, the refresh code
        // and the notice-detail code; any match reloads both lists.
        if(resultCode==clazzRequestCode||
                resultCode==MainContainerFragment.refreshRequestCode||
                resultCode==NoticesDetailActivity.resultCode){
            loadData()
        }

    }


    fun fetchTeacherships(): Observable<ArrayList<Teachership>> {
        val rq = ClazzTeachershipsRequest()
        // Both requests are set up the same way and differ only in the notice request's
        // filterAvailable step; request(rq) turns each into an Observable.
        rq.setEndpoint()
        rq.setClazz(clazz)
        return request(rq)

    }

    fun fetchNotices(): Observable<ArrayList<Announcement>>{
        val rq= ClazzNoticesGetRequest()
        rq.setEndpoint()
        rq.setClazz(clazz)
        rq.filterAvailable()
        return request(rq)
    }


    override fun onReady(savedInstanceState: Bundle?) {
        // The cast throws if the extra is missing or is not a class, so callers must always pass
        // "clazz".
        clazz = intent.getSerializableExtra("clazz") as Clazz
        setToolbarTitle(clazz.fullname)

        // With a school named A this reads "所属学校：A"; a null school shows the fixed text instead.
        schoolTextView.text = if (clazz.school == null) "未加入学校" else "所属学校：" + clazz.school!!.name

        clazzIdTextView.text="班级编号："+clazz.id
        clazzTextView.text = clazz.fullname

        // Added once here rather than in setupNoticesView, so reloads do not stack duplicate
        // dividers.
        noticesRecycle.addItemDecoration(LastItemHidingDividerDecoration(this,1))

        loadData()

        if (requireAccount().isTeacher) {
            createNoticeLayout.visibility = View.VISIBLE
            createNoticeLayout.setOnClickListener {

                startActivityForResult<CreateNoticeActivity>(getRequestCode(), "clazz" to clazz)
            }
        }

        teacherShipsRelativeLayout.setOnClickListener{
            val intent=Intent(this@ClazzActivity,TeacherListActivity::class.java)
            intent.flags=Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
            intent.putExtra("clazz",clazz)
            startActivity(intent)
        }

    }

    companion object{
        /**
         * Holds 105; getRequestCode returns it to launch CreateNoticeActivity, and
         * onActivityResult checks results against it.
         */
        private var clazzRequestCode = 105

        fun getRequestCode():Int{
            return clazzRequestCode
        }

        // A created notice comes back with the class request code, so this screen reloads.
        val noticeResultCode: Int get() = clazzRequestCode
    }
}
