/*
 * Declares an empty class; nothing in it stores state or runs code.
 */
package com.ll100.leaf.ui.teacher_cart

class TeacherCartUtils {
}
