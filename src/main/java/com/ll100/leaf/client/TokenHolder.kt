package com.ll100.leaf.client

import com.ll100.leaf.model.Token

/**
 * Holds the current token in memory only. Subclasses react to changes through onTokenChanged and
 * define clearToken.
 */
open class TokenHolder {
    private var token: Token? = null
    /**
     * Never returns null; an empty Token stands in when nothing is held.
     */
    fun getToken(): Token {
        if (token != null) {
            return token!!
        } else {
            return Token()
        }
    }

    protected open fun onTokenChanged(token: Token) {

    }

    /**
     * The token is stored before listeners are notified, so onTokenChanged sees the new value
     * through getToken.
     */
    fun updateToken(token: Token) {
        setToken(token)
        onTokenChanged(token)
    }

    protected fun setToken(new_token: Token?) {
        token = new_token
    }

    open fun runIfPresent(runnable: Runnable?) {
        if (runnable != null) {
            runnable.run()
        }
    }

    open fun clearToken() {

    }
}
