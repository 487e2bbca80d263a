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
        setSupportActionBar(findViewById(R.id.sign_up_header) as Toolbar)
        var actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        // The entries of user_type are read by position in connectToServer, so their order matters
        // there.
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.user_type, R.layout.spinner_static
        )
        adapter.setDropDownViewResource(R.layout.spinner)
        (findViewById(R.id.sgn_spnr_type) as Spinner).adapter = adapter

        (findViewById(R.id.sgn_sign_up) as Button).setOnClickListener { connectToServer() }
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
            // A null parsed response shows a generic error and keeps the form open.
            serverResponse == null -> showInfo("Error while connecting server!!")
            else -> {
                showInfo(serverResponse.response)
                // The server message is shown either way; on error the activity stays open for
                // another try, and only success closes it.
                if (serverResponse.error) {
                    return
                }
                finish()
            }
        }

    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        val signUpDTO = SignUpDTO()
        signUpDTO.userName = (findViewById(R.id.sgn_user_code) as EditText).text.toString()
        signUpDTO.address = (findViewById(R.id.sgn_address) as EditText).text.toString()
        signUpDTO.confirmPassword = (findViewById(R.id.sgn_confirm_password) as EditText).text.toString()
        signUpDTO.email = (findViewById(R.id.sgn_email) as EditText).text.toString()
        signUpDTO.fullName = (findViewById(R.id.sgn_user_name) as EditText).text.toString()
        signUpDTO.password = (findViewById(R.id.sgn_password) as EditText).text.toString()
        signUpDTO.phoneNo = (findViewById(R.id.sgn_contact) as EditText).text.toString()
        signUpDTO.portalroute = PORTAL_ROUTE
        // Inverts the spinner position, e.g. position 0 sends "4" and position 1 sends "3";
        // reordering user_type changes the value sent.
        signUpDTO.userType = (4 - (findViewById(R.id.sgn_spnr_type) as Spinner).selectedItemPosition).toString()
        when {
            // Checks run in this order and stop at the first failure, so only one message shows;
            // whitespace-only input counts as empty.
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
            // Compared without trimming, so any difference in surrounding spaces is a mismatch.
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
