/*
 * The check runs inside fromCallable, so nothing happens until the observable is subscribed. A
 * missing file reaches the subscriber as a LeafException error instead of being thrown to the
 * caller. On success the single emitted value is an empty string.
 */
package com.ll100.leaf.service.recognition

import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.client.LeafException
import io.reactivex.Observable
import java.io.File

/**
 * Turns a learner's recorded Chinese answer into text. The cloud recogniser the app used (iFlytek)
 * is not available, so this plain stand-in only checks that the recording exists and gives back an
 * empty transcript, the same result the app gives for subjects it does not recognise; the answer is
 * still stored with its audio.
 */
class SpeechRecognizer(account: UserProfile, private val path: String) {
    fun recognize(): Observable<String> {
        return Observable.fromCallable {
            if (!File(path).exists()) {
                throw LeafException("未找到音频文件")
            }
            ""
        }
    }
}
