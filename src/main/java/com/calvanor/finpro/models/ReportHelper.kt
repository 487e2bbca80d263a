/*
 * Holds the selected report menu entry and a header row, and fills paired table cells with report
 * fields. processData strips a two-character prefix from each of the header's fourteen columns and
 * records a right-alignment flag per column; loadDetail then reads captions from that header and
 * values from a data item, both through getData by zero-based index. selectReportSetting must run
 * before the members that use setting with !!: label, reportTitle, loadDate, loadTitle and
 * runReportMenuSetting. The other setting-based members return early, "" or false when none is
 * chosen. startLoading resets loadingCompleted, which loadDetail sets at the first blank header so
 * every later row is hidden.
 */
package com.calvanor.finpro.models

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.calvanor.finpro.WebHandler

class ReportHelper {
    /**
     * Alignment flags, one per column, set only by processData; dataN belongs to index N-1 of
     * getData and can be applied with alignText.
     */
    var data1RightAlignment = false
    var data2RightAlignment = false
    var data3RightAlignment = false
    var data4RightAlignment = false
    var data5RightAlignment = false
    var data6RightAlignment = false
    var data7RightAlignment = false
    var data8RightAlignment = false
    var data9RightAlignment = false
    var data10RightAlignment = false
    var data11RightAlignment = false
    var data12RightAlignment = false
    var data13RightAlignment = false
    var data14RightAlignment = false
    /**
     * Header row read by getColumnHeader; processData stores it before rewriting its columns, so
     * it ends up holding the stripped captions.
     */
    var columnHeader: ReportItem? = null
    /**
     * Result of the most recent process call, copied into the matching dataN flag straight after
     * each call, so each call must be followed by its own copy.
     */
    private var currentIsRightAlignment = false
    /**
     * True after loadDetail meets a blank caption; from then on each loadDetail call hides its row
     * until startLoading clears it.
     */
    var loadingCompleted = false
    private var setting: ReportItemMenuList? = null
    /**
     * Rewrites data in place. For example, a column "R:Amount" becomes "Amount" with its flag
     * true, "L:Name" becomes "Name" with false, and "AB" stays "AB" with false.
     */
    fun processData(data: ReportItem) {
        columnHeader = data
        data.data1 = process(data.data1)
        data1RightAlignment = currentIsRightAlignment
        data.data2 = process(data.data2)
        data2RightAlignment = currentIsRightAlignment
        data.data3 = process(data.data3)
        data3RightAlignment = currentIsRightAlignment
        data.data4 = process(data.data4)
        data4RightAlignment = currentIsRightAlignment
        data.data5 = process(data.data5)
        data5RightAlignment = currentIsRightAlignment
        data.data6 = process(data.data6)
        data6RightAlignment = currentIsRightAlignment
        data.data7 = process(data.data7)
        data7RightAlignment = currentIsRightAlignment
        data.data8 = process(data.data8)
        data8RightAlignment = currentIsRightAlignment
        data.data9 = process(data.data9)
        data9RightAlignment = currentIsRightAlignment
        data.data10 = process(data.data10)
        data10RightAlignment = currentIsRightAlignment
        data.data11 = process(data.data11)
        data11RightAlignment = currentIsRightAlignment
        data.data12 = process(data.data12)
        data12RightAlignment = currentIsRightAlignment
        data.data13 = process(data.data13)
        data13RightAlignment = currentIsRightAlignment
        data.data14 = process(data.data14)
        data14RightAlignment = currentIsRightAlignment
    }

    fun hasReport(): Boolean {
        return setting != null
    }

    fun startLoading() {
        loadingCompleted = false
    }

    fun loadDetail(
        tableRow: TableRow,
        line: LinearLayout?,
        container: LinearLayout,
        label: TextView,
        value: TextView,
        index: Int,
        item: ReportItem?
    ) {
        // The column list has already ended, so the row and its separator are hidden without
        // reading any data.
        if (loadingCompleted) {
            line?.visibility = View.GONE
            tableRow.visibility = View.GONE
            return
        }
        // Odd indexes are shown in the right-hand column
        val isRight = index % 2 == 1
        var caption = getColumnHeader(index)
        caption = caption.trim()
        // A blank or literal "null" caption ends the columns. For a right-hand cell only its
        // container hides, since the row already shows a left cell; for a left cell the whole row
        // hides. Both texts are cleared in either case.
        if (caption.length < 1 || caption == "null") {
            loadingCompleted = true

            if (isRight)
                container.visibility = View.GONE
            else
                tableRow.visibility = View.GONE
            label.text = ""
            value.text = ""
        } else {
            // Views are set back to VISIBLE in case an earlier call hid them.
            line?.visibility = View.VISIBLE
            tableRow.visibility = View.VISIBLE
            container.visibility = View.VISIBLE

            container.gravity =
                if (isRight)  Gravity.END else Gravity.START

            label.gravity = if (isRight) Gravity.END else Gravity.START
            value.gravity = if (isRight) Gravity.END else Gravity.START
            label.text = caption
            value.text = getData(item, index)
        }
    }

    /**
     * Returns "" when processData has not run yet, because getData treats a null item as empty.
     */
    fun getColumnHeader(index: Int): String {
        return getData(
            columnHeader,
            index
        )
    }

