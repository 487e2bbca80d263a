package com.calvanor.finpro

class AdapterSuccesPost : SuccessPost {

    var webHandler: WebHandler.WebResult? = null

    override fun succeeded() {
        val web = webHandler
        if (web == null)
            return
        web.connectToServer()
    }
}
