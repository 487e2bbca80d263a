/*
 * Converts between the app's model objects and JSON text. Outgoing objects are serialized with
 * Gson, while server replies are parsed field by field with org.json into model instances. Parsers
 * read keys with getString, getBoolean or getInt, so a missing key or a value of the wrong type
 * throws a JSONException to the caller. Every list parser goes through toJsonArray, which turns
 * null, empty, "[]" or unparseable text into an empty result. The profile, report-policy and sync
 * parsers overwrite the shared TOKEN_EXPIRED flag with the reply's value, while the list parsers
 * only ever set it to true.
 */
package com.calvanor.finpro.models

import com.google.gson.Gson
import com.calvanor.finpro.TOKEN_EXPIRED
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject
import kotlin.collections.List

/**
 * Holds no state of its own; the only state it touches is the shared TOKEN_EXPIRED flag, so
 * instances are interchangeable.
 */
class JsonConverter  {
    /**
     * Gson serializes the object by reflection over its fields, and a new Gson is built on every
     * call.
     */
    fun toJson(item: SendDTO): String {
        val gson = Gson()
        return  gson.toJson(item)
    }

    /**
     * Gson writes the list as a JSON array with one object per ordered item, in list order.
     */
    fun toJson(items: List<ItemOrdered>): String {
        val gson = Gson()
        return  gson.toJson(items)
    }

    /**
     * The text must be a single JSON object; array text or malformed text makes the org.json
     * constructor throw a JSONException.
     */
    fun toJsonObj(jsonStr: String): JSONObject{
        return JSONObject(jsonStr )
    }

    /**
     * Unlike the other single-object parsers, this one leaves TOKEN_EXPIRED untouched.
     */
    fun toServerResponse(jsonStr: String): ServerResponse?
    {
        // Only the exact empty string maps to null; whitespace or other non-JSON text reaches the
        // parser and throws.
        if(jsonStr == "") return null
        val jo = JSONObject(jsonStr)
        val item = ServerResponse()
        item.error = jo.getBoolean("error")
        item.category = jo.getString("category")
        item.response = jo.getString("response")
        item.userType = jo.getString("userType")
        item.userTask = jo.getString("userTask")
        return item
    }

    /**
     * Fills an ItemProfile from one reply object and publishes its token state globally.
     */
    fun toProfile(jsonStr: String): ItemProfile?
    {
        if(jsonStr == "") return null
        val jo = JSONObject(jsonStr)
        val item = ItemProfile()
        item.tokenExpired  = jo.getBoolean("tokenExpired")
        item.UserName = jo.getString("userName")
        item.Address  = jo.getString("address")
        item.Email  = jo.getString("email")
        item.PhoneNo= jo.getString("phoneNo")
        // This is a plain assignment, so a reply with tokenExpired false clears an expiry recorded
        // by an earlier call.
        TOKEN_EXPIRED = item.tokenExpired
        return item
    }

    /**
     * Returns null instead of throwing, so every list parser can treat bad input the same as an
     * empty list.
     */
    private fun toJsonArray( jsonStr: String?): JSONArray? {
        if(jsonStr == null) return null
        if(jsonStr == "") return null
        // Only the exact text "[]" is caught here; "[ ]" parses to an array of length 0, and the
        // callers then return an empty list anyway.
        if( jsonStr == "[]")  return null

        try{
            // wrap the array in an object so it can be parsed leniently
            val data = "{\"data\":$jsonStr}"

            // optJSONArray returns null when the value is not an array. For example, input {"a":1}
            // becomes {"data":{"a":1}}, so the result is null rather than an exception.
            return JSONObject(data).optJSONArray("data")
        }
        catch( ex: Exception){
        }
        // Reached when parsing throws; the exception is discarded, so malformed list text looks to
        // callers like an empty reply.
        return null
    }