    /**
     * Throws NullPointerException when no setting has been selected.
     */
    val label: String
        get() {
            val localSetting = setting!!
            return localSetting.label
        }
    /**
     * Maps index 0..13 to data1..data14, so index 5 returns data6. An index outside that range, or
     * a null item, gives "".
     */
    fun getData(data: ReportItem?, index: Int): String {
        if (index < 0) {
            return ""
        }
        if (index > 13) {
            return ""
        }
        if (data == null) {
            return ""
        }
        if (index == 0) {
            return data.data1
        }
        if (index == 1) {
            return data.data2
        }
        if (index == 2) {
            return data.data3
        }
        if (index == 3) {
            return data.data4
        }
        if (index == 4) {
            return data.data5
        }
        if (index == 5) {
            return data.data6
        }
        if (index == 6) {
            return data.data7
        }
        if (index == 7) {
            return data.data8
        }
        if (index == 8) {
            return data.data9
        }
        if (index == 9) {
            return data.data10
        }
        if (index == 10) {
            return data.data11
        }
        if (index == 11) {
            return data.data12
        }
        // After the range checks, only index 13 reaches the else branch.
        return if (index == 12) {
            data.data13
        } else data.data14
    }

    /**
     * Needs a selected setting and hands start-up to its ReportSetting.
     */
    fun runReportMenuSetting() {
        val menuSetting = setting!!
        val s = menuSetting.setting
        s.initiate()
    }

    /**
     * Payment reports hide the date view. Otherwise the setting fills it. Throws when no setting
     * is selected.
     */
    fun loadDate(date: TextView) {
        val menuSetting = setting!!
        if (menuSetting.isPayment) {
            date.visibility = View.GONE
            return
        }
        val s = setting!!.setting
        s.loadDate(date)
    }

    /**
     * Follows the same rule as loadDate, applied to the title view.
     */
    fun loadTitle(title: TextView) {
        val menuSetting = setting!!
        if (menuSetting.isPayment) {
            title.visibility = View.GONE
            return
        }
        val s = setting!!.setting
        s.loadTitle(title)
    }

    /**
     * Does nothing without a setting. Otherwise it sends the entry's url with the setting
     * serialised as JSON.
     */
    fun viewReport(webHandler: WebHandler) {
        val menuSetting = setting ?: return
        val settingString: String = menuSetting.setting.toJson()
        webHandler.execute(
            menuSetting.url,
            settingString
        )
    }

    /**
     * True only when a setting is chosen and its downloadUrl has non-whitespace text.
     */
    fun hasDownload(): Boolean {
        val menuSetting = setting ?: return false
        if (menuSetting.downloadUrl == null) {
            return false
        }
        val downloadUrl = setting!!.downloadUrl
        return downloadUrl.trim() != ""
    }

    /**
     * Uses the PDF form of the setting JSON and marks the handler as a download. isPayment is
     * checked before isOrder, so an entry with both flags gets "Payment".
     */
    fun downloadReport(webHandler: WebHandler) {
        val menuSetting = setting ?: return
        val settingString = menuSetting.setting.toPdfJson()
        webHandler.downloadReport = true
        if (setting!!.isPayment) {
            webHandler.controller = "Payment"
        } else if (setting!!.isOrder) {
            webHandler.controller = "Order"
        } else {
            webHandler.controller = "Report"
        }
        webHandler.execute(
            setting!!.downloadUrl,
            settingString
        )
    }

    val reportTitle: String
        get() {
            val menuSetting = setting!!
            return menuSetting.caption
        }
    /**
     * Returns "" when there is no setting or no sync info. Otherwise it returns the fixed prefix
     * followed by the date.
     */
    val lastSyncDate: String
        get() {
            val menuSetting = setting ?: return ""
            if (menuSetting.setting.syncInfo == null) {
                return ""
            }
            val syncInfo = setting!!.setting.syncInfo
            return "***Data Last Synced on: " + syncInfo!!.lastSyncDate
        }

    // A leading 'R' marks right alignment; the two-character prefix is stripped
    private fun process(data: String): String {
        // Reset first, so an empty or short value reports left alignment rather than the previous
        // column's flag.
        currentIsRightAlignment = false
        if (data == "") {
            return data
        }
        if (data.length < 3) {
            return data
        }
        // Uppercasing makes 'r' count too. Any other first character gives false, but the two
        // characters are still removed.
        currentIsRightAlignment = data[0].uppercaseChar() == 'R'
        return data.substring(2)
    }

    /**
     * Passing null clears the selection, after which the !! members throw.
     */
    fun selectReportSetting(setting: ReportItemMenuList?) {
        this.setting = setting
    }

    fun alignText(text: TextView, rightAlignment: Boolean) {
        text.gravity = if (rightAlignment) Gravity.END else Gravity.START
    }

    /**
     * isInout, isOrder and isPayment all return false when no setting is selected.
     */
    val isInout: Boolean
        get() {
            val menu = setting ?: return false
            return menu.isInOutReport
        }

    val isOrder: Boolean
        get() {
            val menu = setting ?: return false
            return menu.isOrder
        }
    val isPayment: Boolean
        get() {
            val menu = setting ?: return false
            return menu.isPayment
        }

    /**
     * No-op without a setting. Otherwise every argument is forwarded to the setting's load.
     */
    fun loadSetting(
        context: AppCompatActivity,
        container: LinearLayout,
        name: String,
        view: Any,
        label: TextView?
    ) {
        val s = setting ?: return
        s.setting.load(context, container, name, view, label)
    }

}
