/*
 * Describes one report menu entry: its endpoint URLs, label, caption, kind flags and
 * ReportSetting.
 */
package com.calvanor.finpro.models

class ReportItemMenuList {
    var url: String = ""
    var downloadUrl: String = ""
    var label: String = ""
    var isOrder = false
    var isPayment = false
    var caption: String = ""
    var setting: ReportSetting = ReportSetting()
    var isInOutReport = false
    /**
     * Copies each field and gives the copy its own setting through getClone.
     */
    val clone: ReportItemMenuList
        get() {
            val c = ReportItemMenuList()
            c.url = url
            c.downloadUrl = downloadUrl
            c.label = label
            c.isOrder = isOrder
            c.isPayment = isPayment
            c.caption = caption
            c.setting = setting.getClone()
            c.isInOutReport = isInOutReport
            // Set after the copy, so the cloned setting's reportUrl always equals this entry's
            // url.
            c.setting.reportUrl = url
            return c
        }

}
