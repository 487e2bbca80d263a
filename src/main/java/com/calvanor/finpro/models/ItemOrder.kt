/*
 * Order header whose text fields are set after empty construction; details stays null until a line
 * list is assigned.
 */
package com.calvanor.finpro.models

class ItemOrder {
    var tokenExpired: Boolean = false
    var orderNo: String =""
    var orderDate: String = ""
    var partyName: String = ""
    var itemCount: String = ""
    var amount: String = ""
    var status: String = ""
    var user: String = ""
    var details: MutableList<ItemOrderDetails>? = null

    constructor() {}
}
