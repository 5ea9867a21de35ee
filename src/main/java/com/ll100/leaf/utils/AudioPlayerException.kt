package com.ll100.leaf.utils

/**
 * A RuntimeException that carries only a message, so callers need not declare it.
 */
class AudioPlayerException(message: String) : RuntimeException(message)
