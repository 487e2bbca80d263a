/*
 * One order line for an inventory item, holding codes, quantity, rate and discount as mutable
 * fields, plus an optional parent ItemInventory snapshot.
 */
package com.calvanor.finpro.models

class ItemOrdered(var initialId: String,
                  var companyCode: String,
                  var discount: Double,
                  var userCode: String,
                  var glCode: String,
                  var itemCode: String,
                  var rateControl: String,
                  var qty: Double,
                  var rate: Double,
                  var unit: String,
                  var pack: String,
                  var packageDetails: String,
                  var parent: ItemInventory? = null,
                  var remarks: String
                  ) {

    /**
     * Copies each field and also clones parent, so the copy shares no ItemInventory with the
     * original; parent must be non-null or the !! throws.
     */
    fun getClone() : ItemOrdered {
        return ItemOrdered(this.initialId, this.companyCode,this.discount, this.userCode,
            this.glCode, this.itemCode, this.rateControl,
            this.qty, this.rate, this.unit, this.pack, this.packageDetails, this.parent!!.getClone(), this.remarks)
    }
}
