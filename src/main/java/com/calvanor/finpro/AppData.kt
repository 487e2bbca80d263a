/*
 * Keeps app-wide mutable state in top-level properties, with helpers that read and change it.
 * Login credentials move between these properties and the local database through loadUserFromDB
 * and saveUserInDB, and getDtoLogIn packs them into the request that refreshToken and dologIn
 * send. The database helpers do nothing until initiateDB or refreshToken has set DB_HANDLER.
 * Errors are signalled through ISERROR and ERRORMSG, which isError reports once and then clears.
 * The other helpers format dates, amounts and quantities, group digits with applyComma, and empty
 * the cache directory.
 */
package com.calvanor.finpro

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calvanor.finpro.dao.DatabaseHandler
import com.calvanor.finpro.dao.DtoUser
import com.calvanor.finpro.models.ItemCompany
import com.calvanor.finpro.models.ItemCustomer
import com.calvanor.finpro.models.ItemInventory
import com.calvanor.finpro.models.ItemOrder
import com.calvanor.finpro.models.LogInDTO
import com.calvanor.finpro.models.ReportHelper
import com.calvanor.finpro.models.ReportPolicy
import com.calvanor.finpro.models.SendDTO
import com.calvanor.finpro.models.ServerResponse

import java.io.File
import java.util.Calendar

var Selected_RouteId = ""
var JOB_ID = 543289
val PORTAL_ROUTE = "MASSPRO"
/**
 * Built from PORTAL_ROUTE, so changing the route also renames the channel id, name and
 * description.
 */
val CHANNEL_ID = PORTAL_ROUTE + "_NOTIFICATIONS"
val CHANNEL_NAME = PORTAL_ROUTE + " NOTIFICATIONS"
val CHANNEL_DESCRIPTION = PORTAL_ROUTE + " related notification"
val NOTIFICATION_ID = 10

/**
 * Raised elsewhere and consumed by isError, which shows ERRORMSG once and resets both fields.
 */
var ISERROR = false
var ERRORMSG = ""
var TOKEN_EXPIRED = false

var APP_NAME = ""
var BASE_CONTEXT: Context? = null
var DB_HANDLER: DatabaseHandler? = null

/**
 * loadUserFromDB fills these from the stored user row and saveUserInDB writes them back;
 * getDtoLogIn sends them with every login request.
 */
var Current_User = ""
var Current_Password = ""
var Current_Imei = ""
var USER_TYPE = ""
var USER_CATEGORY = ""
var TOKEN = ""
var US_END_USER = false
var US_END_USER_REPORT = false
var US_COMPANY_USER = false
var US_COMPANY_USER_ADMIN = false
var US_COMPANY_USER_AGENT_ORDER = false
var US_COMPANY_USER_AGENT_PAYMENT = false
var US_COMPANY_USER_AGENT_BOTH = false
var US_ADMIN_USER = false
var Selected_Customer: ItemCustomer? = null
var Selected_Order: ItemOrder? = null

var notification_Enabled = false
var ORDER_TITLE = ""
var ORDER_GLCODE = ""
var COMPANY_LIST_FOR_ORDER = false
var IS_PLACING_ORDER = false
var ITEMS: List<ItemInventory>? = null
var REPORT_POLICY: ReportPolicy? = null
var REPORT_HELPER = ReportHelper()
var ITEM_COMPANY: ItemCompany? = null

// Time of the last token refresh request, used to ignore repeated calls within 500 ms
private var refreshing = 0L

fun loadSearchTextboxSetting(textSearch:EditText, context: Context){
    textSearch.setTextColor(context.resources.getColor(R.color.app_header_forecolor))
    textSearch.setHintTextColor(context.resources.getColor(R.color.app_header_hint_forecolor))
}

/**
 * Only the first call creates the handler, so later calls with another context keep the first one.
 */
fun initiateDB(context: Context){
    if (DB_HANDLER != null){
        return
    }
    DB_HANDLER = DatabaseHandler(context)
}

fun currentDate(): String {
    val date = Calendar.getInstance()
    // Calendar months run from zero, so 1 is added to give 1 to 12. The result has the form
    // dd/mm/yyyy.
    return formatDate(date[Calendar.YEAR], date[Calendar.MONTH] + 1, date[Calendar.DAY_OF_MONTH])
}

fun formatDate(year: Int, month: Int, day: Int): String {
    return pad(day) + "/" + pad(month) + "/" + year.toString()
}

private fun pad(value: Int): String {
    return if (value < 10)
        "0" + value.toString()
    else
        value.toString()
}

/**
 * Wraps the WebResult in an AdapterSuccessPost and hands it to the overload below.
 */
fun postData(post: WebHandler.WebResult, context: Context, url: String, data: SendDTO?) {
    val adapterSuccessPost = AdapterSuccessPost()
    adapterSuccessPost.webHandler = post
    postData(adapterSuccessPost, context, url, data)
}

