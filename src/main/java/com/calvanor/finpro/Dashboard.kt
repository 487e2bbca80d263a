/*
 * Runs the post-login home screen: it sets the toolbar title from global user-category flags,
 * wires the navigation drawer, fills the dashboard tiles according to role flags, and schedules or
 * cancels a periodic notification job. Server traffic goes through connectToServer, which sends
 * either GetCompanyLogo or GetReportPolicy, and the WebHandler.WebResult callback webResult
 * handles the reply. The getReportPolicy flag is shared by both: it picks the request and tells
 * webResult how to parse the reply, so it must be set before each connectToServer call. For "CU"
 * users the logo is fetched first and a successful logo reply then triggers the policy request;
 * all other users go straight to the policy request.
 */
package com.calvanor.finpro

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.calvanor.finpro.dao.DatabaseHandler
import com.calvanor.finpro.dao.DtoUser
import com.calvanor.finpro.models.DashboardLoader
import com.calvanor.finpro.models.ReportItemMenuList

import java.util.Locale

/**
 * Acts as the WebHandler.WebResult receiver, so showInfo and connectToServer are called back by
 * the web layer as well as from here.
 */
class Dashboard : AppCompatActivity(), WebHandler.WebResult {

    private var mDrawer: ActionBarDrawerToggle? = null
    /**
     * True only for the "CU" category; decides whether onCreate asks for the logo first or goes
     * straight to the report policy.
     */
    private var loadLogo = false
    /**
     * False means the next request and reply concern the company logo; true means the report
     * policy.
     */
    private var getReportPolicy = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_dashboard)

        var txtLabel: TextView = findViewById(R.id.version_no)

        APP_NAME = resources.getString(R.string.app_name)
        // The category is upper-cased with the default locale, so "cu" matches as well; for
        // example "cu" with USER_TYPE "X" gives a title of the app name plus " - X".
        when (USER_CATEGORY.uppercase(Locale.getDefault())) {
            "CU" -> {
                loadLogo = true
                APP_NAME += " - $USER_TYPE"
            }
            else -> {
                if (US_ADMIN_USER)
                    APP_NAME = "Administrator"
                else {
                    US_END_USER = true
                    if (US_END_USER_REPORT)
                        APP_NAME += "- Reporting User"
                }
            }
        }
        txtLabel.text = "version : 2.8"

        txtLabel = findViewById(R.id.nav_email)
        txtLabel.text = Current_User

        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer)
        mDrawer = ActionBarDrawerToggle(this, drawerLayout, findViewById<Toolbar>(R.id.toobar), R.string.open, R.string.close)
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        mDrawer!!.syncState()
        val toolbar = findViewById<Toolbar>(R.id.toobar)
        toolbar.title = APP_NAME
        loadNavigation()
        loadMenu()
        val swNotification = findViewById<SwitchCompat>(R.id.nav_notification)
        // The switch is set before its listener is attached, so this initial value does not
        // trigger a save or reschedule.
        swNotification.isChecked = notification_Enabled
        findViewById<SwitchCompat>(R.id.nav_notification).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked != notification_Enabled){
                notification_Enabled = isChecked
                saveUserInDB()
                if(notification_Enabled) runNotificationServices()
                else stopNotificationServices()
            }
        }
        // Runs on every creation; runNotificationServices cancels the existing job first, so
        // repeated launches leave one scheduled job.
        if (notification_Enabled) runNotificationServices()
        getReportPolicy = false
        if (loadLogo)
            connectToServer()
        else {
            getReportPolicy = true
            connectToServer()
            val img: ImageView = findViewById(R.id.img_logo)
            img.visibility = View.GONE
        }
    }

    private fun loadNavigation() {
        findViewById<Button>(R.id.nav_log_out).setOnClickListener {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer)
            drawerLayout.closeDrawer(Gravity.LEFT)
            // The dialog cannot be dismissed by tapping outside, so the user must answer Yes or
            // No.
            val builder = AlertDialog.Builder(this@Dashboard)
            builder.setTitle("Conformation")
            builder.setMessage("Do you want to log out?")
            builder.setCancelable(false)
            builder.setPositiveButton("Yes") { _, _ ->
                val intent = Intent(this@Dashboard, LogIn::class.java)
                // Removes the stored entry keyed by the portal route before returning to LogIn;
                // finish() afterwards keeps Back from reopening this screen.
                DatabaseHandler(this).deleteData(DtoUser().getPortalRoute())
                showToast(findViewById<Button>(R.id.nav_log_out).text.toString())
                changeTab(intent)
                finish()
            }
            builder.setNegativeButton("No") { _, _ -> }
            builder.show()
        }
        findViewById<Button>(R.id.nav_profile).setOnClickListener {
            changeTab(Intent(this@Dashboard, Profile::class.java))
        }
        findViewById<Button>(R.id.nav_change_password).setOnClickListener {
            changeTab(Intent(this@Dashboard, ChangePassword::class.java))
        }
    }

    private fun loadMenu() {
        val dbMenu = DashboardLoader(this)
        if (!US_ADMIN_USER) {
            // Items with a string key such as "GetTopParty" are server-driven tiles, while the
            // Intent overloads below open another screen; end users see supplier wording and
            // everyone else customer wording.
            dbMenu.addItem(if (US_END_USER) "Top Supplier(s)" else "Top Customer(s)", R.drawable.imgtop, "GetTopParty", if (US_END_USER) "Top Supplier(s)" else "Top Customer(s)", "(in Amount)")
            dbMenu.addItem("Top Products(s)", R.drawable.imgtop, "GetTopProduct", "Top Products(s)", "(in Quantity)")
            dbMenu.addItem("Overall Summary", R.drawable.imgsummaries, "GetSummary", "Summary", "")
        }
        if (US_COMPANY_USER_AGENT_BOTH || US_COMPANY_USER_AGENT_PAYMENT || US_COMPANY_USER_AGENT_ORDER)
            dbMenu.addItem(Intent(this, ListCallPlan::class.java), "Call Plan", R.drawable.img_call)
        if (US_COMPANY_USER)
            dbMenu.addItem(Intent(this, ListCustomer::class.java), "Customers", R.drawable.img_customer)
        if (US_ADMIN_USER || US_END_USER)
            dbMenu.addItem(Intent(this, ListCompany::class.java), if (US_END_USER) "Suppliers" else "Companies", R.drawable.img_customer)
        if (US_COMPANY_USER_ADMIN || US_COMPANY_USER_AGENT_BOTH || US_COMPANY_USER_AGENT_ORDER || US_END_USER_REPORT)
            dbMenu.addItem(Intent(this, ListInventory::class.java), "Product Catalog", R.drawable.imgproduct)
        if(hasOrderViewRight()) {
            // End users reach orders through OrderOption, and all others through ReportMenu, both
            // carrying the same order report configuration.
            if (US_END_USER) dbMenu.addItem(Intent(this, OrderOption::class.java), "Orders", R.drawable.imgorder, showOrderList()) else dbMenu.addItem(Intent(this, ReportMenu::class.java), "Orders", R.drawable.imgorder, showOrderList())
        }
        if (hasPaymentViewRight()) {
            dbMenu.addItem(Intent(this, ReportMenu::class.java), "Payment", R.drawable.imgpayment, showPaymentList())
        }
        if (!US_ADMIN_USER)
            dbMenu.addItem(Intent(this, ReportList::class.java), "ERP Reports", R.drawable.imgreports, showPaymentList())

        // Ten slots are bound, two per row over five rows, each with its own count, icon and label
        // view; only the shown addItem calls decide which items exist.
        dbMenu.initiateDashItem(findViewById(R.id.dash_row1), findViewById(R.id.dash_cnt_1_1), findViewById(R.id.dash_icon_1_1), findViewById(R.id.dash_lbl_1_1))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row1), findViewById(R.id.dash_cnt_1_2), findViewById(R.id.dash_icon_1_2), findViewById(R.id.dash_lbl_1_2))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row2), findViewById(R.id.dash_cnt_2_1), findViewById(R.id.dash_icon_2_1), findViewById(R.id.dash_lbl_2_1))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row2), findViewById(R.id.dash_cnt_2_2), findViewById(R.id.dash_icon_2_2), findViewById(R.id.dash_lbl_2_2))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row3), findViewById(R.id.dash_cnt_3_1), findViewById(R.id.dash_icon_3_1), findViewById(R.id.dash_lbl_3_1))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row3), findViewById(R.id.dash_cnt_3_2), findViewById(R.id.dash_icon_3_2), findViewById(R.id.dash_lbl_3_2))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row4), findViewById(R.id.dash_cnt_4_1), findViewById(R.id.dash_icon_4_1), findViewById(R.id.dash_lbl_4_1))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row4), findViewById(R.id.dash_cnt_4_2), findViewById(R.id.dash_icon_4_2), findViewById(R.id.dash_lbl_4_2))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row5), findViewById(R.id.dash_cnt_5_1), findViewById(R.id.dash_icon_5_1), findViewById(R.id.dash_lbl_5_1))
        dbMenu.initiateDashItem(findViewById(R.id.dash_row5), findViewById(R.id.dash_cnt_5_2), findViewById(R.id.dash_icon_5_2), findViewById(R.id.dash_lbl_5_2))
    }

    /**
     * Builds the filter setup for the order list: a Supplier or Company selector that also serves
     * as the title and loads from GetAllInitial, plus a date range tied to it. Company admins also
     * get a user list as "listing1", which is loaded as a child of the selector, so the status
     * filter moves to "listing2"; for everyone else the status filter is "listing1".
     */
    fun showOrderList(): ReportItemMenuList {
        val rpt = ReportItemMenuList()
        val initial = rpt.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rpt.setting.setTitle(initial)
        initial.loadConnection("GetAllInitial")
        rpt.setting.addDateRange(initial, "GetInitialInformation")
        if (US_COMPANY_USER_ADMIN) {
            val involvedParty = rpt.setting.addUserlist("listing1")
            initial.loadChild(involvedParty.loadConnection("GetOrderUserList"))
            rpt.setting.addStatus("listing2").loadConnection("GetStatus")
        } else
            rpt.setting.addStatus("listing1").loadConnection("GetStatus")
        rpt.isOrder = true
        rpt.url = "GetOrderList"
        rpt.caption = "Orders"
        return rpt
    }

    /**
     * On devices below LOLLIPOP the user is told and nothing is scheduled; otherwise any existing
     * job is cancelled and a new one is scheduled.
     */
    fun runNotificationServices() {
        if (!allowNotification()) {
            showInfo("Android version atlest LOLLIPOP is required")
            return
        }
        stopNotificationServices()
        val serviceComponent = ComponentName(this, PortalNotification::class.java)
        val builder = JobInfo.Builder(JOB_ID, serviceComponent).setRequiresCharging(false)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic((15 * 60 * 1000).toLong())
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        val reason = jobScheduler.schedule(builder.build())
        // The schedule result is only logged, so a failure is not shown to the user and the switch
        // stays on.
        if (reason == JobScheduler.RESULT_SUCCESS)
            Log.i("run", "Notification service started")
        else
            Log.i("run", "Notification service failed to start")
    }

    public fun stopNotificationServices() {
        if (!allowNotification()) return
        val jobScheduler = getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        // Any exception thrown by cancel is discarded, so stopping never interrupts the toggle
        // handler or runNotificationServices.
        try {
            jobScheduler.cancel(JOB_ID)
        } catch (e: Exception) { }
    }

    /**
     * Same setup as the order list, except there is always a single status filter "listing1" and
     * the list is fetched from GetPaymentList with the caption "Collection List".
     */
    fun showPaymentList(): ReportItemMenuList{
        val rpt = ReportItemMenuList()
        val initial = rpt.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rpt.setting.setTitle(initial)
        initial.loadConnection("GetAllInitial")
        rpt.setting.addDateRange(initial, "GetInitialInformation")
        rpt.setting.addStatus("listing1").loadConnection("GetStatus")
        rpt.isPayment = true
        rpt.url = "GetPaymentList"
        rpt.caption = "Collection List"
        return rpt
    }

    fun showReport(rpt: ReportItemMenuList) {
        startActivity(Intent(this, ReportMenu::class.java))
    }

    internal fun changeTab(intent: Intent) {
        // The drawer is closed before the new screen starts, so it is not left open when the user
        // comes back.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer)
        drawerLayout.closeDrawer(Gravity.LEFT)
        startActivity(intent)
    }

    internal fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    public fun allowNotification(): Boolean {
        // JobScheduler is available only from API 21 (LOLLIPOP), which is why both notification
        // methods check this first.
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        // Policy replies are stored only when TOKEN_EXPIRED is false after parsing; otherwise
        // refreshToken is called instead and nothing further happens here.
        if (getReportPolicy) {
            val policy = webHandler.json.toReportPolicy(result)
            if (TOKEN_EXPIRED)
                refreshToken(this)
            else
                REPORT_POLICY = policy
            return
        }
        val response = webHandler.json.toServerResponse(result)
        if (TOKEN_EXPIRED)
            refreshToken(this)
        else if (response!!.error)
            showInfo(response.response)
        else {
            loadImage(response.response)
            // The policy branch has already returned above, so the flag is false here and every
            // successful logo reply is followed by a policy request.
            if (!getReportPolicy) {
                getReportPolicy = true
                connectToServer()
            }
        }
    }

    /**
     * An empty string hides the logo; otherwise the image is decoded and sized to the screen
     * width.
     */
    private fun loadImage(base64String: String) {
        //Decode image
        if (base64String == "") {
            val v: ImageView = findViewById(R.id.img_logo)
            v.visibility = View.GONE
            return
        }
        val v: ImageView = findViewById(R.id.img_logo)
        v.visibility = View.VISIBLE
        Log.i("logo", base64String)
        // Everything after the first comma (the data URI header) is the image payload
        var encodedImage = ""
        // Drops the text before the first comma and joins the remaining pieces with commas again,
        // so "h,abc" gives "abc" and "h,a,b" gives "a,b"; a string with no comma leaves this
        // empty.
        for ((i, s) in base64String.split(',').drop(1).withIndex())
            encodedImage += if (i > 0) { ","+s } else s
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null for bytes that are not an image, which leaves the view without a bitmap.
        val decodedString = Base64.decode(encodedImage, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        findViewById<ImageView>(R.id.img_logo).setImageBitmap(bitmap)
        val displayMetrics = DisplayMetrics()
        val windowManager = windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // For a 1080-pixel-wide screen, the width is 1070 and the height 1070 * 85 / 385 = 236
        // after integer division, which keeps a fixed 385:85 shape.
        val width: Int = displayMetrics.widthPixels - 10
        val params = findViewById<ImageView>(R.id.img_logo).layoutParams
        params.width = width
        params.height = width * 85 / 385
        findViewById<ImageView>(R.id.img_logo).layoutParams = params
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        // A new WebHandler is created on each call, and the current getReportPolicy value decides
        // which endpoint it sends.
        val webHandler = WebHandler(this)
        if (getReportPolicy) {
            webHandler.execute("GetReportPolicy")
            return
        }
        webHandler.execute("GetCompanyLogo")
    }
}
