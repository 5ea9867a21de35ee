/*
 * A shared dialog click listener whose onClick ignores every click.
 */
package com.ll100.leaf.ui.student_homework

import android.content.DialogInterface

object DialogNoOpClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
