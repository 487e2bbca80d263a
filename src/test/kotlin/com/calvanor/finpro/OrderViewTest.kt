/*
 * Drives the order and payment screens through Robolectric against the portal server that
 * PortalTest starts for each test. Each test logs in, taps a Dashboard tile, reads the filter
 * menu, presses its show button and opens the started screen with next(). Clicks, selections and
 * searches all go through helpers that call settle(), so assertions see the server's answers
 * already applied. The order test also clears the global Selected_Order and builds a list activity
 * without settling, to check how the screens behave when their input is missing or not yet loaded.
 */
package com.calvanor.finpro

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/**
 * Viewing orders and payments: the filter menu, the order list and its lines, the payment list,
 * each from its Dashboard tile.
 */
class OrderViewTest : PortalTest() {
    /**
     * Builds the text the menu puts in its to-date field; Calendar.MONTH counts from 0, so 1 is
     * added before formatDate (January, month 0, is passed as 1).
     */
    private fun today() = Calendar.getInstance().let { formatDate(it[Calendar.YEAR], it[Calendar.MONTH] + 1, it[Calendar.DAY_OF_MONTH]) }

    @Test
    fun ordersMenuFiltersTheListWhoseOrdersOpenTheirLines() {
        val menu = tile(logIn("cuadmin", "admin123"), "Orders", ReportMenu::class.java)
        assertEquals("Orders", menu.findViewById<Toolbar>(R.id.rpt_menu_header).title)
        assertEquals("View Order", text(menu, R.id.rpt_mnu_show_rpt))
        assertEquals(listOf("Everest Pharma Traders"), choices(menu, R.id.rpt_mnu_cmp_lst))
        assertEquals(today(), text(menu, R.id.rpt_mnu_date_to))
        assertEquals("User", text(menu, R.id.rpt_mnu_listing1_lbl))
        assertEquals("All", choices(menu, R.id.rpt_mnu_listing1_lst).first())
        assertEquals("Status", text(menu, R.id.rpt_mnu_listing2_lbl))
        assertEquals(listOf("All", "Pending", "Approved", "Dispatched", "Cancelled"), choices(menu, R.id.rpt_mnu_listing2_lst))
        // Branch, as-on and third-listing panels must be GONE for the order menu, not merely left
        // empty.
        for (hidden in listOf(R.id.rpt_mnu_brch_cnt, R.id.rpt_mnu_ason_cnt, R.id.rpt_mnu_listing3_cnt)) {
            assertEquals(View.GONE, menu.findViewById<View>(hidden).visibility)
        }

        click(menu, R.id.rpt_mnu_show_rpt)
        val list = next(menu, ListOrder::class.java)
        // lst_ord_info holds the order count as text. Row 0 is expected to be SO-1003, with its
        // amount grouped as 1,140.00 and an item count of 1.
        assertEquals("3", text(list, R.id.lst_ord_info))
        val latest = row(list, R.id.ordlst_recyclerveiw, 0)
        assertEquals(listOf("SO-1003", "Bagmati Pharmacy", "1,140.00", "Pending", "agento", "1"),
            listOf(R.id.itm_ordlst_no, R.id.itm_ordlst_partyName, R.id.itm_ordlst_amount, R.id.itm_ordlst_status,
                R.id.itm_ordlst_user, R.id.itm_ordlst_items).map { latest.findViewById<TextView>(it).text.toString() })
        // Searching by number narrows the adapter itself, so rows() drops to 1. The click that
        // opens the lines goes to the row's container view, not the row view.
        search(list, R.id.ord_lst_toolbar, "1001")
        assertEquals(1, rows(list, R.id.ordlst_recyclerveiw))
        click(row(list, R.id.ordlst_recyclerveiw, 0).findViewById<View>(R.id.itm_ordlst_cnt))
        val lines = next(list, ListOrderDetails::class.java)
        assertEquals("Annapurna Medical Hall", text(lines, R.id.ord_det_info))
        assertEquals("SO-1001", text(lines, R.id.ord_det_ordNo))
        assertEquals("agentb", text(lines, R.id.order_taken_by))
        assertEquals(2, rows(lines, R.id.ord_det_list))
        // The lines screen has its own toolbar search, which filters its 2 lines down to 1.
        search(lines, R.id.ord_det_toolbar, "vitamin")
        assertEquals(1, rows(lines, R.id.ord_det_list))
        // Refresh on the order list reloads from the server and brings back all 3 rows, dropping
        // the earlier "1001" search.
        shadowOf(list).clickMenuItem(R.id.refresh)
        settle()
        assertEquals(3, rows(list, R.id.ordlst_recyclerveiw))

        // With no order selected, ListOrderDetails must still open, with an empty list.
        Selected_Order = null
        assertEquals(0, rows(open(ListOrderDetails::class.java), R.id.ord_det_list))
        click(menu, R.id.rpt_mnu_show_rpt)
        // setup() without settle() leaves the list request queued, so the search text goes in
        // before any orders arrive. search() then settles, and the count must still read 3.
        val early = Robolectric.buildActivity(ListOrder::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        search(early, R.id.ord_lst_toolbar, "1001")
        assertEquals("3", text(early, R.id.lst_ord_info))

        // Status position 1 leaves one order. Then a from-date of today with status All leaves
        // none, so no fixture order is dated today.
        select(menu, R.id.rpt_mnu_listing2_lst, 1)
        click(menu, R.id.rpt_mnu_show_rpt)
        assertEquals("1", text(next(menu, ListOrder::class.java), R.id.lst_ord_info))
        type(menu, R.id.rpt_mnu_date_from, today())
        select(menu, R.id.rpt_mnu_listing2_lst, 0)
        click(menu, R.id.rpt_mnu_show_rpt)
        assertEquals("0", text(next(menu, ListOrder::class.java), R.id.lst_ord_info))
    }

    @Test
    fun paymentListHasItsHeaderRowsAndBoldTotal() {
        // The Payment tile reuses ReportMenu, with Status as its first listing, and shows its
        // results in ReportView under the title Collection List.
        val menu = tile(logIn("cuadmin", "admin123"), "Payment", ReportMenu::class.java)
        assertEquals("View Payment", text(menu, R.id.rpt_mnu_show_rpt))
        assertEquals("Status", text(menu, R.id.rpt_mnu_listing1_lbl))
        click(menu, R.id.rpt_mnu_show_rpt)
        val payments = next(menu, ReportView::class.java)
        assertEquals("Collection List", payments.findViewById<Toolbar>(R.id.rpt_view_header).title)
        for (hidden in listOf(R.id.rpt_sync_date, R.id.rpt_date, R.id.rpt_title)) {
            assertEquals(View.GONE, payments.findViewById<View>(hidden).visibility)
        }
        assertEquals("Customer", text(payments, R.id.rpt_header2))
        assertEquals("Amount", text(payments, R.id.rpt_header3))
        // Only the END bit of the gravity is compared, so other gravity flags on the header do not
        // affect the check.
        assertEquals(Gravity.END, payments.findViewById<TextView>(R.id.rpt_header3).gravity and Gravity.END)
        // Of the 4 rows, position 3 is the total 3,500.00 in bold, while position 1 is the first
        // customer in the default face.
        assertEquals(4, rows(payments, R.id.rpt_view_list))
        val total = row(payments, R.id.rpt_view_list, 3)
        assertEquals("3,500.00", total.findViewById<TextView>(R.id.rpt_cell3).text)
        assertEquals(Typeface.DEFAULT_BOLD, total.findViewById<TextView>(R.id.rpt_cell3).typeface)
        val first = row(payments, R.id.rpt_view_list, 1)
        assertEquals("Annapurna Medical Hall", first.findViewById<TextView>(R.id.rpt_cell2).text)
        assertEquals(Typeface.DEFAULT, first.findViewById<TextView>(R.id.rpt_cell2).typeface)
    }

    @Test
    fun withoutACompanyTheMenuAsksNothingThatDependsOnIt() {
        // Sign-up with user type position 0 must finish the activity. For this user the Orders
        // tile opens OrderOption first. With no company, the company spinner offers one empty
        // caption, the from-date is blank and the first listing holds the status choices.
        assertTrue(signUp("nabin", 0).isFinishing)
        val options = tile(logIn("nabin", "pass1"), "Orders", OrderOption::class.java)
        click(options, R.id.ort_opt_viewOrder)
        val menu = next(options, ReportMenu::class.java)
        assertEquals(listOf(""), choices(menu, R.id.rpt_mnu_cmp_lst))
        assertEquals("", text(menu, R.id.rpt_mnu_date_from))
        assertEquals(listOf("All", "Pending", "Approved", "Dispatched", "Cancelled"), choices(menu, R.id.rpt_mnu_listing1_lst))
    }
}