/**
 * Each call builds a new Hitter, and every field is set before connectToServer runs.
 */
fun postData(post: SuccessPost, context: Context, url: String, data: SendDTO?){
    val hitter = Hitter()
    hitter.context = context
    hitter.url = url
    hitter.post = post
    hitter.data = data
    hitter.connectToServer()
}

fun pickDate(context: Context?, txtDate: TextView) {
    DatePicker(txtDate).pickDate(context)
}

fun formatDateToSend(date: String):String{
    if (date == "")
        return date
    // Splits on '/' first and falls back to '-'. The first three parts are then reversed, so
    // "dd/mm/yyyy" becomes "yyyy/mm/dd". Fewer than three parts with either separator gives "".
    var split = date.split('/')
    if (split.size < 3){
        split = date.split('-')
        if (split.size < 3){
            return ""
        }
    }
    return split[2] + "/" + split[1] + "/" + split[0]
}

fun formatDateToShow(date: String):String{
    if (date == "")
        return date
    // Same reversal as formatDateToSend: "yyyy-mm-dd" becomes "dd/mm/yyyy".
    var split = date.split('/')
    if (split.size < 3){
        split = date.split('-')
        if (split.size < 3){
            return ""
        }
    }
    return split[2] + "/" + split[1] + "/" + split[0]
}

private fun getDtoLogIn():LogInDTO{
    val dto = LogInDTO()
    dto.imei = Current_Imei
    dto.username = Current_User
    dto.password = Current_Password
    dto.portalRoute = PORTAL_ROUTE

    return dto
}

fun loadUserFromDB():Boolean{
    if (DB_HANDLER == null)
        return false
    val dto = DtoUser()
    // Looks up rows for the portal route and uses only the first one; with no handler or no rows
    // it returns false and leaves the globals unchanged.
    val read = DB_HANDLER!!.readData(dto, dto.getPortalRoute())!!
    if (read.size == 0){
        return false
    }
    val dtoRead = read[0] as DtoUser
    Current_User = dtoRead.getUserName().value
    Current_Password = dtoRead.getPassword().value
    Current_Imei = dtoRead.getId().value
    notification_Enabled = dtoRead.getEnableNotification().value == "1"
    return true
}

fun saveUserInDB(){
    if (DB_HANDLER == null)
        return

    val dto = DtoUser()
    // Clears the table before inserting, so only one user row is ever stored, which is the row
    // loadUserFromDB reads back as read[0].
    DB_HANDLER!!.deleteAllData(dto)
    dto.getPassword().value = Current_Password
    dto.getUserName().value = Current_User
    dto.getId().value = Current_Imei
    dto.getEnableNotification().value = if (notification_Enabled) "1" else "0"
    DB_HANDLER!!.insert(dto)
}

fun isError(webHandler: WebHandler.WebResult): Boolean{
    if (!ISERROR)
        return false
    ISERROR = false
    webHandler.showInfo(ERRORMSG)
    ERRORMSG = ""
    return true
}

fun refreshToken(webHandler: WebHandler.WebResult){
    // A pending error is reported first, and then no refresh is sent.
    if (isError(webHandler))
        return
    val tempTime = System.currentTimeMillis()
    // Any call within 500 ms of the previous call is ignored. The ignored call also moves the
    // timestamp, so a steady stream of calls keeps being dropped.
    if (tempTime - refreshing < 500){
        refreshing = tempTime
        return
    }
    refreshing = tempTime
    // If no user is in memory, it creates the handler when the caller is a Context and reloads the
    // saved credentials; if none are found the user is told to log in again.
    if (Current_User == ""){
        if (DB_HANDLER == null && webHandler is Context)
            DB_HANDLER = DatabaseHandler(webHandler)
        loadUserFromDB()
        if (Current_User == ""){
            webHandler.showInfo("Must relogin")
            return
        }
    }
    val web = WebHandler(TokenGetter(webHandler))
    web.Message = "Refreshing token"
    web.execute("LogIn", web.json.toJson(getDtoLogIn()))
}

fun isTokenExpired(response: ServerResponse?):Boolean{
    if (response == null)
        return false
    if (!response.error)
        return false
    // The response text is upper-cased before comparing, so any letter case of "token expired"
    // matches, but only when the error flag is set.
    return response.response!!.uppercase() == "TOKEN EXPIRED"
}

fun dologIn(webHandler: WebHandler.WebResult, context: AppCompatActivity){
    val getter = TokenGetter(webHandler)
    // Marks this request as a full login rather than a refresh; the progress dialog goes on the
    // given activity and also on webHandler when that is an activity.
    getter.isLogIn = true
    val web = WebHandler(getter)
    web.Message = "Logging"
    web.addDialogMsg(context)
    if (webHandler is AppCompatActivity){
        web.addDialogMsg(webHandler)
    }
    web.execute("LogIn", web.json.toJson(getDtoLogIn()))
}

