/*
 * Builds and queries SQLite tables from BaseContract descriptors: createTable turns a contract's
 * column list into a CREATE TABLE statement, insert copies each column value into a new row, and
 * readData selects rows, optionally filtered by one or two column equalities, into fresh instances
 * from getNew. Both onCreate and onUpgrade run createTable for the user and order tables, so on
 * upgrade an existing table is dropped and recreated rather than migrated. Each read or write
 * method opens the database and closes it before returning.
 */
package com.calvanor.finpro.dao

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class DatabaseHandler(context: Context):SQLiteOpenHelper(context, DATABASE_NAME,null, 5){

    var context = context

    override fun onCreate(db: SQLiteDatabase?) {
        createTable(DtoUser(),db)
        createTable(DtoOrder(),db)
    }

    fun createTable(contract: BaseContract, db: SQLiteDatabase?){
        // Example: columns id INTEGER and name TEXT on table T give "CREATE TABLE T (id
        // INTEGER,name TEXT)"; spt puts the comma before every column after the first.
        var sql="CREATE TABLE ${contract.tableName} ("
        var spt=""
        for(column in contract.allColumns){
            sql+="$spt${column.column_Name} ${column.column_Type}"
            spt=","
        }
        sql +=")"
        if(db!=null){
            try {
                db.execSQL(sql)
            }catch (ex: Exception){
                // table already exists: recreate it
                db?.execSQL("DROP TABLE ${contract.tableName}")
                db?.execSQL(sql)
            }
        }
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        createTable(DtoUser(),db)
        createTable(DtoOrder(),db)
    }

    fun insert(dto: BaseContract):Boolean{
        val db = writableDatabase
        val values = ContentValues()
        for(col in dto.allColumns){
            values.put(col.column_Name, col.value)
        }
        val id = db.insert(dto.tableName, null, values)
        db.close()
        // SQLiteDatabase.insert returns -1 on failure, otherwise the new row id.
        return id!=-1.toLong()
    }

    fun readData(dto: BaseContract): MutableList<BaseContract>?{
        return readData(dto,null)
    }

    fun readData(dto: BaseContract, column:ContractData?): MutableList<BaseContract>?{
        return readData(dto,column,null)
    }

    fun readData(dto: BaseContract, column:ContractData?,column1:ContractData?): MutableList<BaseContract>?{
        val dataList = mutableListOf<BaseContract>()
        val db=this.readableDatabase
        var query="SELECT * FROM "+dto.tableName
        var args:Array<String>?=null

        // With no filter column the whole table is selected and args stays null; column1 is only
        // used when column is also given.
        if(column!=null){
            query+=" WHERE ${column.column_Name}=?"
            val value=column.value
            if(column1!=null){
                query+=" AND ${column1.column_Name}=?"
                args = arrayOf(column.value,column1.value)
            }else
                args = arrayOf(column.value)
        }
        val cursor=db.rawQuery(query ,args)
        if(cursor.moveToFirst()){
            do {
                // Each row gets its own getNew instance whose columns are filled by name from the
                // cursor as strings.
                val dt = dto.getNew();
                for(cl in dt.allColumns){
                    cl.value = cursor.getString(cursor.getColumnIndex(cl.column_Name))
                }
                dataList.add(dt)
            }while (cursor.moveToNext())
        }
        cursor.close()
        db.close()
        return dataList
    }

    fun deleteData(column:ContractData){
        val db=this.writableDatabase
        val query=column.column_Name +"=?"
        val args=arrayOf(column.value)
        // Deletes the rows of column.tableName whose column equals column.value.
        db.delete(column.tableName, query,args)
        db.close()
    }

    fun deleteAllData(contract:BaseContract){
        val db=this.writableDatabase
        // A null where clause deletes every row of the table.
        db.delete(contract.tableName, null,null)
        db.close()
    }

}
