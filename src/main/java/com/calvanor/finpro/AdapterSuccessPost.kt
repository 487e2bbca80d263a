/*
 * Implements SuccessPost by calling connectToServer on webHandler when it is set; otherwise
 * succeeded does nothing.
 */
package com.calvanor.finpro

class AdapterSuccessPost : SuccessPost {

    var webHandler: WebHandler.WebResult? = null

    override fun succeeded() {
        val web = webHandler
        if (web == null)
            return
        web.connectToServer()
    }
}
