/*
 * Reads the Dashboard's results from two places: its views, looked up by id, and the globals it
 * fills, such as REPORT_POLICY, TOKEN and notification_Enabled. Before a login or reopen, a test
 * clears the global it checks, so a later assertion can only pass on a fresh load and not on a
 * value an earlier login left. The notification tests go through the platform JobScheduler and
 * NotificationManager under Robolectric. They poll, because the job's notification appears only
 * after it has run.
 */
package com.calvanor.finpro

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Dashboard as LogIn opens it: tiles by role, logo and report policy, token refresh, the summary
 * sheets and notifications.
 */
class DashboardTest : PortalTest() {
    /**
     * The three summary tiles lead the list for every role except portaladmin; end users see Top
     * Supplier(s) where others see Top Customer(s).
     */
    private val top = listOf("Top Customer(s)", "Top Products(s)", "Overall Summary")
    private val topEndUser = listOf("Top Supplier(s)", "Top Products(s)", "Overall Summary")

    @Test
    fun tilesFollowTheRoleTwoARow() {
        // Each triple is user, toolbar title and the visible tile labels in order; titles are
        // compared exactly, spacing included.
        val roles = listOf(
            Triple("cuadmin", "finpro - ADMIN", top + listOf("Customers", "Product Catalog", "Orders", "Payment", "ERP Reports")),
            Triple("agentb", "finpro - AGENT", top + listOf("Call Plan", "Customers", "Product Catalog", "Orders", "Payment", "ERP Reports")),
            Triple("agento", "finpro - AGENT", top + listOf("Call Plan", "Customers", "Product Catalog", "Orders", "ERP Reports")),
            Triple("agentp", "finpro - AGENT", top + listOf("Call Plan", "Customers", "Payment", "ERP Reports")),
            Triple("enduser", "finpro", topEndUser + listOf("Suppliers", "Orders", "Payment", "ERP Reports")),
            Triple("reporter", "finpro- Reporting User", topEndUser + listOf("Suppliers", "Product Catalog", "ERP Reports")),
            Triple("portaladmin", "Administrator", listOf("Companies"))
        )
        for ((user, title, labels) in roles) {
            // The password is chosen by the first five letters of the name: "agentb" becomes
            // "agent" and gives agent123, and "cuadmin" becomes "cuadm" and gives admin123.
            // "reporter" becomes "repor", misses the map and falls back to user123.
            val password = mapOf("agent" to "agent123", "cuadm" to "admin123", "porta" to "admin123")[user.take(5)] ?: "user123"
            val dashboard = logIn(user, password)
            assertEquals(title, dashboard.findViewById<Toolbar>(R.id.toobar).title)
            assertEquals(user, dashboard.findViewById<TextView>(R.id.nav_email).text.toString())
            // A tile counts as shown only when both the card and its row are visible, since hiding
            // either one hides the tile.
            val shown = tiles(dashboard).filter { (card, _) ->
                card.visibility == View.VISIBLE && (card.parent as View).visibility == View.VISIBLE
            }
            assertEquals(user, labels, shown.map { it.second })
            // The icon looked up here must hold a drawable for every role.
            val icon = dashboard.findViewById<ImageView>(id("dash_icon_1_1"))
            assertNotNull(icon.drawable)
            // an odd count leaves the last card alone in its row, at double weight
            val last = shown.last().first.layoutParams as LinearLayout.LayoutParams
            // For agentb, 3 + 6 = 9 tiles, so the last one weighs 2; cuadmin's 8 tiles give 1;
            // portaladmin's single tile also weighs 2.
            assertEquals(user, if (labels.size % 2 == 1) 2f else 1f, last.weight)
        }
    }

