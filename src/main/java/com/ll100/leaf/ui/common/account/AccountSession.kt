/*
 * Sets ChannelProvider's channels from the stored account, or to an empty list when no account is
 * stored. Nothing is fetched from the server.
 */
package com.ll100.leaf.ui.common.account

import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.AccountManager
import com.ll100.leaf.utils.ChannelProvider

/**
 * Joins a main screen to the signed-in session: the notice requests it sends from now on carry the
 * stored account's channels.
 */
object AccountSession {

  fun attach(activity: AccountActivity, session: AccountManager) {
    ChannelProvider.setChannels(session.accountPref.get()?.channels ?: emptyList<String>())
  }
}
