/*
 * Walks the agent's path in screen order. The Dashboard tile opens the routes; a route's button
 * opens its customers; a customer row opens CallPlan; its collect button opens Collection. The
 * chosen route and customer are kept in the globals Selected_RouteId and Selected_Customer, and
 * the last test sets the customer directly to skip the lists. All counts, names and amounts are
 * exact expectations, so they must change together with the data the tests run against.
 */
package com.calvanor.finpro

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.models.ItemCustomer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Call plan (routes, route customers, the customer screen with its ageing) and collection, from the
 * Dashboard tile, as agents.
 */
class CallPlanTest : PortalTest() {
    @Test
    fun routesLeadToTheirCustomersAndTheCustomersAgeing() {
        val routes = tile(logIn("agentb", "agent123"), "Call Plan", ListCallPlan::class.java)
        assertEquals(2, rows(routes, R.id.lst_cp_list))
        search(routes, R.id.lst_cp_toolbar, "core")
        assertEquals(1, rows(routes, R.id.lst_cp_list))
        // The route's own button selects it, not the row; its id is recorded in Selected_RouteId
        // before the customer list opens.
        click(row(routes, R.id.lst_cp_list, 0).findViewById<View>(R.id.lst_cp_btn))
        assertEquals("R1", Selected_RouteId)
        val customers = next(routes, ListCustomerSelection::class.java)
        // The info label shows the route's customer count as text.
        assertEquals("2", text(customers, R.id.lst_sel_info))
        // A search that matches both customers narrows nothing; the narrower one leaves the single
        // row that is then tapped.
        search(customers, R.id.cst_sel_toolbar, "everest")
        assertEquals(2, rows(customers, R.id.cst_sel_list))
        search(customers, R.id.cst_sel_toolbar, "annapurna")
        assertEquals(1, rows(customers, R.id.cst_sel_list))
        click(row(customers, R.id.cst_sel_list, 0))
        val plan = next(customers, CallPlan::class.java)
        assertEquals("Annapurna Medical Hall", text(plan, R.id.cp_txt))
        // This customer has open bills, so CallPlan shows the ageing block together with both
        // action buttons for this agent.
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.cp_btn_take_order).visibility)
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.cp_btn_collect).visibility)
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.rpt_ageing).visibility)
        // Each label is followed by a newline, the last one included; the value strings below
        // follow the same pattern.
        assertEquals("0-30 days\n30 - 60 days\n60 - 90 days\nOver 90 days\n", text(plan, R.id.rpt_billwise))
        assertEquals(AGEING_BILLWISE, text(plan, R.id.rpt_billwise_value))
        assertEquals(AGEING_DUEWISE, text(plan, R.id.rpt_duewise_value))
        reloadEmptiesTheListWhenUnreachable(customers, R.id.cst_sel_list)
    }

    @Test
    fun aCustomerWithNothingOpenHasNoAgeingAndButtonsFollowTheTask() {
        val plan = customerScreen("agentp", "Lalitpur Ring", "karki")
        assertEquals("Karki Stores", text(plan, R.id.cp_txt))
        // In DashboardTest this agent has Payment but neither Orders nor Product Catalog, and here
        // only the collect button shows; with nothing open, the ageing block is hidden too.
        assertEquals(View.GONE, plan.findViewById<View>(R.id.rpt_ageing).visibility)
        assertEquals(View.GONE, plan.findViewById<View>(R.id.cp_btn_take_order).visibility)
        assertEquals(View.VISIBLE, plan.findViewById<View>(R.id.cp_btn_collect).visibility)
    }

    @Test
    fun collectionChecksThePaymentThenSavesIt() {
        val plan = customerScreen("agentb", "Kathmandu Core", "bagmati")
        click(plan, R.id.cp_btn_collect)
        val collection = next(plan, Collection::class.java)
        assertEquals("Bagmati Pharmacy", text(collection, R.id.pmt_txt))
        // The company choice holds a single entry, and miti offers exactly NO then YES, in that
        // order.
        assertEquals(listOf("Everest Pharma Traders"), choices(collection, R.id.pmt_initial))
        assertEquals(listOf("Miti : NO", "Miti : YES"), choices(collection, R.id.pmt_miti))
        // Each save stops at the first failing check: missing amount, negative amount, cheque
        // number for a PDC, then cheque date. Choosing the second PDC entry is what makes the
        // cheque fields mandatory.
        click(collection, R.id.pmt_save)
        assertEquals("Amount is mandatory!!", toast())
        type(collection, R.id.pmt_amount, "-50")
        click(collection, R.id.pmt_save)
        assertEquals("Negative amount is not allowed", toast())
        // A comma in the amount is accepted, and the amount comes back as 2,500.00 in the message
        // and in the report.
        type(collection, R.id.pmt_amount, "2,500")
        select(collection, R.id.pmt_isPDC, 1)
        click(collection, R.id.pmt_save)
        assertEquals("Must have cheque no. for PDC!!", toast())
        type(collection, R.id.pmt_cheque_no, "445566")
        click(collection, R.id.pmt_save)
        assertEquals("Check date is mandatory!!", toast())
        assertFalse(collection.isFinishing)
        "20261230".forEach { collection.findViewById<TextView>(R.id.pmt_cheque_date).append(it.toString()) }
        // The digits were appended one at a time just above, so the field's input handling ran
        // once per keystroke; the expected text contains separators that were never typed.
        assertEquals("2026/12/30", text(collection, R.id.pmt_cheque_date))
        type(collection, R.id.pmt_bank, "Nabil Bank")
        click(collection, R.id.pmt_save)
        // The confirmation carries a receipt number and the amount with two decimals, and the
        // screen closes.
        assertEquals("Payment of 2,500.00 from Bagmati Pharmacy saved as RCV-5003.", toast())
        assertTrue(collection.isFinishing)

        // A fresh Dashboard leads through the Payment tile and its report menu to the payment
        // report, where the new payment must appear as a row.
        val payments = next(tile(open(Dashboard::class.java), "Payment", ReportMenu::class.java).also { click(it, R.id.rpt_mnu_show_rpt) },
            ReportView::class.java)
        val list = payments.findViewById<RecyclerView>(R.id.rpt_view_list)
        // Cells 2 and 3 of each row hold the customer name and the amount; on failure, the
        // assertion message prints every pair.
        val saved = (0 until list.adapter!!.itemCount).map { row(payments, R.id.rpt_view_list, it) }
            .map { it.findViewById<TextView>(R.id.rpt_cell2).text.toString() to it.findViewById<TextView>(R.id.rpt_cell3).text.toString() }
        assertTrue(saved.toString(), "Bagmati Pharmacy" to "2,500.00" in saved)
    }

    @Test
    fun aPaymentWithNoCompanyToChooseGoesToTheServerWhichRefusesIt() {
        logIn("agentb", "agent123")
        // The customer is set by hand under company code C2, for which this agent gets no company
        // choice, so Collection opens without going through the lists.
        Selected_Customer = ItemCustomer(false, "C2", "Himal Food Distributors", "CU05", "Lakeside Health Mart", "", "", "", "")
        val collection = open(Collection::class.java)
        assertEquals(emptyList<String>(), choices(collection, R.id.pmt_initial))
        type(collection, R.id.pmt_amount, "100")
        click(collection, R.id.pmt_save)
        // With no company chosen the payment is still sent, and the refusal that comes back names
        // the customer.
        assertEquals("Unknown customer 'Lakeside Health Mart'!", toast())
        assertFalse(collection.isFinishing)
    }

    private companion object {
        // Annapurna's open bills, 10, 40, 75 and 110 days old (due 20 days on, 10, 45 and 80 days ago)
        const val AGEING_BILLWISE = ": Rs. 2,500.00\n: Rs. 3,450.00\n: Rs. 7,500.00\n: Rs. 1,600.00\n"
        /**
         * Due-wise, the bill due in 20 days and the one due 10 days ago both fall under 0-30
         * (2,500 + 3,450 = 5,950). Each of the other two lands one bucket earlier, which leaves
         * nothing over 90.
         */
        const val AGEING_DUEWISE = ": Rs. 5,950.00\n: Rs. 7,500.00\n: Rs. 1,600.00\n: Rs. 0.00\n"
    }
}
