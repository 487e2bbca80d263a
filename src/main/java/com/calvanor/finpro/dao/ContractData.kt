package com.calvanor.finpro.dao

const val DATABASE_NAME = "finpro.db"

/**
 * One column of a contract's table, with the value to write or the value read.
 */
class ContractData(contract: BaseContract) {
    val tableName = contract.tableName
    var column_Name: String = ""
    var column_Type: String = ""
    var value: String = ""
}
