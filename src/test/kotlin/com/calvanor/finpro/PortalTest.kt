package com.calvanor.finpro

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import portal.PortalServer
import java.time.Duration

/**
 * Base of the tests: each test gets a fresh portal-server stand-in on 127.0.0.1 with `page` pointed
 * at it, a device id, cleared app globals, and the app's requests queued on an executor that
 * settle() runs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PortalTest {
    lateinit var portal: PortalServer
    private val requests = PausedExecutorService()

    @Before
    fun startPortal() {
        portal = PortalServer.start(0)
        page = "http://127.0.0.1:${portal.port}/"
        ShadowPausedAsyncTask.overrideExecutor(requests)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        DB_HANDLER = null
        TOKEN = ""
        TOKEN_EXPIRED = false
        Current_User = ""
        REPORT_POLICY = null
        REPORT_HELPER = com.calvanor.finpro.models.ReportHelper()
    }

    @After
    fun stopPortal() = portal.stop()

    /** Runs every request the app has sent, and all that their answers start, until none is left. */
    fun settle() {
        do shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) while (requests.runAll() > 0)
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T {
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** Opens the screen that [from] started last, as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return open(type, intent)
    }

    fun logIn(user: String, password: String): Dashboard {
        val logIn = open(LogIn::class.java)
        while (shadowOf(logIn).nextStartedActivity != null) continue
        type(logIn, R.id.tv_User, user)
        type(logIn, R.id.txtPassword, password)
        click(logIn, R.id.btnLogIn)
        return next(logIn, Dashboard::class.java)
    }

    /** Fills the sign-up form for [userName] (password pass1) with user type [position] and sends it. */
    fun signUp(userName: String, position: Int): SignUp {
        val signUp = open(SignUp::class.java)
        type(signUp, R.id.sgn_user_name, "Nabin Rai")
        type(signUp, R.id.sgn_address, "Lakeside, Pokhara")
        type(signUp, R.id.sgn_user_code, userName)
        type(signUp, R.id.sgn_email, "nabin@example.com")
        type(signUp, R.id.sgn_contact, "9800000001")
        type(signUp, R.id.sgn_password, "pass1")
        type(signUp, R.id.sgn_confirm_password, "pass1")
        select(signUp, R.id.sgn_spnr_type, position)
        click(signUp, R.id.sgn_sign_up)
        return signUp
    }

    /** Opens [customer]'s call plan screen through the agent's Call Plan tile and [route]. */
    fun customerScreen(user: String, route: String, customer: String): CallPlan {
        val routes = tile(logIn(user, "agent123"), "Call Plan", ListCallPlan::class.java)
        val routeRow = (0 until rows(routes, R.id.lst_cp_list)).map { row(routes, R.id.lst_cp_list, it) }
            .first { it.findViewById<TextView>(R.id.lst_cp_txt).text == route }
        click(routeRow.findViewById<View>(R.id.lst_cp_btn))
        val customers = next(routes, ListCustomerSelection::class.java)
        search(customers, R.id.cst_sel_toolbar, customer)
        click(row(customers, R.id.cst_sel_list, 0))
        return next(customers, CallPlan::class.java)
    }

    /** The dashboard's tiles as (card, label), in slot order. */
    fun tiles(dashboard: Dashboard) = (1..5).flatMap { row -> (1..2).map { "${row}_$it" } }.map {
        val card = dashboard.findViewById<View>(id("dash_cnt_$it"))
        card to dashboard.findViewById<TextView>(id("dash_lbl_$it")).text.toString()
    }

    /** Taps the tile labelled [label] and opens the screen it starts. */
    fun <T : Activity> tile(dashboard: Dashboard, label: String, type: Class<T>): T {
        click(tiles(dashboard).first { it.second == label }.first)
        return next(dashboard, type)
    }

    fun id(name: String) = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "com.calvanor.finpro")

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    fun click(activity: Activity, id: Int) = click(activity.findViewById<View>(id))

    fun click(view: View) {
        view.performClick()
        settle()
    }

    fun select(activity: Activity, id: Int, position: Int) {
        activity.findViewById<Spinner>(id).setSelection(position)
        settle()
    }

    /** The captions a spinner offers. */
    fun choices(activity: Activity, id: Int) = activity.findViewById<Spinner>(id).adapter.let { adapter ->
        (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun rows(activity: Activity, id: Int) = activity.findViewById<RecyclerView>(id).adapter!!.itemCount

    /** Lays out the list [id] and returns the view of its row [position]. */
    fun row(activity: Activity, id: Int, position: Int): View {
        val list = activity.findViewById<RecyclerView>(id)
        list.measure(exactly(1080), exactly(20000))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /** Runs [block] with `page` at a port where nothing listens, as when the server can't be reached. */
    fun unreachable(block: () -> Unit) {
        val server = page
        page = "http://127.0.0.1:1/"
        block()
        settle()
        page = server
    }

    /** Reloads [screen] while the server can't be reached: its list [id] drops the rows it showed. */
    fun <T> reloadEmptiesTheListWhenUnreachable(screen: T, id: Int) where T : Activity, T : WebHandler.WebResult {
        val list = screen.findViewById<RecyclerView>(id)
        assertTrue(list.childCount > 0)
        unreachable { screen.connectToServer() }
        assertEquals(0, list.childCount)
    }

    /** Types [query] into the search box of the toolbar [toolbarId]. */
    fun search(activity: Activity, toolbarId: Int, query: String) {
        val toolbar = activity.findViewById<Toolbar>(toolbarId)
        (toolbar.menu.findItem(R.id.toolbar_search).actionView as SearchView).setQuery(query, false)
        settle()
    }
}
