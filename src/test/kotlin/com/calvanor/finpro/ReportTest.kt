/*
 * Exercises the ERP reports flow through PortalTest's helpers. A Dashboard tile opens ReportList,
 * whose captions depend on the logged-in user; a list row opens ReportMenu with that report's
 * filters; and the show button opens ReportView. The private helpers read list captions and the
 * first three cells of a report row by laying out the RecyclerView through row(). The tests check
 * headers, search narrowing, the row detail dialog and the export link, which is fetched from the
 * server over HTTP. They also check that refresh restores rows, that amounts keep to one line
 * under native graphics on a narrow screen, and that the menu reloads when the company changes.
 */
package com.calvanor.finpro

import android.content.DialogInterface
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar

/**
 * ERP reports from the Dashboard tile: the list by report policy, each report's filter menu, the
 * report table with search, row detail, in/out rows, refresh and the PDF download link.
 */
class ReportTest : PortalTest() {
    /**
     * Every call starts a fresh login from the LogIn screen before opening the reports list.
     */
    private fun reports(user: String, password: String) = tile(logIn(user, password), "ERP Reports", ReportList::class.java)

    /**
     * Captions come back in list order. Each row is laid out through row(), so a view holder
     * exists for every position read.
     */
    private fun captions(list: ReportList) =
        (0 until rows(list, R.id.rpt_mnulst_recyclerveiw)).map { row(list, R.id.rpt_mnulst_recyclerveiw, it) }
            .map { it.findViewById<TextView>(R.id.rpt_lst_item).text.toString() }

    private fun menu(list: ReportList, caption: String): ReportMenu {
        // A caption that is not in the list gives -1 here, and row() then throws on the missing
        // holder.
        val index = captions(list).indexOf(caption)
        click(row(list, R.id.rpt_mnulst_recyclerveiw, index).findViewById<View>(R.id.rpt_lst_item_cnt))
        return next(list, ReportMenu::class.java)
    }

    /**
     * Returns the texts of cells 1 to 3 of one report row; in the ledger, position 0 holds the
     * column captions.
     */
    private fun cells(report: ReportView, position: Int) = row(report, R.id.rpt_view_list, position).let { row ->
        listOf(R.id.rpt_cell1, R.id.rpt_cell2, R.id.rpt_cell3).map { row.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun theListShowsThePolicysReportsWithCaptionsByRole() {
        // The admin user sees nine reports and the end user four, in exactly this order; Supplier
        // Summary appears only for the end user.
        assertEquals(listOf("Customer Outstanding", "Supplier Outstanding", "Customer Summary", "Customer Ledger", "Supplier Ledger",
            "Product In Out", "Sales and Stock Statement", "Net Position Of Fund", "Sales and Collection Summary"),
            captions(reports("cuadmin", "admin123")))
        assertEquals(listOf("Supplier Outstanding", "Supplier Summary", "Supplier Ledger", "Sales and Collection Summary"),
            captions(reports("enduser", "user123")))
    }

    @Test
    fun outstandingMenuTableSearchDetailAndDownload() {
        val menu = menu(reports("cuadmin", "admin123"), "Customer Outstanding")
        assertEquals("View Report", text(menu, R.id.rpt_mnu_show_rpt))
        // Outstanding has neither a date range nor a first listing; the labels of listings 2 to 6
        // follow the branch label.
        assertEquals(View.GONE, menu.findViewById<View>(R.id.rpt_mnu_date_range_cnt).visibility)
        assertEquals(View.GONE, menu.findViewById<View>(R.id.rpt_mnu_listing1_cnt).visibility)
        assertEquals(listOf("Branch") + listOf(2, 3, 4, 5, 6).map { text(menu, id("rpt_mnu_listing${it}_lbl")) },
            listOf("Branch", "Customer", "Agent", "Show Unadjusted Credit", "Report On", "Show Date In"))
        assertEquals(listOf("All", "Kathmandu", "Pokhara"), choices(menu, R.id.rpt_mnu_brch_lst))
        assertEquals(listOf("Bill Date", "Due Date"), choices(menu, R.id.rpt_mnu_listing5_lst))
        assertEquals(listOf("English", "Miti"), choices(menu, R.id.rpt_mnu_listing6_lst))

        click(menu, R.id.rpt_mnu_show_rpt)
        val report = next(menu, ReportView::class.java)
        assertEquals("Customer Outstanding", report.findViewById<Toolbar>(R.id.rpt_view_header).title)
        // The date line repeats the menu's as-on value in parentheses, and the title shows the
        // branch choice, All.
        assertEquals("(as on ${text(menu, R.id.rpt_mnu_ason)})", text(report, R.id.rpt_date))
        assertEquals("All", text(report, R.id.rpt_title))
        assertTrue(text(report, R.id.rpt_sync_date).startsWith("***Data Last Synced on: "))
        assertEquals(listOf("Bill No", "Customer", "Balance"), listOf(R.id.rpt_header1, R.id.rpt_header2, R.id.rpt_header3).map { text(report, it) })
        assertEquals(Gravity.END, report.findViewById<TextView>(R.id.rpt_header3).gravity and Gravity.END)
        val all = rows(report, R.id.rpt_view_list)
        // Searching for a party must keep at least 3 rows but fewer than before, and the last row
        // stays Total; row 1 is then a bill of that party.
        search(report, R.id.rpt_view_header, "bagmati")
        assertTrue(rows(report, R.id.rpt_view_list) in 3 until all)
        assertEquals("Total", cells(report, rows(report, R.id.rpt_view_list) - 1)[1])
        val bill = cells(report, 1)
        assertEquals("Bagmati Pharmacy", bill[1])

        // Tapping the row container opens a detail dialog whose first value is the bill number
        // from cell 1; panel 8 and container 5 stay hidden for this report.
        click(row(report, R.id.rpt_view_list, 1).findViewById<View>(R.id.rpt_view_row))
        val sheet = dialog()
        assertEquals("Bill No", sheet.findViewById<TextView>(R.id.bs_rpt_det1_lbl).text)
        assertEquals(bill[0], sheet.findViewById<TextView>(R.id.bs_rpt_det1).text)
        assertEquals("Bill Amount", sheet.findViewById<TextView>(R.id.bs_rpt_det7_lbl).text)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.bs_rpt_det8_pnl).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.bs_rpt_det5_cnt).visibility)
        sheet.dismiss()

