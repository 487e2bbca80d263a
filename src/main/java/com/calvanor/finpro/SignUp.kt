/*
 * Collects registration details from the form, checks the required fields on the device and posts
 * them as JSON to the server's RegisterEndUser call through WebHandler. The activity is its own
 * WebHandler.WebResult, so the reply comes back to webResult. That method shows the server's
 * message and closes the screen only when the reply is not flagged as an error.
 */
package com.calvanor.finpro

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.calvanor.finpro.models.SignUpDTO

class SignUp : AppCompatActivity(), WebHandler.WebResult {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_sign_up)
        setSupportActionBar(findViewById<Toolbar>(R.id.sign_up_header))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The user type spinner is filled from the user_type string array, and connectToServer
        // turns its selected position into the userType that is sent.
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.user_type, R.layout.spinner_static
        )
        adapter.setDropDownViewResource(R.layout.spinner)
        findViewById<Spinner>(R.id.sgn_spnr_type).adapter = adapter

        findViewById<Button>(R.id.sgn_sign_up).setOnClickListener { connectToServer() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        val serverResponse = webHandler.json.toServerResponse(result)

        when {
            serverResponse == null -> showInfo("Error while connecting server!!")
            else -> {
                showInfo(serverResponse.response)
                // On a server-side error the screen stays open with the form still filled, so the
                // user can correct it and tap sign up again.
                if (serverResponse.error) {
                    return
                }
                finish()
            }
        }

    }

    /**
     * connectToServer also uses this for its validation messages, so every message from this
     * screen appears as a short toast.
     */
    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        val signUpDTO = SignUpDTO()
        signUpDTO.userName = findViewById<EditText>(R.id.sgn_user_code).text.toString()
        signUpDTO.address = findViewById<EditText>(R.id.sgn_address).text.toString()
        signUpDTO.confirmPassword = findViewById<EditText>(R.id.sgn_confirm_password).text.toString()
        signUpDTO.email = findViewById<EditText>(R.id.sgn_email).text.toString()
        signUpDTO.fullName = findViewById<EditText>(R.id.sgn_user_name).text.toString()
        signUpDTO.password = findViewById<EditText>(R.id.sgn_password).text.toString()
        signUpDTO.phoneNo = findViewById<EditText>(R.id.sgn_contact).text.toString()
        signUpDTO.portalroute = PORTAL_ROUTE
        // Reverses the spinner order into a numeric code: position 0 sends "4", position 1 sends
        // "3", and so on.
        signUpDTO.userType = (4 - findViewById<Spinner>(R.id.sgn_spnr_type).selectedItemPosition).toString()
        // Checks stop at the first failure, in this order, and nothing is sent. Emptiness is
        // tested after trim, so a password of only spaces is rejected. The confirmation is
        // compared with the untrimmed password character for character, and the phone number is
        // not checked.
        when {
            signUpDTO.fullName.trim() == "" -> {
                showInfo("Full name is mandatory!")
                return
            }
            signUpDTO.address.trim() == "" -> {
                showInfo("Address is mandatory!")
                return
            }
            signUpDTO.userName.trim() == "" -> {
                showInfo("Username is mandatory!")
                return
            }
            signUpDTO.email.trim() == "" -> {
                showInfo("Email is mandatory!")
                return
            }
            signUpDTO.password.trim() == "" -> {
                showInfo("Password is mandatory!")
                return
            }
            signUpDTO.password != signUpDTO.confirmPassword -> {
                showInfo("Password mismatched!")
                return
            }
        }
        val webHandler = WebHandler(this)
        webHandler.addDialogMsg(this)
        webHandler.execute(
            "RegisterEndUser",
            webHandler.json.toJson(signUpDTO)
        )
    }
}
