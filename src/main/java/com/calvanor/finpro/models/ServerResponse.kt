/*
 * Holds the server's error flag, category, response, userType and nullable userTask.
 */
package com.calvanor.finpro.models

class ServerResponse {
    var error = false
    var category: String = ""
    var response: String = ""
    var userType: String = ""
    var userTask: String? = null
}
