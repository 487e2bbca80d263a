/*
 * Posts an optional SendDTO to url and calls SuccessPost.succeeded when the reply has no error.
 * Callers set the fields before calling connectToServer.
 */
package com.calvanor.finpro

import android.content.Context
import android.widget.Toast

import com.calvanor.finpro.models.SendDTO

internal class Hitter : WebHandler.WebResult {
    var context: Context? = null
    var data: SendDTO? = null
    var post: SuccessPost? = null
    var url: String = ""
    override fun webResult(webHandler: WebHandler, result: String) {
        // A reply that cannot be parsed is dropped without any message.
        val response = webHandler.json.toServerResponse(result) ?: return
        showInfo(response.response)
        if (!response.error) {
            if (post != null) post!!.succeeded()
        }
    }

    override fun showInfo(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        // When there is no data, only the url is passed to execute.
        if (data == null) {
            val handler = WebHandler(this)
            handler.execute(url)
        } else {
            val handler = WebHandler(this)
            handler.execute(url, handler.json.toJson(data!!))
        }
    }
}
