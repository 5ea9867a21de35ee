/*
 * Tracks homework completion for a HomeworkHost by reading its account and current paper, and
 * announces changes on the default EventBus. finishHomework lowers the unfinished count and posts
 * an AccountChangedEvent, then posts the paper itself.
 */
package com.ll100.leaf.ui.student_homework

import com.ll100.leaf.ui.common.account.AccountChangedEvent
import org.greenrobot.eventbus.EventBus

class HomeworkStatusHelper(private val provider: HomeworkHost) {
    fun decrementUnfinishedCount() {
        val userProfile = provider.account
        // The count is clamped at zero, so 3 becomes 2 and 0 stays 0; studentExtra!! throws if the
        // account has none.
        userProfile.studentExtra!!.unfinishedHomeworksCount =
                if (userProfile.studentExtra!!.unfinishedHomeworksCount > 0) userProfile.studentExtra!!.unfinishedHomeworksCount - 1 else userProfile.studentExtra!!.unfinishedHomeworksCount
        EventBus.getDefault().post(AccountChangedEvent())
    }

    fun isHomeworkFinished(): Boolean {
        val homeworkPaper = provider.homeworkPaper
        // A missing paper counts as unfinished.
        return homeworkPaper != null && homeworkPaper.isFinished
    }

    fun isHomeworkUnfinished(): Boolean {
        return !this.isHomeworkFinished()
    }

    fun finishHomework() {
        val homeworkPaper = provider.homeworkPaper
        decrementUnfinishedCount()
        EventBus.getDefault().post(homeworkPaper)
    }
}
