/*
 * Pairs a word with its score text, which doubleScore parses as a number.
 */
package com.ll100.leaf.model

class WordScore : BaseModel() {
    lateinit var score: String
    lateinit var word: String

    val doubleScore: Double? get() {
        return score.toDouble()
    }
}
