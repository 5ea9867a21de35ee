/*
 * Default behaviour for screens that show the account. The channels of the account passed in are
 * set at once. When the request succeeds, the server's copy replaces both the channels and the
 * stored account. The subscription goes into activity.disposables, so it ends with the screen.
 */
package com.ll100.leaf.ui.common.account

import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.AccountRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.utils.ChannelProvider
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * A screen that shows the signed-in account. attachAccount takes the stored account's notice
 * channels, then fetches the account again and stores it; switchAccount posts it on EventBus, so
 * the screen's badges follow the server's counts.
 */
interface AccountAware {

  fun attachAccount(activity: AccountActivity, account: UserProfile) {
    ChannelProvider.setChannels(account.channels)
    val request = AccountRequest()
    request.initEndpoint()
    activity.disposables.add(activity.request(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ fresh ->
      ChannelProvider.setChannels(fresh.channels)
      activity.session.switchAccount(fresh)
    }, {
      // The stored account stays in use when the refresh fails.
    }))
  }
}
