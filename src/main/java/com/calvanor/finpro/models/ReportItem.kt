package com.calvanor.finpro.models

/**
 * One row of a report; data1 to data14 are its columns.
 */
class ReportItem {
    var tokenExpired = false
    var total = false
    var data1: String = ""
    var data2: String = ""
    var data3: String = ""
    var data4: String = ""
    var data5: String = ""
    var data6: String = ""
    var data7: String = ""
    var data8: String = ""
    var data9: String = ""
    var data10: String = ""
    var data11: String = ""
    var data12: String = ""
    var data13: String = ""
    var data14: String = ""
}
