/*
 * Posts a student introduction and reads back a Ticket. The endpoint has no placeholders, so only
 * setPath, plus an optional ticket code, is needed before buildRequest.
 */
package com.ll100.leaf.api.request

import com.ll100.leaf.account.Ticket
import com.ll100.leaf.client.RequestTarget
import com.ll100.leaf.client.ResponseRequest
import okhttp3.Request

class StudentIntroductionRequest : ResponseRequest<Ticket>(), RequestTarget {

    override fun buildRequest(baseUrl: String): Request {
        return buildRequestBuilder(baseUrl).post(buildRequestBody()).build()
    }

    fun setTicketCode(ticketCode: String?) {
        // A null code leaves the field out of the body entirely instead of sending an empty value.
        if (ticketCode != null) {
            addFormField("ticket_code", ticketCode)
        }
    }

    fun setPath() {
        setEndpoint("/v3/students/introductions")
    }

}
