/*
 * A single process-wide holder: setChannels replaces the whole list, and getChannels returns
 * whatever list was set last.
 */
package com.ll100.leaf.utils

/**
 * Holds the notice channels of the signed-in account, which notice requests send along; empty
 * until they are set.
 */
object ChannelProvider {
    private var channels: List<String> = emptyList()

    fun setChannels(channels: List<String>) {
        this.channels = channels
    }

    fun getChannels(): List<String> = channels
}
