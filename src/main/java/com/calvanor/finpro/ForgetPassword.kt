/*
 * Sends a forgot-password request for a username and e-mail address. A button tap runs
 * connectToServer, which stops with a toast when either field is blank. Otherwise it builds a
 * LogInDTO and sends "ForgetPassword". webResult shows the server message and closes the screen
 * only when the reply reports no error.
 */
package com.calvanor.finpro

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.calvanor.finpro.models.LogInDTO

class ForgetPassword : AppCompatActivity(), WebHandler.WebResult {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_forget_password)
        val toolbar: Toolbar = findViewById(R.id.forget_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.fg_send_request).setOnClickListener { connectToServer() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * An unparsable reply shows a generic error; an error reply keeps the screen open so the user
     * can retry.
     */
    override fun webResult(webHandler: WebHandler, result: String) {
        val response = webHandler.json.toServerResponse(result)
        if (response == null) {
            showInfo("Error while connecting server!!")
            return
        }
        showInfo(response.response)
        if (response.error) {
            return
        }
        finish()
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        val handler = WebHandler(this)
        handler.addDialogMsg(this)
        val item = LogInDTO()
        item.username = findViewById<EditText>(R.id.fg_username).text.toString()
        // Blankness is checked on trimmed text, but the untrimmed text is what gets sent.
        if (item.username.trim() == "") {
            showInfo("Username is mandatory!!")
            return
        }
        // the e-mail address is sent in the password field
        item.password = findViewById<EditText>(R.id.fg_email).text.toString()
        if (item.password.trim() == "") {
            showInfo("Email is mandatory!!")
            return
        }
        // PORTAL_ROUTE is attached to the request together with the two form fields.
        item.portalRoute = PORTAL_ROUTE
        handler.execute("ForgetPassword", handler.json.toJson(item))
    }
}
