package com.ll100.leaf.account2

/**
 * Type of AppComponent.cacheManager, which the app leaves unset (null).
 */
class SessionTimer
