/*
 * Keeps the current AuthSession in memory. While none is stored, getToken hands out a fresh empty
 * AuthSession, so it never returns null.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.AuthSession

open class TokenHolder {
    private var token: AuthSession? = null
    fun getToken(): AuthSession {
        if (token != null) {
            return token!!
        } else {
            return AuthSession()
        }
    }

    protected open fun onTokenChanged(token: AuthSession) {

    }

    /**
     * The session is stored before onTokenChanged runs, so a hook that reads getToken already sees
     * the new session.
     */
    fun updateToken(token: AuthSession) {
        setToken(token)
        onTokenChanged(token)
    }

    protected fun setToken(new_token: AuthSession?) {
        token = new_token
    }

    open fun runIfPresent(runnable: Runnable?) {
        if (runnable != null) {
            runnable.run()
        }
    }

    /**
     * In this class clearToken does nothing and leaves the stored session in place. It is open so
     * that a subclass can supply the clearing.
     */
    open fun clearToken() {

    }
}
