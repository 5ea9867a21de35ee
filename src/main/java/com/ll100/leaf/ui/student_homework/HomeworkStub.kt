/*
 * Declares an empty class with no members, state or behavior.
 */
package com.ll100.leaf.ui.student_homework

class HomeworkStub
