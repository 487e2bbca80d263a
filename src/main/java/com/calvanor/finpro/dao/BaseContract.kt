/*
 * Describes a database table as a name plus an ordered list of column descriptors; subclasses
 * register columns through addColumn, and that list drives table creation, inserts and row reads
 * in DatabaseHandler.
 */
package com.calvanor.finpro.dao

abstract class BaseContract(table:String) {

    /**
     * Should return a fresh instance with its own columns, since readData fills one per result
     * row.
     */
    abstract fun getNew():BaseContract
    val tableName =table
    val allColumns = mutableListOf<ContractData>()

    protected fun addColumn(name: String, type:String):ContractData{
        var data = ContractData(this)
        data.column_Name = name
        data.column_Type = type
        allColumns.add(data)
        return data
    }

    protected fun addColumn(name: String, type:String,value:String):ContractData{
        var data = ContractData(this)
        data.column_Name = name
        data.column_Type = type
        data.value = value
        allColumns.add(data)
        return data
    }
}
