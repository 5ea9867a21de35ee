package com.ll100.leaf.model

class CourseIdCollector : Catalog<Question>() {
    override fun initialize() {
        // Indexes questions by id; duplicate ids collapse to one entry per indexBy semantics.
        addIndex(lookup.indexBy { it.id })
    }
}
