/*
 * Handles a login or token reply by storing the token and deriving the user role flags from the
 * returned category, type and task. It wraps another WebHandler.WebResult and sends its messages
 * there. After a success it either passes the raw result on, when isLogIn is true, or asks the
 * wrapped handler to connect again.
 */
package com.calvanor.finpro

internal class TokenGetter(var webHandler: WebHandler.WebResult) : WebHandler.WebResult {
    var isLogIn = false

    override fun webResult(webHandler: WebHandler, result: String) {
        var serverResponse = webHandler.json.toServerResponse(result)
        when {
            serverResponse == null -> if (!isError(this)) showInfo("Failed")
            serverResponse.error -> showInfo("Error:" + serverResponse.response)
            else -> {
                TOKEN = serverResponse.response
                USER_TYPE = serverResponse.userType
                USER_CATEGORY = serverResponse.category
                TOKEN_EXPIRED = false

                // Every role flag is cleared first, so flags from an earlier login cannot carry
                // over into this one.
                US_COMPANY_USER = false
                US_ADMIN_USER = false
                US_END_USER = false
                US_COMPANY_USER_ADMIN = false
                US_COMPANY_USER_AGENT_BOTH = false
                US_COMPANY_USER_AGENT_PAYMENT = false
                US_COMPANY_USER_AGENT_ORDER = false
                US_END_USER_REPORT = false

                // Category and type are trimmed and uppercased, so " cu" and "CU" match alike.
                val userType = USER_TYPE.trim().toUpperCase()
                val userCategory = USER_CATEGORY.trim().toUpperCase()
                if (userCategory == "CU") {
                    US_COMPANY_USER = true
                    US_COMPANY_USER_ADMIN = userType == "ADMIN"
                    if (!US_COMPANY_USER_ADMIN) {
                        // Concatenating with "" turns a null task into the text "null", which
                        // matches none of B, P or O and leaves all three agent flags false.
                        val userTask = ("" + serverResponse.userTask).toUpperCase()
                        US_COMPANY_USER_AGENT_BOTH = userTask == "B"
                        US_COMPANY_USER_AGENT_PAYMENT = userTask == "P"
                        US_COMPANY_USER_AGENT_ORDER = userTask == "O"
                    }
                } else if (userCategory == "AU") {
                    US_ADMIN_USER = true
                } else {
                    US_END_USER = true
                    US_END_USER_REPORT = userType == "AGENT (REPORTING ONLY)"
                }
                when {
                    isLogIn -> this.webHandler.webResult(webHandler, result)
                    else -> connectToServer()
                }
            }
        }
    }

    override fun showInfo(msg: String) {
        webHandler.showInfo(msg)
    }

    override fun connectToServer() {
        webHandler.connectToServer()
    }
}
