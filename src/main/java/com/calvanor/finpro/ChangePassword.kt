/*
 * Lets the signed-in user change their password. Tapping Update first checks the entries on the
 * device against Current_Password. Only when every check passes does it post a ChangePasswordDTO
 * as "UpdatePassword". The server reply comes back in webResult, which shows a toast on failure
 * and closes the screen on success.
 */
package com.calvanor.finpro

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.calvanor.finpro.models.ChangePasswordDTO

class ChangePassword : AppCompatActivity() , WebHandler.WebResult  {

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_change_password)
        setSupportActionBar(findViewById<Toolbar>(R.id.chg_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.chg_user).setText(Current_User)
        findViewById<Button>(R.id.chg_btn_update).setOnClickListener {

            val dto = ChangePasswordDTO();
            // password holds the old-password entry, which is compared with Current_Password
            // below.
            dto.newPassword=findViewById<EditText>(R.id.chg_new_password).text.toString()
            dto.password = findViewById<EditText>(R.id.chg_old_password).text.toString()
            // The first failing check decides the message. For example, an empty new password with
            // an empty confirmation passes the mismatch check and is caught by the empty check,
            // and "a b" typed twice reaches the spaces check.
            if (dto.password != Current_Password) {
                showInfo("ERROR:Invalid old password!")
            } else if (dto.password == dto.newPassword) {
                showInfo("ERROR: New password and old password are same!")
            } else if (dto.newPassword != findViewById<EditText>(R.id.chg_cfm_password).text.toString()) {
                showInfo("ERROR:New password mismatched!")
            } else if (dto.newPassword == "") {
                showInfo("ERROR:New password is empty!")
            } else if (dto.newPassword.contains( " " )) {
                showInfo("ERROR: Contains spaces!")
            } else {
                // Passing this as the handler makes the reply arrive in webResult.
                val http = WebHandler(this);
                http.execute("UpdatePassword", http.json.toJson(dto));
            }
        }
    }
    fun hideKeyBoard()
    {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    override fun webResult(webHandler: WebHandler,result: String)
    {
        // A null result from toServerResponse is treated as a connection failure.
        val res= webHandler.json.toServerResponse(result);
        // A reply that can't be parsed, or one flagged as an error, keeps the screen open. Only
        // success closes it.
        if(res!=null)
        {
            if(res.error)
            {
                showInfo(res.response);
                return;
            }
        }
        else
        {
            showInfo("Error while connecting server!!");
            return;
        }
        finish()

    }
    override fun showInfo(msg:String)
    {
        // All of this screen's error and server messages appear as short toasts.
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        TODO("Not yet implemented")
    }
}
