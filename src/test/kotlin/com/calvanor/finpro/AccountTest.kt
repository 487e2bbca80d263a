/*
 * Every test drives the real screens through the shared test helpers and compares exact toast,
 * dialog and field text. Rewording a message or reordering a screen's checks therefore means
 * updating the expected strings here. Several tests also read globals set at login, such as the
 * US_ role flags. Two tests compare what a freshly opened LogIn does: once after a stored login
 * and once after logging out.
 */
package com.calvanor.finpro

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Log in, sign up, forgot password, change password, profile and log out, from their screens.
 */
class AccountTest : PortalTest() {
    @Test
    fun logInShowsTheDeviceIdAndOpensDashboardWithTheRole() {
        val logIn = open(LogIn::class.java)
        // The device id is filled in before anything is typed, while both input fields start
        // empty.
        assertEquals("A1B2C3D4", text(logIn, R.id.tv_imei))
        assertEquals("", text(logIn, R.id.tv_User))
        assertEquals("", text(logIn, R.id.txtPassword))
        type(logIn, R.id.tv_User, "cuadmin")
        type(logIn, R.id.txtPassword, "admin123")
        click(logIn, R.id.btnLogIn)
        next(logIn, Dashboard::class.java)
        // A company admin login is expected to raise both company-user flags at once.
        assertTrue(US_COMPANY_USER && US_COMPANY_USER_ADMIN)
    }

    @Test
    fun storedUserIsLoggedInAtOnce() {
        logIn("agentb", "agent123")
        // A second LogIn after a successful login fills in the stored user name and forwards to
        // the Dashboard without any click.
        val again = open(LogIn::class.java)
        assertEquals("agentb", text(again, R.id.tv_User))
        next(again, Dashboard::class.java)
        assertTrue(US_COMPANY_USER_AGENT_BOTH)
    }

    @Test
    fun wrongPasswordShowsTheServersErrorAndStays() {
        val logIn = open(LogIn::class.java)
        type(logIn, R.id.tv_User, "cuadmin")
        type(logIn, R.id.txtPassword, "wrong")
        click(logIn, R.id.btnLogIn)
        assertEquals("Error:Invalid username or password!", toast())
        // No activity was started, and a fresh LogIn shows no user name, so a failed attempt
        // stores nothing.
        assertNull(shadowOf(logIn).nextStartedActivity)
        assertEquals("", text(open(LogIn::class.java), R.id.tv_User))
    }

    @Test
    fun signUpChecksEachFieldInOrderAndSendsNothing() {
        val signUp = open(SignUp::class.java)
        // Each click reports the first empty field in this order; the loop then fills that field,
        // so the next click must report the following one.
        val checks = listOf(
            R.id.sgn_user_name to "Full name is mandatory!",
            R.id.sgn_address to "Address is mandatory!",
            R.id.sgn_user_code to "Username is mandatory!",
            R.id.sgn_email to "Email is mandatory!",
            R.id.sgn_password to "Password is mandatory!"
        )
        for ((field, message) in checks) {
            click(signUp, R.id.sgn_sign_up)
            assertEquals(message, toast())
            // Every field gets the same text, which also makes the password the same value.
            type(signUp, field, "newbie")
        }
        // The trailing space makes the confirmation differ by one character, which is enough for
        // the mismatch message.
        type(signUp, R.id.sgn_confirm_password, "newbie ")
        click(signUp, R.id.sgn_sign_up)
        assertEquals("Password mismatched!", toast())
        assertFalse(signUp.isFinishing)
    }

    @Test
    fun signUpRegistersAUserWhoCanLogInAndRefusesATakenName() {
        // The screen finishing here marks a successful registration, which the login on the next
        // line confirms.
        assertTrue(signUp("nabin", 1).isFinishing)
        logIn("nabin", "pass1")
        assertTrue(US_END_USER && US_END_USER_REPORT)
        // An existing user name leaves the screen open with the TAKEN_NAME message.
        val taken = signUp("enduser", 0)
        assertFalse(taken.isFinishing)
        assertEquals(TAKEN_NAME, toast())
    }

