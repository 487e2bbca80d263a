/*
 * Describes each report with three fields that share a prefix: a caption string, an _Enabled flag
 * and a _DownloadURL. There are nine such reports, plus the tokenExpired flag. Every field starts
 * empty or false until filled. DashboardTest reads the flags from the REPORT_POLICY global and
 * expects different sets for different roles.
 */
package com.calvanor.finpro.models

/**
 * Which reports the user may see, with each report's caption and download url.
 */
class ReportPolicy {
    var tokenExpired = false
    var outStanding: String = ""
    var outStanding_Enabled = false
    var outStanding_DownloadURL: String = ""
    var supplierLedger: String = ""
    var supplierLedger_Enabled = false
    var supplierLedger_DownloadURL: String = ""
    var outStandingSuppier: String = ""
    var outStandingSuppier_Enabled = false
    var outStandingSuppier_DownloadURL: String = ""
    /**
     * DashboardTest expects this flag to be on for the company admin and off for the end user.
     */
    var netpostionofFund: String = ""
    var netpostionofFund_Enabled = false
    var netpostionofFund_DownloadURL: String = ""
    var customerSummary: String = ""
    var customerSummary_Enabled = false
    var customerSummary_DownloadURL: String = ""
    var customerLedger: String = ""
    var customerLedger_Enabled = false
    var customerLedger_DownloadURL: String = ""
    var productInOut: String = ""
    var productInOut_Enabled = false
    var productInOut_DownloadURL: String = ""
    var salesAndStockStatement: String = ""
    var salesAndStockStatement_Enabled = false
    var salesAndStockStatement_DownloadURL: String = ""
    var salesAndCollectionSummary: String = ""
    var salesAndCollectionSummary_Enabled = false
    var salesAndCollectionSummary_DownloadURL: String = ""
}
