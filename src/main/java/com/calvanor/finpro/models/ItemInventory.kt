/*
 * Holds one stock item as listed for ordering, with each field kept as mutable text or flags. It
 * turns the item into an ItemOrdered line, and that line keeps a snapshot copy of the item as its
 * parent.
 */
package com.calvanor.finpro.models

import com.calvanor.finpro.ORDER_GLCODE
import com.calvanor.finpro.Current_User
import com.calvanor.finpro.toDouble

data class ItemInventory(
    var tokenExpired: Boolean,
    var initialId: String,
    var itemCode: String,
    var itemName: String,
    var rateControl: String,
    var scheme: String,
    var manfacturer : String,
    var manfacturerName : String,
    var unit: String,
    var stock: String,
    var salesRate: String,
    var showStock: String,
    var stockColor: String,
    var allowNegative: Boolean,
    var pack: String,
    var packageDetails: String) {

    /**
     * Builds a new instance from the same values, so changing the copy's vars leaves this item
     * unchanged.
     */
    fun getClone() : ItemInventory {
        return ItemInventory(
            tokenExpired , initialId, itemCode, itemName, rateControl, scheme, manfacturer,manfacturerName,
            unit, stock, salesRate, showStock, stockColor, this.allowNegative, this.pack, packageDetails)
    }

    fun createOrderItem() : ItemOrdered {
        // Starts the line with zero discount and zero quantity, takes the company code from
        // manfacturer, and attaches a clone so later edits to this item don't reach the order.
        return ItemOrdered(initialId, manfacturer, 0.0, Current_User, ORDER_GLCODE,
            itemCode, rateControl, 0.0, salesRate.toDouble(), unit, pack, packageDetails,
            getClone(), "")
    }
}
