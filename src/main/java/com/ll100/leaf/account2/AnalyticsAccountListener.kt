/*
 * Queues event lines in memory and writes them to the debug log on flush, tagged with the
 * signed-in user's code. Login and account change set that code; logout flushes the queue under
 * the old code before clearing it.
 */
package com.ll100.leaf.account2

import com.ll100.leaf.account.HasEventProps
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.AccountListener
import timber.log.Timber

/**
 * Plain stand-in for the analytics service (no tracking backend is part of this app): it follows
 * the signed-in account and writes queued events to the log on flush.
 */
class AnalyticsAccountListener : AccountListener {
  private var distinctId: String? = null
  /**
   * Grows until flush or logout; each entry is the event name followed by its merged props.
   */
  private val pending = ArrayList<String>()

  /**
   * Queues the event with the merged eventProps of the given objects; objects that carry none
   * (or null) add nothing.
   */
  fun track(event: String, vararg subjects: Any?) {
    val props = HashMap<String, Any>()
    // Later subjects overwrite earlier ones on a shared key.
    subjects.forEach { if (it is HasEventProps) props.putAll(it.eventProps) }
    pending.add("$event $props")
  }

  fun trackEvent(event: String, vararg subjects: Any?) = track(event, *subjects)

  fun trackEventWithClazz(event: String, vararg subjects: Any?) = track(event, *subjects)

  fun flush() {
    pending.forEach { Timber.d("analytics %s: %s", distinctId, it) }
    pending.clear()
  }

  override fun onLogout() {
    flush()
    distinctId = null
  }

  override fun onLogin(account: UserProfile) {
    distinctId = account.usercode
  }

  override fun onAccountChanged(newAccount: UserProfile, oldAccount: UserProfile?) {
    onLogin(newAccount)
  }
}
