/*
 * Keeps a shared list of two semesters, filled once when the companion initializes.
 */
package com.ll100.leaf.model

class Semester(var name: String, var code: String) : BaseModel() {

    companion object {
        private var list = ArrayList<Semester>()
        /**
         * Returns the shared mutable list itself, so a caller's changes affect later calls.
         */
        fun all(): ArrayList<Semester> { return list }

        init {
            list.add(Semester("上学期", "first"))
            list.add(Semester("下学期", "second"))
        }
    }
}