    /**
     * Reads nine report entries, each stored as a caption string, an _Enabled boolean and a
     * _DownloadURL string. Keys are matched verbatim, so any rename must keep the reply's exact
     * spelling.
     */
    fun toReportPolicy( jsonStr: String): ReportPolicy? {
        if(jsonStr == "")  return null

        val jo = JSONObject(jsonStr)
        val item = ReportPolicy()
        item.tokenExpired  = jo.getBoolean("tokenExpired")
        item.outStanding  = jo.getString("outStanding")
        item.outStanding_Enabled= jo.getBoolean("outStanding_Enabled")
        item.outStanding_DownloadURL = jo.getString("outStanding_DownloadURL")
        item.supplierLedger = jo.getString("supplierLedger")
        item.supplierLedger_Enabled = jo.getBoolean("supplierLedger_Enabled")
        item.supplierLedger_DownloadURL = jo.getString("supplierLedger_DownloadURL")
        item.outStandingSuppier = jo.getString("outStandingSuppier")
        item.outStandingSuppier_Enabled = jo.getBoolean("outStandingSuppier_Enabled")
        item.outStandingSuppier_DownloadURL = jo.getString("outStandingSuppier_DownloadURL")
        item.netpostionofFund = jo.getString("netpostionofFund")
        item.netpostionofFund_Enabled = jo.getBoolean("netpostionofFund_Enabled")
        item.netpostionofFund_DownloadURL = jo.getString("netpostionofFund_DownloadURL")
        item.customerSummary = jo.getString("customerSummary")
        item.customerSummary_Enabled = jo.getBoolean("customerSummary_Enabled")
        item.customerSummary_DownloadURL = jo.getString("customerSummary_DownloadURL")
        item.customerLedger = jo.getString("customerLedger")
        item.customerLedger_Enabled = jo.getBoolean("customerLedger_Enabled")
        item.customerLedger_DownloadURL = jo.getString("customerLedger_DownloadURL")
        item.productInOut = jo.getString("productInOut")
        item.productInOut_Enabled = jo.getBoolean("productInOut_Enabled")
        item.productInOut_DownloadURL = jo.getString("productInOut_DownloadURL")
        item.salesAndStockStatement = jo.getString("salesAndStockStatement")
        item.salesAndStockStatement_Enabled = jo.getBoolean("salesAndStockStatement_Enabled")
        item.salesAndStockStatement_DownloadURL = jo.getString("salesAndStockStatement_DownloadURL")
        item.salesAndCollectionSummary = jo.getString("salesAndCollectionSummary")
        item.salesAndCollectionSummary_Enabled = jo.getBoolean("salesAndCollectionSummary_Enabled")
        item.salesAndCollectionSummary_DownloadURL = jo.getString("salesAndCollectionSummary_DownloadURL")
        // This overwrites the flag, as in toProfile, so a false value here clears an earlier
        // expiry.
        TOKEN_EXPIRED = item.tokenExpired
        return item
    }

    /**
     * With an array of length 3, lastIndex is 2 and the loop visits indices 0, 1 and 2, adding one
     * notification per element in array order.
     */
    fun toNotificationItem( jsonStr: String): List<ItemNotification>
    {
        val data = ArrayList<ItemNotification>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if(arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    // Unlike toJsonArray, this method does not catch exceptions, so a non-object
                    // element or a missing key aborts the whole parse.
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ItemNotification()
                    nt.tokenExpired = item.getBoolean("tokenExpired")
                    nt.message = item.getString("message")
                    nt.notificationCode = item.getString("notificationCode")
                    // This only ever raises the flag; a later element or reply with false does not
                    // lower it.
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }
        return data
    }

    /**
     * Same flow as toNotificationItem, but each element carries only tokenExpired and message.
     */
    fun toNotificationInfo( jsonStr: String): List<ItemNotificationInfo>
    {
        val data = ArrayList<ItemNotificationInfo>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if ( arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ItemNotificationInfo()
                    nt.tokenExpired = item.getBoolean("tokenExpired")
                    nt.message = item.getString("message")
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }
        return data
    }

