package com.ll100.leaf.model

class CourseIdCollector : Catalog<Question>() {
    override fun initialize() {
        // Indexes questions by id; questions sharing an id are grouped under one key.
        id = lookup.indexBy { it.id }
    }
}
