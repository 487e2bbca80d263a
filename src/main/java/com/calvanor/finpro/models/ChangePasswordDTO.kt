/*
 * Holds the current and the new password, sent as one request.
 */
package com.calvanor.finpro.models

class ChangePasswordDTO : SendDTO {
    var password: String = ""
    var newPassword: String = ""
}
