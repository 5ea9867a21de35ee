// Stand-in for the Anko library (anko-support-v4-commons, not served): only the members this app calls.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Takes an androidx Fragment, where Anko's version takes the support-library one; requireActivity
 * throws IllegalStateException while no activity is attached.
 */
inline fun <reified T : Activity> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
        AnkoInternals.createIntent(requireActivity(), T::class.java, params)
