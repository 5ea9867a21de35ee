package com.ll100.leaf.model

class WordScore : BaseModel() {
    lateinit var score: String
    lateinit var word: String

    fun getDoubleScore(): Double? {
        return score.toDouble()
    }
}
