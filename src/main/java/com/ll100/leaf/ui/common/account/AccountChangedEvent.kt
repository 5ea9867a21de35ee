package com.ll100.leaf.ui.common.account

/**
 * EventBus signal that the stored account's counters changed (e.g. unfinished homeworks); it
 * carries no data.
 */
class AccountChangedEvent
