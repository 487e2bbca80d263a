/*
 * Carries one payment to send: glCode, initialId, amount, cheque details, receipt number, remarks,
 * PDC and miti, all as text.
 */
package com.calvanor.finpro.models

class Payment : SendDTO {
    var glCode: String = ""
    var initialId: String = ""
    var amount: String = ""
    var chequeNo: String = ""
    var chequeDate: String = ""
    var bankName: String = ""
    var receiptNo: String = ""
    var remarks: String = ""
    var PDC: String = ""
    var miti: String = ""
}
