/*
 * Pairs a ticket code with a product id, and the product id defaults to zero.
 */
package com.ll100.leaf.account

import com.ll100.leaf.model.BaseModel

class Ticket : BaseModel() {
    
    lateinit var ticketCode: String
    var productId: Long = 0
}
