/*
 * Hosts the textbook picker for a Textbook and a Subject passed as extras. It shows two tabs in a
 * ViewPager, and each tab is a fragment that gets the same current book and subject and finishes
 * this screen with the result itself. The titles and fragments are paired in one list and handed
 * to the pager adapter declared in SchoolbookV3Activity, so tab order follows list order.
 */
package com.ll100.leaf.ui.common.courseware

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.annotation.VersionTag
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_english.R
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import kotterknife.bindView

/**
 * Picks a textbook of one subject: by grade and semester (or a class's book), or from the other
 * editions. Extras: "schoolbook" (the current textbook) and "subject". The pages finish this screen
 * with RESULT_OK and the picked "schoolbook" and "subject", or RESULT_CANCELED when nothing changed.
 */
@VersionTag(R.layout.activity_schoolbook_select)
class SchoolbookActivity : AccountActivity() {

    val tabLayout: TabLayout by bindView(R.id.schoolbook_select_tabs)
    val viewPager: ViewPager by bindView(R.id.schoolbook_select_pager)

    override fun onReady(savedInstanceState: Bundle?) {
        super.onReady(savedInstanceState)
        setToolbarTitle("选择教材")

        // Both extras are cast without a null check, so a caller must always supply a Textbook and
        // a Subject; a missing one throws here.
        val schoolbook = intent.getSerializableExtra("schoolbook") as Textbook
        val subject = intent.getSerializableExtra("subject") as Subject

        val pages = listOf(
            "校内教材" to SchoolbookSelectFragment.newInstance(schoolbook, subject),
            "其他教材" to SchoolbookSelectFragment2.newInstance(schoolbook, subject)
        )
        viewPager.adapter = SchoolbookV3Activity.SchoolbookPagerAdapter(supportFragmentManager, pages)
        tabLayout.setupWithViewPager(viewPager)
    }
}
