package com.ll100.leaf.client

/**
 * The stored account is missing or unusable, so the user has to log in again.
 */
class AccountInvalidException(message: String) : Exception(message)