    @Test
    fun forgotPasswordChecksItsFieldsThenAsksTheServer() {
        val forget = open(ForgetPassword::class.java)
        click(forget, R.id.fg_send_request)
        assertEquals("Username is mandatory!!", toast())
        type(forget, R.id.fg_username, "enduser")
        click(forget, R.id.fg_send_request)
        assertEquals("Email is mandatory!!", toast())
        type(forget, R.id.fg_email, "someone@else.com")
        // An email that does not belong to the account keeps the screen open; no message is
        // asserted for this case.
        click(forget, R.id.fg_send_request)
        assertFalse(forget.isFinishing)
        type(forget, R.id.fg_email, ENDUSER_EMAIL)
        click(forget, R.id.fg_send_request)
        // On success the toast names the account's email, and the screen closes.
        assertTrue(toast()!!.contains(ENDUSER_EMAIL))
        assertTrue(forget.isFinishing)
    }

    @Test
    fun changePasswordChecksLocallyThenTheNewOneLogsIn() {
        val dashboard = logIn("enduser", "user123")
        click(dashboard, R.id.nav_change_password)
        val change = next(dashboard, ChangePassword::class.java)
        assertEquals("enduser", text(change, R.id.chg_user))
        // attempt fills all three fields every time, so each case below starts from its own
        // values, not from what the previous case left.
        fun attempt(old: String, new: String, confirm: String) {
            type(change, R.id.chg_old_password, old)
            type(change, R.id.chg_new_password, new)
            type(change, R.id.chg_cfm_password, confirm)
            click(change, R.id.chg_btn_update)
        }
        // The refusals come in this order: wrong old password, new equal to old, mismatched
        // confirmation, empty new password, then a space. Each case passes every check before the
        // one it trips, so moving a check changes which message appears.
        attempt("user12", "pass2", "pass2")
        assertEquals("ERROR:Invalid old password!", toast())
        attempt("user123", "user123", "user123")
        assertEquals("ERROR: New password and old password are same!", toast())
        attempt("user123", "pass2", "pass3")
        assertEquals("ERROR:New password mismatched!", toast())
        attempt("user123", "", "")
        assertEquals("ERROR:New password is empty!", toast())
        attempt("user123", "pass 2", "pass 2")
        assertEquals("ERROR: Contains spaces!", toast())
        assertFalse(change.isFinishing)
        // With the server unreachable, a valid change fails with the connection message and the
        // screen stays; the identical retry below succeeds and closes it.
        unreachable { attempt("user123", "pass2", "pass2") }
        assertEquals("Error while connecting server!!", toast())
        assertFalse(change.isFinishing)
        attempt("user123", "pass2", "pass2")
        assertTrue(change.isFinishing)
        // Logging in with the new password shows the change reached the server.
        logIn("enduser", "pass2")
    }

    @Test
    fun profileShowsTheServersDetailsAndSavesAnEdit() {
        val dashboard = logIn("enduser", "user123")
        click(dashboard, R.id.nav_profile)
        val profile = next(dashboard, Profile::class.java)
        assertEquals(ENDUSER_EMAIL, text(profile, R.id.profile_email))
        // The edit button toggles. The first click shows the address field; the second copies its
        // text into the label and hides the field again.
        click(profile, R.id.profile_edit)
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.profile_address_et).visibility)
        type(profile, R.id.profile_address_et, "12 New Road, Kathmandu")
        click(profile, R.id.profile_edit)
        assertEquals("12 New Road, Kathmandu", text(profile, R.id.profile_address))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.profile_address_et).visibility)
        // A freshly opened Profile shows the new address, so the edit was stored, not only drawn.
        assertEquals("12 New Road, Kathmandu", text(open(Profile::class.java), R.id.profile_address))
    }

    @Test
    fun logOutAsksFirstThenForgetsTheStoredUser() {
        val dashboard = logIn("cuadmin", "admin123")
        click(dashboard, R.id.nav_log_out)
        // Nothing happens until the log-out confirmation is accepted.
        click((dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(dashboard.isFinishing)
        val logIn = next(dashboard, LogIn::class.java)
        // Unlike storedUserIsLoggedInAtOnce, this LogIn starts with an empty user name and opens
        // nothing, so logging out cleared the stored user.
        assertEquals("", text(logIn, R.id.tv_User))
        assertNull(shadowOf(logIn).nextStartedActivity)
    }

    private companion object {
        /**
         * Used by both the forgotten-password and the profile test, which expect the same stored
         * email.
         */
        const val ENDUSER_EMAIL = "sita@sharma.example"
        /**
         * Exact refusal text for signing up with a name that is already taken.
         */
        const val TAKEN_NAME = "User name 'enduser' is already taken!"
    }
}
