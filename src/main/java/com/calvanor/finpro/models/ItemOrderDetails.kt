/*
 * Holds one order line as text; only the item name is nullable.
 */
package com.calvanor.finpro.models

class ItemOrderDetails {
    var item: String? = null
    var qty: String = ""
    var unit: String = ""
    var rate: String = ""
    var amount: String = ""
    var status: String = ""
}
