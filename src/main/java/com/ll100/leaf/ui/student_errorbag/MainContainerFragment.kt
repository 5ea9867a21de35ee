package com.ll100.leaf.ui.student_errorbag

/**
 * The student error-bag tab of StudentMainActivity is the subject overview, ErrorbagSubjectFragment
 * (loadCategories reloads it when a homework sends the student there).
 */
typealias MainContainerFragment = ErrorbagSubjectFragment
