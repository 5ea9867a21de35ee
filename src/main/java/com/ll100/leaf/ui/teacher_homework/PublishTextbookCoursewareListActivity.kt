/*
 * Shows every courseware in one PublishUnitFragment2. Each refresh replaces the fragment with a
 * new one built from the fresh coursewares, the homeworks and the shared selection.
 */
package com.ll100.leaf.ui.teacher_homework

import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2

/**
 * All coursewares of a textbook in one list.
 */
@VersionTag(R.layout.activity_publish_textbook_single)
class PublishTextbookCoursewareListActivity : PublishTextbookContainerActivity() {
    override fun renderCoursewares(coursewares: ArrayList<Courseware>, homeworks: ArrayList<Courseware2>) {
        // commitAllowingStateLoss lets a result that arrives after the state was saved still
        // commit without throwing. In that case the change can be lost if the activity is
        // restored.
        supportFragmentManager.beginTransaction()
            .replace(R.id.publish_textbook_fragment_container, PublishUnitFragment2.newInstance(schoolbook, textbook, homeworks, choseCoursewares, coursewares))
            .commitAllowingStateLoss()
    }
}
