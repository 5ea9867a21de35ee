/*
 * Inherits loading, tabs and the per-unit mapping from the unit screen, and only swaps each tab's
 * fragment for PublishUnitFragment.
 */
package com.ll100.leaf.ui.teacher_homework

import androidx.fragment.app.Fragment
import app.annotation.VersionTag
import com.ll100.bang_english.R
import com.ll100.leaf.account.Courseware
import com.ll100.leaf.account.Courseware2
import com.ll100.leaf.account.Series

/**
 * Like the unit screen, but inside each unit the coursewares are grouped by the unit text they
 * belong to.
 */
@VersionTag(R.layout.activity_publish_textbook_tabs)
class PublishTextbookUnitTextActivity : PublishTextbookUnitActivity() {
    override fun createUnitFragment(unitModule: Series, homeworks: ArrayList<Courseware2>, coursewaresMapping: HashMap<Long, ArrayList<Courseware>>): Fragment {
        // Receives the same arguments as the base fragment, including the activity's shared
        // choseCoursewares list, so selections made here reach the result.
        return PublishUnitFragment.newInstance(unitModule, schoolbook, textbook, homeworks, choseCoursewares, coursewaresMapping)
    }
}
