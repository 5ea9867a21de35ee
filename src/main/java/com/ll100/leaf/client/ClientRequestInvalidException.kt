package com.ll100.leaf.client

import com.ll100.leaf.model.ValidationErrors

/**
 * The server rejected the submitted fields; errors holds the messages per field.
 */
class ClientRequestInvalidException(val errors: ValidationErrors, headers: Map<String, String>) :
    ClientRequestException(errors.fullMessage(listOf()).joinToString("\n"), headers)
