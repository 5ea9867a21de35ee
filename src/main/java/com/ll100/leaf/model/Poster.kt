/*
 * Poster record with two URLs and a position, all lateinit and required.
 */
package com.ll100.leaf.model

class Poster : BaseModel() {
    lateinit var posterUrl: String
    lateinit var url: String
    lateinit var position: String
}
