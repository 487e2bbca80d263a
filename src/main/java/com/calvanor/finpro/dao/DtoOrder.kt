/*
 * Defines tbl_order with one text column; getNew returns a new instance.
 */
package com.calvanor.finpro.dao

class DtoOrder : BaseContract("tbl_order") {
    init {
        addColumn("orderNo", "TEXT")
    }

    override fun getNew(): BaseContract {
        return DtoOrder()
    }
}