        // Export asks for confirmation first. Its positive button starts an ACTION_VIEW intent
        // whose URL must end with the report's build path and the current TOKEN.
        click(report, R.id.rpt_export)
        click((dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        val download = shadowOf(report).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        val address = download.dataString!!
        assertTrue(address, address.startsWith(page + "Report/DownloadReport?downloadPdf=1&cmbInitial=C1&"))
        assertTrue(address, address.endsWith("&url=Report/BuildOutstanding&token=$TOKEN"))
        // The link is fetched directly with HttpURLConnection, outside the app's request executor,
        // so no settle() is needed; the body must begin with %PDF.
        val pdf = URL(address).openConnection() as HttpURLConnection
        assertEquals("application/pdf", pdf.contentType)
        assertEquals("%PDF", pdf.inputStream.use { String(it.readBytes(), 0, 4) })
    }

    @Test
    fun ledgerRowsShowMovementsRemarksAndRefresh() {
        val menu = menu(reports("cuadmin", "admin123"), "Customer Ledger")
        // The ledger menu has a date range, a customer list whose first entry is a customer rather
        // than All, and Show Remarks as listing 6.
        assertEquals(View.VISIBLE, menu.findViewById<View>(R.id.rpt_mnu_date_range_cnt).visibility)
        assertEquals("Annapurna Medical Hall", choices(menu, R.id.rpt_mnu_listing2_lst).first())
        assertEquals("Show Remarks", text(menu, R.id.rpt_mnu_listing6_lbl))
        val from = text(menu, R.id.rpt_mnu_date_from)
        assertNotEquals("", from)
        // Clearing the from-date and pressing refresh must restore the original value.
        type(menu, R.id.rpt_mnu_date_from, "")
        shadowOf(menu).clickMenuItem(R.id.refresh)
        settle()
        assertEquals(from, text(menu, R.id.rpt_mnu_date_from))
        // Position 1 of Show Remarks turns remarks on, which is what lets a receipt row show its
        // narration line.
        select(menu, R.id.rpt_mnu_listing6_lst, 1)
        click(menu, R.id.rpt_mnu_show_rpt)
        val ledger = next(menu, ReportView::class.java)
        assertEquals("Amount", text(ledger, R.id.rpt_header3))
        // Row 0 repeats the column captions and the last row closes the list, so movements are
        // rows 1 to count - 2.
        assertEquals("Amount", cells(ledger, 0)[2])
        val count = rows(ledger, R.id.rpt_view_list)
        val movements = (1 until count - 1).map { row(ledger, R.id.rpt_view_list, it) }
        val receipt = movements.first { it.findViewById<TextView>(R.id.rpt_cell2).text.startsWith("Receipt") }
        assertEquals(View.VISIBLE, receipt.findViewById<View>(R.id.rpt_in_out).visibility)
        assertEquals("Remarks: Cash", receipt.findViewById<TextView>(R.id.rpt_narration).text)
        val bill = movements.first { it.findViewById<TextView>(R.id.rpt_cell2).text.startsWith("Sales Invoice") }
        assertEquals(View.GONE, bill.findViewById<View>(R.id.rpt_narration).visibility)
        // After a search narrows the ledger, refresh must bring back the full count, so reloading
        // also clears the search filter.
        search(ledger, R.id.rpt_view_header, "receipt")
        assertTrue(rows(ledger, R.id.rpt_view_list) < count)
        shadowOf(ledger).clickMenuItem(R.id.refresh)
        settle()
        assertEquals(count, rows(ledger, R.id.rpt_view_list))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun ledgerAmountsAndBalancesStayOnOneLineOnANarrowScreen() {
        val menu = menu(reports("cuadmin", "admin123"), "Customer Ledger")
        select(menu, R.id.rpt_mnu_listing5_lst, 1)
        click(menu, R.id.rpt_mnu_show_rpt)
        val list = next(menu, ReportView::class.java).findViewById<RecyclerView>(R.id.rpt_view_list)
        // Reads the children the RecyclerView actually laid out, skipping child 0, and keeps
        // visible, non-empty cells 3 and 4; a balance ending in Dr must be among them.
        val amounts = (1 until list.childCount).flatMap { row -> listOf(R.id.rpt_cell3, R.id.rpt_cell4).map { list.getChildAt(row).findViewById<TextView>(it) } }
            .filter { it.visibility == View.VISIBLE && it.text.isNotEmpty() }
        assertTrue(amounts.any { it.text == "11,100.00 Dr" })
        // Comparing the full list with its one-line subset makes a failure print exactly the texts
        // that wrapped.
        assertEquals(amounts.map { "${it.text}" }, amounts.filter { it.lineCount == 1 }.map { "${it.text}" })
    }

    @Test
    fun changingTheCompanyReloadsItsListsAndDates() {
        val menu = menu(reports("reporter", "user123"), "Sales and Stock Statement")
        // This user has two companies. Picking the second reloads the product company list and
        // refills the cleared to-date with today.
        assertEquals(listOf("Everest Pharma Traders", "Himal Food Distributors"), choices(menu, R.id.rpt_mnu_cmp_lst))
        assertEquals("Product Company", text(menu, R.id.rpt_mnu_listing1_lbl))
        assertEquals(listOf("All", "Himal Remedies", "Sagarmatha Labs", "Nepal Nutrition"), choices(menu, R.id.rpt_mnu_listing1_lst))
        assertEquals("Currency", text(menu, R.id.rpt_mnu_listing3_lbl))
        type(menu, R.id.rpt_mnu_date_to, "")
        select(menu, R.id.rpt_mnu_cmp_lst, 1)
        assertEquals(listOf("All", "Gorkha Foods", "Koshi Beverages"), choices(menu, R.id.rpt_mnu_listing1_lst))
        // Computes the same today text as in OrderViewTest, adding 1 to the 0-based Calendar
        // month.
        val today = Calendar.getInstance().let { formatDate(it[Calendar.YEAR], it[Calendar.MONTH] + 1, it[Calendar.DAY_OF_MONTH]) }
        assertEquals(today, text(menu, R.id.rpt_mnu_date_to))
        click(menu, R.id.rpt_mnu_show_rpt)
        val report = next(menu, ReportView::class.java)
        assertEquals("All", text(report, R.id.rpt_title))
        assertEquals("Product", text(report, R.id.rpt_header1))
        assertEquals(2 + 4, rows(report, R.id.rpt_view_list))
    }
}
