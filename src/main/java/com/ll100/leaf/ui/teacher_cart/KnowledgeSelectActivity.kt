/*
 * Lets the user pick knowledge points of a textbook from a tree and returns the picks to the
 * caller. onReady reads the textbook and the previously chosen knowledges, then loads.
 * loadKnowledges fetches a flat list, and buildTree links each entry to its parent. buildItem and
 * buildChildren then wrap the roots recursively into KnowledgeItems, pre-selecting any entry found
 * in selectedKnowledges. The confirm action rebuilds selectedKnowledges from the adapter's
 * selected items and sends it back with the textbook.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.SchoolbookKnowledgesRequest
import com.ll100.leaf.model.Knowledge
import com.ll100.leaf.model.Textbook
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import kotterknife.bindView
import java.io.Serializable
import java.util.LinkedList

@VersionTag(R.layout.activity_knowledge_select)
class KnowledgeSelectActivity: AccountActivity(), SwipeRefreshLayout.OnRefreshListener {
    companion object {
        private val requestCode = 105
        val REQUEST_CODE: Int
            get() = KnowledgeSelectActivity.requestCode
    }

    lateinit var schoolbook: Textbook
    /**
     * This stays null until the first load finishes; confirming before then passes null to
     * collectSelected and returns an empty selection.
     */
    var adapter: CoursewareListAdapter? = null
    val knowledgeTree = mutableListOf<Knowledge>()
    var items = LinkedList<CoursewareItem>()
    var selectedKnowledges = mutableListOf<Knowledge>()

    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)


    val recyclerView: RecyclerView by bindView(R.id.recyclerview)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)

        setToolbarTitle("知识点")

        schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        // This is an unchecked cast, and it throws if the extra is missing or is not a list.
        selectedKnowledges = intent.getSerializableExtra("knowledges") as MutableList<Knowledge>

        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)

        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        this@KnowledgeSelectActivity.setMenuAction("确定", View.OnClickListener {
            this@KnowledgeSelectActivity.collectSelected(adapter?.data)
            val intent = Intent().apply {
                putExtra("knowledges", this@KnowledgeSelectActivity.selectedKnowledges as Serializable)
                putExtra("schoolbook", this@KnowledgeSelectActivity.schoolbook)
            }
            // The caller receives REQUEST_CODE (105) as the result code, so it must compare
            // against that value.
            this@KnowledgeSelectActivity.setResult(KnowledgeSelectActivity.REQUEST_CODE, intent)
            finish()
        })
    }

    override fun onRefresh() {
        loadKnowledges()
    }

    fun collectSelected(items: List<CoursewareItem>?) {
        // The list is cleared first, so the result holds only items selected now; with null input
        // it ends up empty.
        selectedKnowledges.clear()
        items?.let {
            // Every item is assumed to be a KnowledgeItem; any other CoursewareItem type throws
            // ClassCastException.
            selectedKnowledges.addAll(items.filter { it.isSelected }.map { (it as KnowledgeItem).knowledge })
        }
    }

    fun updateAdapter() {
        // The adapter wraps the shared items list, which loadKnowledges refills before this runs.
        adapter = CoursewareListAdapter(items)
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    fun loadKnowledges() {
        val request = SchoolbookKnowledgesRequest()
        request.setEndpoint()
        request.setSchoolbook(schoolbook)
        this.request(request)
                .observeOn(AndroidSchedulers.mainThread())
                .map(Function<ArrayList<Knowledge>, kotlin.Unit> { this.buildTree(it) })
                .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
                .map(Function<kotlin.Unit, kotlin.Unit> {
                    // Only roots are added here, at level 1; their descendants hang off them as
                    // sub-items.
                    items.clear()
                    knowledgeTree.forEach {
                        val item = buildItem(it, 1)
                        items.add(item)
                    }
                })
                .subscribe(Consumer<kotlin.Unit> { updateAdapter() }, Consumer { error -> this@KnowledgeSelectActivity.showError(error)})
    }

    private fun buildItem(knowledge: Knowledge, level:Int) : KnowledgeItem {
        // The pre-selection check uses Knowledge equality against the list passed in from the
        // caller.
        val item = KnowledgeItem(knowledge, selectedKnowledges.contains(knowledge), level)
        buildChildren(knowledge, level, item)
        return item
    }

    /**
     * Levels grow by one per depth, so a root is 1, its child is 2 and a grandchild is 3.
     */
    private fun buildChildren(knowledge: Knowledge, level: Int, item: KnowledgeItem) {
        knowledge.knowledges.forEach {
            val subItem = KnowledgeItem(it, selectedKnowledges.contains(it), level + 1)
            item.addSubItem(subItem)
            buildChildren(it, level + 1, subItem)
        }
    }

    // Attaches each knowledge to its parent and keeps the root ones (parentId 0) in knowledgeTree.
    fun buildTree(knowledges: ArrayList<Knowledge>) {
        knowledgeTree.clear()
        // Every pair is compared, so the work grows with the square of the list size. For example,
        // ids 1 (parent 0), 2 (parent 1) and 3 (parent 2) give 1→2→3, and only 1 becomes a root.
        for (knowledge1 in knowledges) {
            for (knowledge2 in knowledges) {
                if (knowledge2.parentId == knowledge1.id) {
                    knowledge1.knowledges.add(knowledge2)
                }
            }
            // Only parentId 0 counts as a root, so an entry whose parent is absent from the list
            // appears nowhere in the tree.
            if (knowledge1.parentId == 0L) {
                knowledgeTree.add(knowledge1)
            }
        }
    }
}