    @Test
    fun companyUsersGetTheirLogoThenEveryoneTheReportPolicy() {
        val admin = logIn("cuadmin", "admin123")
        val logo = admin.findViewById<ImageView>(R.id.img_logo)
        assertEquals(View.VISIBLE, logo.visibility)
        // The logo must be a bitmap with a positive width, not just a visible view.
        assertTrue((logo.drawable as BitmapDrawable).bitmap.width > 0)
        assertTrue(REPORT_POLICY!!.netpostionofFund_Enabled)

        // Cleared so that the assertions below pass only if the second login loads its own policy.
        REPORT_POLICY = null
        val endUser = logIn("enduser", "user123")
        assertEquals(View.GONE, endUser.findViewById<ImageView>(R.id.img_logo).visibility)
        assertTrue(REPORT_POLICY!!.outStanding_Enabled)
        // The end user's policy differs from the admin's: outstanding is on, net position of fund
        // is off.
        assertFalse(REPORT_POLICY!!.netpostionofFund_Enabled)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallSentAgain() {
        logIn("enduser", "user123")
        val token = TOKEN
        // After forgetTokens, the token from the login is no longer accepted; the reopened
        // Dashboard must obtain a new TOKEN and still load the policy.
        portal.forgetTokens()
        REPORT_POLICY = null
        open(Dashboard::class.java)
        assertNotEquals(token, TOKEN)
        assertTrue(REPORT_POLICY!!.customerLedger_Enabled)
    }

    @Test
    fun summaryTilesOpenASheetOfTheServersRows() {
        val dashboard = logIn("cuadmin", "admin123")
        // Expected right-hand header per tile; Overall Summary has none, and its sheet is titled
        // Summary.
        val headers = mapOf("Top Customer(s)" to "(in Amount)", "Top Products(s)" to "(in Quantity)", "Overall Summary" to "")
        for ((label, right) in headers) {
            click(tiles(dashboard).first { it.second == label }.first)
            val sheet = dialog()
            assertEquals(if (label == "Overall Summary") "Summary" else label, sheet.findViewById<TextView>(R.id.header0).text)
            assertEquals(right, sheet.findViewById<TextView>(R.id.header1).text)
            // A visible line1_cnt means the sheet holds at least its first row.
            assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.line1_cnt).visibility)
            when (label) {
                "Top Customer(s)" -> assertEquals("Annapurna Medical Hall", sheet.findViewById<TextView>(R.id.line1_0).text)
                "Overall Summary" -> assertEquals("Sales", sheet.findViewById<TextView>(R.id.line1_0).text)
            }
            // Dismissed so that the next tile's click leaves only its own sheet to read.
            sheet.dismiss()
        }
    }

    @Test
    fun notificationSwitchSchedulesOrCancelsTheJob() {
        val dashboard = logIn("cuadmin", "admin123")
        val jobs = RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val switch = dashboard.findViewById<SwitchCompat>(R.id.nav_notification)
        // After the login, notifications are on, with exactly one pending job under JOB_ID.
        assertTrue(switch.isChecked)
        assertEquals(JOB_ID, jobs.allPendingJobs.single().id)
        switch.isChecked = false
        assertTrue(jobs.allPendingJobs.isEmpty())
        // Reloading the stored user shows that switching off also saved the setting, not only
        // cancelled the job.
        loadUserFromDB()
        assertFalse(notification_Enabled)
        // Turning it back on leaves a single job, not a second copy.
        switch.isChecked = true
        assertEquals(JOB_ID, jobs.allPendingJobs.single().id)
    }

    @Test
    fun notificationJobShowsThePendingOnesThenClearsThem() {
        logIn("agentb", "agent123")
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The job service is built directly and started with null parameters.
        val job = Robolectric.buildService(PortalNotification::class.java).create().get()
        job.onStartJob(null)
        // Polls up to 100 times, 20 ms each and settling between tries, until a notification has
        // been posted.
        repeat(100) { if (shadowOf(manager).allNotifications.isEmpty()) Thread.sleep(20).also { settle() } }
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("finpro Alerts", shown.extras.getString("android.title"))
        assertEquals("Visit Annapurna Medical Hall today: bills over 90 days are due.", shown.extras.getString("android.text"))
        settle()
        // Once settled, the job has reported itself finished.
        assertTrue(shadowOf(job).isJobFinished)
        manager.cancelAll()
        // After the shade is cleared, a second run must post nothing, since the first run used up
        // the pending notifications; the 20 waits of 20 ms still catch a late one.
        job.onStartJob(null)
        repeat(20) { Thread.sleep(20).also { settle() } }
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
