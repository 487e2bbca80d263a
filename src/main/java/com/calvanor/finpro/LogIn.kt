/*
 * Login screen that shows the device id and fills in the stored user and password. When a saved
 * user exists it logs in straight away; otherwise it waits for the login button. connectToServer
 * copies the fields into the shared Current_User, Current_Password and Current_Imei and hands them
 * to dologIn with this activity as the callback. A result saves the user and opens Dashboard, and
 * messages appear as toasts.
 */
package com.calvanor.finpro

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.provider.Settings
import android.widget.Toast
import android.widget.EditText
import android.widget.TextView
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class LogIn : AppCompatActivity(), WebHandler.WebResult {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this
        initiateDB(context)
        BASE_CONTEXT = context
        setContentView(R.layout.activity_main)

        if (Build.VERSION.SDK_INT > 9) {
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }

        // The device id shown here is ANDROID_ID in upper case. connectToServer reads it back from
        // the TextView as Current_Imei.
        val imei = id(context)
        findViewById<TextView>(R.id.tv_imei).text = imei
        // When a saved user is found, the fields are filled from Current_User and Current_Password
        // and connectToServer reads them straight back, so the automatic login sends the saved
        // values.
        val exists = loadUserFromDB()
        if (exists) {
            val tv_user = findViewById<EditText>(R.id.tv_User)
            tv_user.setText(Current_User)

            val tv_pass = findViewById<EditText>(R.id.txtPassword)
            tv_pass.setText(Current_Password)

            connectToServer()
        }else{
            // Only when no saved user is found is notification_Enabled switched on here.
            notification_Enabled = true
        }

        findViewById<Button>(R.id.btnLogIn)
            .setOnClickListener{
                connectToServer()
            }

        findViewById<Button>(R.id.lg_btn_forget)
            .setOnClickListener{
                startActivity(Intent(this, ForgetPassword::class.java))
            }

        findViewById<Button>(R.id.lg_btn_sign_up)
            .setOnClickListener{
                startActivity(Intent(this, SignUp::class.java))
            }
    }

    @Synchronized
    fun id(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return androidId.uppercase(Locale.getDefault())
    }

    /**
     * The result text is not read; any call here saves the user and opens Dashboard, leaving this
     * screen on the back stack.
     */
    override fun webResult(webHandler: WebHandler, result: String) {
        saveUserInDB()
        startActivity(Intent(this,Dashboard::class.java))
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    override fun connectToServer() {
        val tv_user = findViewById<EditText>(R.id.tv_User)
        Current_User = tv_user.text.toString()
        val tv_pass = findViewById<EditText>(R.id.txtPassword)
        Current_Password = tv_pass.text.toString()
        Current_Imei = findViewById<TextView>(R.id.tv_imei).text.toString()

        dologIn(this, this)
    }

}
