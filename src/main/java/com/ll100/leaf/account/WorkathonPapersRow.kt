/*
 * Pairs a workathon with its homework papers and finds a paper by homework id through a map built
 * on first use. Lookups and updates both build the map from homeworkPapers first.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class WorkathonPapersRow : BaseModel() {
    var rowId: String? = null
    lateinit var workathon: Workathon

    fun hasHomework(id: Long?): Boolean {
        return workathon.hasHomework(id)
    }

    var homeworkPapers: List<HomeworkPaper> = ArrayList()
    /**
     * Keyed by homeworkId; null until first prepared.
     */
    private var homeworkPapersMapping: MutableMap<Long, HomeworkPaper>? = null
    fun findHomeworkPaper(id: Long): HomeworkPaper? {
        prepareHomeworkPapersMapping()
        return homeworkPapersMapping?.get(id)
    }

    /**
     * Does nothing after the first call, so later changes to homeworkPapers do not reach the map;
     * for duplicate homeworkIds the last paper wins.
     */
    fun prepareHomeworkPapersMapping() {
        if (homeworkPapersMapping != null) {
            return
        }

        homeworkPapersMapping = hashMapOf()
        for (homeworkPaper in homeworkPapers) {
            homeworkPapersMapping!![homeworkPaper.homeworkId] = homeworkPaper
        }
    }

    /**
     * Replaces or adds only the map entry; the homeworkPapers list is left unchanged.
     */
    fun updateHomeworkPaper(newHomeworkPaper: HomeworkPaper) {
        prepareHomeworkPapersMapping()
        homeworkPapersMapping!![newHomeworkPaper.homeworkId] = newHomeworkPaper
    }
}