    /**
     * Customers are built through the constructor, so the arguments are positional and must stay
     * in ItemCustomer's parameter order.
     */
    fun toCustomerList( jsonStr: String): List<ItemCustomer>
    {
        val data = ArrayList<ItemCustomer>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if ( arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ItemCustomer(
                        item.getBoolean("tokenExpired"),
                        item.getString("initialId"),
                        item.getString("company"),
                        item.getString("customerCode"),
                        item.getString("customerName"),
                        item.getString("email"),
                        item.getString("phoneNo"),
                        item.getString("address"),
                        item.getString("amount")
                    )
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }
        return data
    }

    /**
     * Reads each route's id and name, raising TOKEN_EXPIRED if any element reports expiry.
     */
    fun toRouteList( jsonStr: String): List<ItemRoute>
    {
        val data = ArrayList<ItemRoute>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if ( arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ItemRoute()
                    nt.tokenExpired = item.getBoolean("tokenExpired")
                    nt.routeId = item.getString("routeId")
                    nt.routeName = item.getString("routeName")
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }
        return data
    }

    /**
     * Parses orders together with their nested detail lines, and stops at the first order whose
     * token has expired.
     */
    fun toOrderList( jsonStr: String): List<ItemOrder>
    {
        val data = ArrayList<ItemOrder>()
        val arr: JSONArray? =  toJsonArray(jsonStr)
        if ( arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ItemOrder()
                    // The order is added before its fields are read, so an expired order stays in
                    // the result holding only tokenExpired.
                    data.add(nt)
                    nt.tokenExpired = item.getBoolean("tokenExpired")
                    if (nt.tokenExpired) {
                        TOKEN_EXPIRED = true
                        // Processing halts here. For example, with 3 orders where the 2nd is
                        // expired, the result holds the full 1st order and a bare 2nd order, and
                        // the 3rd is never read.
                        break
                    }
                    // A fresh details list is created for each order, so lines never carry over
                    // between orders.
                    nt.details = ArrayList<ItemOrderDetails>()
                    nt.amount= item.getString("amount")
                    nt.itemCount = item.getString("itemCount")
                    nt.orderDate = item.getString("orderDate")
                    nt.orderNo = item.getString("orderNo")
                    nt.partyName = item.getString("partyName")
                    nt.status = item.getString("status")
                    nt.user = item.getString("user")
                    // details is required; if it is missing or not an array, a JSONException
                    // aborts the whole list.
                    val arrDetails: JSONArray = item.getJSONArray("details")
                    val lastDetailIndex = arrDetails.length() - 1
                    if (lastDetailIndex >= 0) {
                        // Each detail object becomes one ItemOrderDetails, appended in the array's
                        // order.
                        for (j: Int in 0..lastDetailIndex) {
                            val itemDetails: JSONObject = arrDetails.getJSONObject(j)
                            val items = ItemOrderDetails()
                            // The line is attached before its fields are filled, which is why the
                            // later assignments still reach the list entry.
                            nt.details!!.add(items)
                            items.amount= itemDetails.getString("amount")
                            items.item = itemDetails.getString("item")
                            items.qty = itemDetails.getString("qty")
                            items.rate = itemDetails.getString("rate")
                            items.status = itemDetails.getString("status")
                            items.unit = itemDetails.getString("unit")
                        }
                    }


                }
            }
        }
        return data
    }

    /**
     * Sixteen positional constructor arguments. allowNegative is the only boolean besides
     * tokenExpired, so swapping argument positions changes meaning without a compile error only
     * among the string fields.
     */
    fun toItemList( jsonStr: String): List<ItemInventory>
    {
        val data = ArrayList<ItemInventory>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if(arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ItemInventory(
                        item.getBoolean("tokenExpired"),
                        item.getString("initialId"),
                        item.getString("itemCode"),
                        item.getString("itemName"),
                        item.getString("rateControl"),
                        item.getString("scheme"),
                        item.getString("manfacturer"),
                        item.getString("manfacturerName"),
                        item.getString("unit"),
                        item.getString("stock"),
                        item.getString("salesRate"),
                        item.getString("showStock"),
                        item.getString("stockColor"),
                        item.getBoolean("allowNegative"),
                        item.getString("pack"),
                        item.getString("packageDetails")
                    )
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }
        return data
    }

    /**
     * Reads each company's fields, raising TOKEN_EXPIRED if any element reports expiry.
     */
    fun toCompanyList( jsonStr: String): List<ItemCompany>
    {
        val data = ArrayList<ItemCompany>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if ( arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ItemCompany()
                    nt.tokenExpired = item.getBoolean("tokenExpired")
                    // registeredCount is read as an int rather than a string; the other company
                    // fields are strings or booleans.
                    nt.registeredCount = item.getInt("registeredCount")
                    nt.allowNegativeStock = item.getBoolean("allowNegativeStock")
                    nt.companyCode = item.getString("companyCode")
                    nt.companyName = item.getString("companyName")
                    nt.companyEmail= item.getString("companyEmail")
                    nt.contactPerson = item.getString("contactPerson")
                    nt.contactPerson2 = item.getString("contactPerson2")
                    nt.phoneNo = item.getString("phoneNo")
                    nt.phoneNo2 = item.getString("phoneNo2")
                    nt.requestStatus = item.getString("requestStatus")
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }
        return data
    }

    /**
     * Returns a MutableList, unlike the other list parsers, so callers can add or remove report
     * entries afterward.
     */
    fun toReportItemList( jsonStr: String): MutableList<ReportListItem>
    {
        val data = ArrayList<ReportListItem>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if(arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ReportListItem()
                    nt.tokenExpired = item.getBoolean("tokenExpired")
                    nt.id = item.getString("id")
                    nt.id2 = item.getString("id2")
                    nt.caption = item.getString("caption")
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }
        return data
    }

    /**
     * Each row carries fourteen string columns plus a total flag, all of which are required.
     */
    fun toReportViewItemList( jsonStr: String): List<ReportItem>
    {
        val data = ArrayList<ReportItem>()
        val arr: JSONArray? = toJsonArray(jsonStr)
        if ( arr != null) {
            val lastIndex: Int = arr.length() - 1
            if (lastIndex >= 0) {
                for (i: Int in 0..lastIndex) {
                    val item: JSONObject = arr.getJSONObject(i)
                    val nt = ReportItem()
                    nt.tokenExpired = item.getBoolean("tokenExpired")
                    nt.total = item.getBoolean("total")
                    nt.data1 = item.getString("data1")
                    nt.data2 = item.getString("data2")
                    nt.data3 = item.getString("data3")
                    nt.data4 = item.getString("data4")
                    nt.data5 = item.getString("data5")
                    nt.data6 = item.getString("data6")
                    nt.data7 = item.getString("data7")
                    nt.data8 = item.getString("data8")
                    nt.data9 = item.getString("data9")
                    nt.data10 = item.getString("data10")
                    nt.data11 = item.getString("data11")
                    nt.data12 = item.getString("data12")
                    nt.data13 = item.getString("data13")
                    nt.data14 = item.getString("data14")
                    if (nt.tokenExpired) TOKEN_EXPIRED = true
                    data.add(nt)
                }
            }
        }

        return data
    }

    /**
     * The empty string maps to null; otherwise all four keys are required.
     */
    fun toSyncInfo( jsonStr: String): SyncInfo?
    {
        if(jsonStr == "") return null
        val jo = JSONObject(jsonStr)
        val item = SyncInfo()
        item.tokenExpired  = jo.getBoolean("tokenExpired")
        item.fromDate = jo.getString("fromDate")
        item.toDate  = jo.getString("toDate")
        item.lastSyncDate = jo.getString("lastSyncDate")
        // This overwrites the flag, as in toProfile and toReportPolicy, including resetting it to
        // false.
        TOKEN_EXPIRED = item.tokenExpired
        return item
    }
}