fun isFinpro():Boolean{
    return false
}

fun toVisibility(isVisible:Boolean):Int{
    return if(isVisible)
        View.VISIBLE
    else
        View.GONE
}

fun hasOrderViewRight():Boolean{
    // && binds tighter than ||, so an end user has the right only when US_END_USER_REPORT is
    // false.
    return (US_COMPANY_USER_ADMIN || US_COMPANY_USER_AGENT_BOTH ||
            US_COMPANY_USER_AGENT_ORDER || US_END_USER && !US_END_USER_REPORT)
}
fun hasPaymentViewRight():Boolean{
    return (US_COMPANY_USER_ADMIN || US_COMPANY_USER_AGENT_BOTH ||
            US_COMPANY_USER_AGENT_PAYMENT||US_END_USER && !US_END_USER_REPORT)
}

fun toDouble(_value:String):Double{
    var strVal = _value
    strVal = strVal.trim()
    strVal = strVal.replace(",", "")
    return if (strVal == "") 0.0 else strVal.toDouble()
}
fun formatAmount(_value: Double): String{
    if (_value < 0) return "-" + formatAmount(-_value)
    // Keeps three decimals by truncating, then rounds half up to two. For 1234.5678: 1234567,
    // whole part 1234, 56 with remainder 7 rounds to 57, giving "1,234.57". A rounded part of 100
    // carries into the whole part.
    var value = (_value * 1000).toLong()
    val endPart = value % 1000
    value /= 1000
    var decimalPart = endPart / 10
    val remainder = endPart % 10
    if (remainder > 4)
        decimalPart++
    if (decimalPart > 99) {
        decimalPart = 0
        value++
    }
    var strDecimalPart = decimalPart.toString()
    if (decimalPart < 10){
        strDecimalPart = "0$strDecimalPart"
    }
    var strValue = applyComma(value)
    strValue += ".$strDecimalPart"
    return strValue
}

fun formatQty(_value: Double): String{
    val multiplier = 1000
    // Truncates to three decimals and drops them when they are zero: 2.5 becomes "2.500" and 3.0
    // becomes "3". Leading zeros are kept, so a part of 7 prints as "007".
    var value = (_value * multiplier).toLong()
    val decimalPart = value % multiplier
    value /= multiplier
    if(decimalPart < 1)
        return applyComma(value)
    return applyComma(value) + "." + decimalPart.toString().padStart(3, '0')
}

fun formatQty(_value: Double, format:String): String{
    var tempValue = 1
    // The number of digits after the dot in format sets the precision: "0.00" gives count 2 and
    // multiplier 100, so 12.5 becomes 1250 and prints "12.50". A format without a dot prints only
    // the whole part.
    val count:Int = "$format".split(".").let {
        if(it.size == 2)
            it[1].length
        else
            0
    }
    repeat(count){
        tempValue*=10
    }
    val multiplier = tempValue

    var value = (_value * multiplier).toLong()
    val decimalPart = value % multiplier
    value /= multiplier
    if(decimalPart < 1)
        return applyComma(value)
    return applyComma(value) + "." + decimalPart.toString().padStart(count, '0')
}

// Inserts a comma after the last three digits, then after every two digits
private fun applyComma(_value: Long):String{
    // Zero and negative values give "0". Example for 1234567: the comma comes before 567, then
    // before each pair, giving "12,34,567".
    if (_value < 1)
        return "0"
    var passedFirstComma = false
    var value = _value
    var count = 0
    var str = ""
    while (value > 0) {
        if (!passedFirstComma) {
            if (count == 3) {
                passedFirstComma = true
                str = "," + str
            }
        } else {
            if ((count - 3) % 2 == 0) {
                str = "," + str
            }
        }
        count++
        str = "" + value % 10 + str
        value /= 10
    }
    return str
}

fun deleteCache(context: Context) {
    try {
        // Any exception while deleting is swallowed, so callers never learn whether the cache was
        // cleared.
        val dir = context.cacheDir
        deleteDir(dir)
    } catch (e: Exception) {
    }
}

private fun deleteDir(dir: File?): Boolean {
    // Deletes children depth-first and stops at the first failure. A directory is removed only
    // after all of its contents are deleted, and a path that is neither a file nor a directory
    // returns false.
    if (dir != null && dir.isDirectory) {
        val children = dir.list()
        for (i in children.indices) {
            val success = deleteDir(File(dir, children[i]))
            if (!success) {
                return false
            }
        }

        return dir.delete()
    } else if (dir != null && dir.isFile) {
        return dir.delete()
    } else {
        return false
    }

}
