/*
 * Serializable, so whole results can be put into a Bundle or an Intent.
 */
package com.ll100.leaf.vendor.speech

import java.io.Serializable

/**
 * One sentence of an engine result, with a score entry for each of its words.
 */
class Sentence : Serializable {
    /**
     * Starts empty rather than null.
     */
    var details: ArrayList<WordScore2> = arrayListOf()
}
