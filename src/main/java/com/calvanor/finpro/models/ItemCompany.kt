/*
 * Holds one company's code, name, email, two contacts with phones and request status, plus
 * tokenExpired, registeredCount and allowNegativeStock.
 */
package com.calvanor.finpro.models

class ItemCompany : SendDTO {
    var tokenExpired = false
    var registeredCount = 0
    var allowNegativeStock = false
    var companyCode: String = ""
    var companyName: String = ""
    var companyEmail: String = ""
    var contactPerson: String = ""
    var contactPerson2: String = ""
    var phoneNo: String = ""
    var phoneNo2: String = ""
    var requestStatus: String = ""
}
