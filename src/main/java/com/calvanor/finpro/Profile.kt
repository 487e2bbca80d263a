/*
 * Shows a profile loaded from the server as read-only text, and one button switches all four
 * fields between text views and edit boxes. isEditing tracks which mode is on screen. updateSync
 * picks both the request that connectToServer sends and how webResult reads the reply. onCreate
 * starts a GetUserProfile request, and its result fills the text views. Leaving edit mode copies
 * the edited text into those views, sets updateSync, then posts UpdateUserProfile built from the
 * views.
 */
package com.calvanor.finpro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.calvanor.finpro.models.ItemProfile

class  Profile : AppCompatActivity(), WebHandler.WebResult {
    /**
     * False while the text views are shown; the edit button flips it.
     */
    var isEditing = false
    /**
     * Set true on the first save; nothing in this class sets it back, so every later request and
     * result takes the update branch.
     */
    var updateSync = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById<Toolbar>(R.id.profile_header))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // The label is set before the flip: from view mode it becomes "Save" and editing starts;
        // from edit mode the keyboard is hidden, the label becomes "Update" and the fields are
        // saved.
        findViewById<Button>(R.id.profile_edit).setOnClickListener { view ->
            if(isEditing){
                hideKeyBoard()
                findViewById<Button>(R.id.profile_edit).setText("Update")
            }else
                findViewById<Button>(R.id.profile_edit).setText("Save")
            isEditing = !isEditing
            // Runs after the flip, so it receives the new mode.
            mode(isEditing)
            if(isEditing) Toast.makeText(this, "Editing", Toast.LENGTH_SHORT).show()
        }
        connectToServer()
    }

    fun hideKeyBoard(){
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard only when the input method is taking text, using the focused view's
        // window token.
        if(imm.isAcceptingText()){
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

    }

    fun mode(edit:Boolean){
        var tv = findViewById<TextView>(R.id.profile_address)
        var et = findViewById<EditText>(R.id.profile_address_et)
        changeMode(tv,et, edit)

        tv = findViewById(R.id.profile_email)
        et = findViewById(R.id.profile_email_et)
        changeMode(tv,et, edit)

        tv = findViewById(R.id.profile_phone)
        et = findViewById(R.id.profile_phone_et)
        changeMode(tv,et, edit)

        tv = findViewById(R.id.profile_user)
        et = findViewById(R.id.profile_user_et)
        changeMode(tv,et, edit)
        // Leaving edit mode sends the changed profile to the server
        if(!edit){
            // Must be set before connectToServer, which branches on it to build an update from the
            // text views that changeMode has just filled.
            updateSync = true
            connectToServer()
        }
    }

    /**
     * Copies text in the direction of the switch, so the visible widget always holds the latest
     * value.
     */
    fun changeMode(tv:TextView, et:EditText, edit:Boolean){
        if(!edit){
            et.visibility = View.GONE
            tv.visibility = View.VISIBLE
            tv.setText(et.text.toString())
        }else{
            tv.visibility = View.GONE
            et.visibility = View.VISIBLE
            et.setText(tv.text.toString())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    private fun changeTab(intent: Intent){
        // Closes the left drawer before opening the new screen.
        findViewById<DrawerLayout>(R.id.drawer).closeDrawer(Gravity.LEFT)
        startActivity(intent)
    }

    override fun webResult(webHandler:WebHandler, result: String) {
        if(updateSync){
            // In update mode a reply that cannot be parsed is dropped silently; an expired token
            // starts a refresh and shows no message.
            val res = webHandler.json.toServerResponse(result) ?: return
            if(isTokenExpired(res)){
                refreshToken(this)
                return
            }
            showInfo(res.response)
            return
        }
        val item = webHandler.json.toProfile(result)
        // Checked after toProfile has parsed the reply; on expiry the views are left unchanged.
        if(TOKEN_EXPIRED){
            refreshToken(this)
            return
        }
        var text = findViewById<TextView>(R.id.profile_address)
        text!!.setText(item!!.Address)
        text = findViewById<TextView>(R.id.profile_email)
        text!!.setText(item.Email)
        text = findViewById<TextView>(R.id.profile_phone)
        text!!.setText(item.PhoneNo)
        text = findViewById<TextView>(R.id.profile_user)
        text!!.setText(item.UserName)
    }

    override fun showInfo(msg:String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer(){
        if(updateSync){
            val item = ItemProfile()
            // Reads the text views, not the edit boxes, so it relies on changeMode having copied
            // the edited text first.
            item.Address = findViewById<TextView>(R.id.profile_address).text.toString()
            item.Email = findViewById<TextView>(R.id.profile_email).text.toString()
            item.PhoneNo = findViewById<TextView>(R.id.profile_phone).text.toString()
            item.UserName = findViewById<TextView>(R.id.profile_user).text.toString()
            val web = WebHandler(this)
            web.Message = "Updating Profile"
            web.execute("UpdateUserProfile", web.json.toJson(item))
        }else {
            val web = WebHandler(this)
            // Only the fetch attaches a dialog message; the update sets Message instead.
            web.addDialogMsg(this)
            web.execute("GetUserProfile")
        }
    }
}
