/*
 * Carries a sign-up form as text: account, contact, both password fields, portal route and user
 * type.
 */
package com.calvanor.finpro.models

class SignUpDTO : SendDTO {
    var userName: String = ""
    var fullName: String = ""
    var address: String = ""
    var email: String = ""
    var phoneNo: String = ""
    var password: String = ""
    var confirmPassword: String = ""
    var portalroute: String = ""
    var userType: String = ""
}
