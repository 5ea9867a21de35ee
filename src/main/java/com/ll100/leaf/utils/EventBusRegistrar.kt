/*
 * Registers an object with the default EventBus only if it is not registered yet, so repeated
 * calls add no second registration.
 */
package com.ll100.leaf.utils

object EventBusRegistrar {
    fun registerIfNeeded(subscribe: Any) {
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(subscribe)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(subscribe)
        }
    }
}
