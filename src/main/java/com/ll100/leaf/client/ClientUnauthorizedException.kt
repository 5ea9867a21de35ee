package com.ll100.leaf.client

/**
 * The session is no longer accepted; the user has to log in again.
 */
class ClientUnauthorizedException(message: String) : ClientRequestException(message)
