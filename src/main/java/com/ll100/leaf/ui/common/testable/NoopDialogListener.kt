/*
 * A shared dialog button listener that ignores the click, so the button only closes the dialog.
 */
package com.ll100.leaf.ui.common.testable

import android.content.DialogInterface

internal object NoopDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
