/*
 * Turns the word-level results of recognized sentences into one flat list of word scores and
 * averages them into the utterance score. It also carries the temporary PCM recording that
 * RecordingSession merges, and it copies its results into an AudioRecord.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.AudioRecord
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.WordScore
import com.ll100.leaf.utils.ListAggregator
import io.reactivex.functions.Function
import java.io.File
import java.io.Serializable
import java.math.BigDecimal

class Utterance: Serializable, Mappable {
    var sentences: ArrayList<Sentence> = arrayListOf()
    var speakableDetails: ArrayList<WordScore> = arrayListOf()
    var score: Double = 0.0
    var tmpPcmFile: File? = null

    /**
     * This method appends to speakableDetails without clearing it, so a second call adds every
     * word again.
     */
    fun generate(incompatible: Boolean, precision: BigDecimal) {
        for (sentence in sentences) {
            for (detail in sentence.details) {
                val tempWordScore = WordScore()
                tempWordScore.word = detail.word
                tempWordScore.score = detail.getOverall(incompatible, precision)
                speakableDetails.add(tempWordScore)
            }
        }
        // With no words the score is 0.0; otherwise it is ListAggregator's average of each word's
        // doubleScore.
        score = if(speakableDetails.isEmpty()) 0.0 else ListAggregator.averageDoubles(speakableDetails, Function<WordScore, Double> { it.doubleScore })
    }

    fun stagingMessage(): String {
        val builder = StringBuffer()
        speakableDetails.forEach {
            builder.append("单词: ${it.word}, 引擎原分数: ${it.score}\n")
        }
        return builder.toString()
    }

    fun fillTo(entry: AudioRecord) {
        entry.details = speakableDetails
        // The score is stored as Double.toString, so 70.0 becomes "70.0".
        entry.score = score.toString()
    }
}
