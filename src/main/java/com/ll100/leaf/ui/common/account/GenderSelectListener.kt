/*
 * On a gender dialog tap, sends the tapped pair's key (its first element, not the label) to the
 * activity for saving.
 */
package com.ll100.leaf.ui.common.account

import android.content.DialogInterface
import kotlin.Pair

internal class GenderSelectListener(val activity: ProfileActivity, val list: ArrayList<Pair<String, String>>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        ProfileActivity.saveDisplayNameFor(activity, list[i].first)
    }
}
