/*
 * Carries imei, username, password and portal route for a login request.
 */
package com.calvanor.finpro.models

class LogInDTO : SendDTO {
    var imei: String = ""
    var username: String = ""
    var password: String = ""
    var portalRoute: String = ""
}
