package com.ll100.leaf.client

/**
 * The server asks for a captcha first; its key is in the "captcha-key" header.
 */
class ClientCaptchaRequiredException(message: String, headers: Map<String, String>) : ClientRequestException(message, headers)
