/*
 * Holds a user's name, address, email and phone, all starting empty.
 */
package com.calvanor.finpro.models

class ItemProfile : SendDTO {
    var tokenExpired = false
    var UserName: String = ""
    var Address: String = ""
    var Email: String = ""
    var PhoneNo: String = ""
}
