/*
 * Builds an Rx Action that deletes the given file once it runs.
 */
package com.ll100.leaf.ui.teacher_me

import com.ll100.leaf.utils.FileUtils
import io.reactivex.functions.Action
import java.io.File

fun AvatarUploadCallback(file: File): Action {
    return Action {
        FileUtils.deleteFile(file)
    }
}
