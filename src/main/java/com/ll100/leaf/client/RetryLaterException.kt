package com.ll100.leaf.client

/**
 * The server has not finished preparing the result yet; the same request may be tried again later.
 */
class RetryLaterException(message: String) : Exception(message)
