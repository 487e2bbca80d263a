/*
 * Builds orders on the real TakeOrder screen. takeOrder reaches it from an agent's call plan, add
 * types a quantity and presses the add button, and totals reads the three summary labels. End
 * users reach the same screen through Orders, the supplier list and its sheet. The placed order is
 * then found again in the order list and in the detail rows, which use AdapterOrderedDetail's view
 * ids. Each list test pairs a count label with a search and a detail sheet.
 */
package com.calvanor.finpro

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Taking and placing orders; the companies, customers and product catalog lists, each from its
 * Dashboard tile.
 */
class OrderTest : PortalTest() {
    /**
     * Always agentb on the route given below; customer is only the search text that picks the row.
     */
    private fun takeOrder(customer: String): TakeOrder {
        val plan = customerScreen("agentb", "Kathmandu Core", customer)
        click(plan, R.id.cp_btn_take_order)
        return next(plan, TakeOrder::class.java)
    }

    /** Searches the items and opens the first match's detail. */
    private fun choose(order: TakeOrder, item: String) {
        type(order, R.id.to_search, item)
        // Settling first makes the row read below come from the filtered list.
        settle()
        click(row(order, R.id.to_ord_itm_opt, 0).findViewById<View>(R.id.itm_ord_container))
    }

    private fun add(order: TakeOrder, qty: String) {
        type(order, R.id.to_qty, qty)
        // to_btn_add also acts as Update while a line is being edited, so add covers both cases.
        click(order, R.id.to_btn_add)
    }

    /**
     * Item count, total quantity and total amount, exactly as the labels show them.
     */
    private fun totals(order: TakeOrder) =
        listOf(text(order, R.id.to_lbl_total_items), text(order, R.id.to_lbl_total_qty), text(order, R.id.to_lbl_total_amount))

    /**
     * Compares resolved colour ints; the cast throws unless the background is a plain
     * ColorDrawable.
     */
    private fun colour(view: View, id: Int) = (view.background as ColorDrawable).color == ContextCompat.getColor(view.context, id)

    @Test
    fun anAgentTakesAnOrderWithEditedAndRemovedLines() {
        val order = takeOrder("annapurna")
        assertEquals("Take Order", order.findViewById<Toolbar>(R.id.to_toolbar).title)
        assertEquals("Annapurna Medical Hall", text(order, R.id.to_customer))
        // The company spinner lists three companies, and the first one's items fill two rows
        // before any search.
        assertEquals(listOf("Himal Remedies", "Sagarmatha Labs", "Nepal Nutrition"), choices(order, R.id.to_ord_itm_cmp))
        assertEquals(2, rows(order, R.id.to_ord_itm_opt))

        choose(order, "cough")
        assertEquals("Cough Syrup 100ml", text(order, R.id.to_item_name))
        assertEquals("Bottle", text(order, R.id.to_unit))
        assertEquals("120.00", text(order, R.id.to_rate))
        // The rate field is editable for this item, so the typed 110 replaces the listed 120.00.
        assertTrue(order.findViewById<View>(R.id.to_rate).isEnabled)
        assertEquals("1 x 100ml", text(order, R.id.to_pack))
        assertTrue(colour(order.findViewById(R.id.to_stock_color), R.color.stock_moderate))
        type(order, R.id.to_rate, "110")
        type(order, R.id.to_disocunt, "10")
        // 10 × 110 = 1,100, less the 10 % discount, gives 990.00.
        add(order, "10")
        assertEquals(listOf("1", "10", "990.00"), totals(order))
        // Once a line exists, the company spinner is hidden and the chosen company is shown as a
        // label instead.
        assertEquals(View.GONE, order.findViewById<View>(R.id.to_ord_itm_cmp).visibility)
        assertEquals("Himal Remedies", text(order, R.id.to_cmp_label))

        // The edit icon loads the line back into the form and turns the add button into Update.
        click(row(order, R.id.to_ord_itm_lst, 0).findViewById<View>(R.id.itm_ord_itm_edit))
        assertEquals("Update", text(order, R.id.to_btn_add))
        add(order, "4")
        // 432.00 equals 4 × 120 less 10 %: the listed rate with the discount, not the 110 typed
        // earlier.
        assertEquals(listOf("1", "4", "432.00"), totals(order))
        // Cancelling the only line resets all three totals to zero.
        click(row(order, R.id.to_ord_itm_lst, 0).findViewById<View>(R.id.itm_ord_itm_cancel))
        assertEquals(listOf("0", "0", "0.00"), totals(order))
        // With no lines left, the company spinner shows again.
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.to_ord_itm_cmp).visibility)

        choose(order, "para")
        assertEquals("Buy 10 get 1 free", text(order, R.id.to_scheme))
        // This item carries a scheme, and its rate field cannot be edited.
        assertFalse(order.findViewById<View>(R.id.to_rate).isEnabled)
        add(order, "20")
        click(order, R.id.to_place_order)
        // The total is that of the single remaining line, and the screen closes once the order is
        // placed.
        assertEquals("Order SO-1004 placed for Annapurna Medical Hall: 500.00.", toast())
        assertTrue(order.isFinishing)
    }

    @Test
    fun stockQuantityAndEmptyOrderAreRefused() {
        val order = takeOrder("bagmati")
        click(order, R.id.to_place_order)
        assertEquals("Atleast one item in mandatory!!", toast())

        // Choosing the second company switches the item list before the search.
        select(order, R.id.to_ord_itm_cmp, 1)
        choose(order, "antacid")
        // For this item the rate field is hidden altogether rather than disabled, and its stock
        // shows the low colour.
        assertEquals(View.GONE, order.findViewById<View>(R.id.to_rate).visibility)
        assertTrue(colour(order.findViewById(R.id.to_stock_color), R.color.stock_low))
        // A quantity above the available stock is refused in a dialog, and so is an empty one;
        // neither adds a row.
        add(order, "9999")
        assertEquals("No stock available!!", (dialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
        add(order, "")
        assertEquals("Quantity is mandatory.", (dialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(0, rows(order, R.id.to_ord_itm_lst))

        type(order, R.id.to_search, "antacid")
        settle()
        // The search list masks this item's rate as well, matching its hidden rate field.
        assertEquals("*****", row(order, R.id.to_ord_itm_opt, 0).findViewById<TextView>(R.id.itm_ord_itm_rate).text)

        // An item of the third company accepts the quantity the earlier item refused, so the order
        // gets its first line.
        select(order, R.id.to_ord_itm_cmp, 2)
        choose(order, "ors")
        add(order, "9999")
        assertEquals("1", text(order, R.id.to_lbl_total_items))
    }

    @Test
    fun anEndUserPlacesAnOrderWithASupplierAndSeesItInTheOrders() {
        val options = tile(logIn("enduser", "user123"), "Orders", OrderOption::class.java)
        click(options, R.id.ort_opt_placeorder)
        val companies = next(options, ListCompany::class.java)
        assertEquals(1, rows(companies, R.id.lst_cmp_list))
        // Only one company is listed for the end user. Its card opens a sheet that offers place
        // order and hides the request button.
        click(row(companies, R.id.lst_cmp_list, 0).findViewById<View>(R.id.cmp_itm_cnt))
        val sheet = dialog()
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.bs_cmp_request).visibility)
        click(sheet.findViewById<View>(R.id.bs_cmp_place_order))
        val order = next(companies, TakeOrder::class.java)
        assertEquals("Place Order", text(order, R.id.to_place_order))
        // The end user's order screen has no discount fields, and its main button reads Place
        // Order.
        assertEquals(View.GONE, order.findViewById<View>(R.id.to_discount_cnt).visibility)
        select(order, R.id.to_ord_itm_cmp, 1)
        choose(order, "vitamin")
        add(order, "5")
        click(order, R.id.to_place_order)
        // 5 × 45.00 = 225.00, the sell rate the catalog test reads for the same item; the toast
        // names the end user as the buyer.
        assertEquals("Order SO-1004 placed for Sita Sharma: 225.00.", toast())

        click(options, R.id.ort_opt_viewOrder)
        val menu = next(options, ReportMenu::class.java)
        // For this role the report menu labels its company choice Supplier.
        assertEquals("Supplier", text(menu, R.id.rpt_mnu_cmp_lbl))
        click(menu, R.id.rpt_mnu_show_rpt)
        val list = next(menu, ListOrder::class.java)
        // Two orders are listed, with the new one first.
        assertEquals("2", text(list, R.id.lst_ord_info))
        val placed = row(list, R.id.ordlst_recyclerveiw, 0)
        assertEquals("SO-1004", placed.findViewById<TextView>(R.id.itm_ordlst_no).text)
        click(placed.findViewById<View>(R.id.itm_ordlst_cnt))
        val lines = next(list, ListOrderDetails::class.java)
        // The detail screen names who took the order, here the end user's login name.
        assertEquals("enduser", text(lines, R.id.order_taken_by))
        val line = row(lines, R.id.ord_det_list, 0)
        assertEquals("Vitamin C 500mg", line.findViewById<TextView>(R.id.itm_ord_det_name).text)
        // The line rows are bound by AdapterOrderedDetail, so quantity and unit read back as one
        // string.
        assertEquals("5 Strip", line.findViewById<TextView>(R.id.itm_ord_itm_qty).text)
    }

    @Test
    fun suppliersByCategoryWithTheSheetAndARequest() {
        val companies = tile(logIn("enduser", "user123"), "Suppliers", ListCompany::class.java)
        assertEquals("Suppliers", companies.findViewById<Toolbar>(R.id.lst_cmp_toolbar).title)
        assertEquals(listOf("All", "Pharmaceuticals", "Food and Beverages"), choices(companies, R.id.lst_cmp_category))
        assertEquals("2", text(companies, R.id.lst_cmp_info))
        // For this role cmp_itm_code shows the request status, not a company code.
        assertEquals("Registered", row(companies, R.id.lst_cmp_list, 0).findViewById<TextView>(R.id.cmp_itm_code).text)
        // The third category keeps one company; going back to All before searching lets the search
        // alone decide the row.
        select(companies, R.id.lst_cmp_category, 2)
        assertEquals(1, rows(companies, R.id.lst_cmp_list))
        select(companies, R.id.lst_cmp_category, 0)
        search(companies, R.id.lst_cmp_toolbar, "c2")
        assertEquals(1, rows(companies, R.id.lst_cmp_list))
        val himal = row(companies, R.id.lst_cmp_list, 0)
        assertEquals("Request not send", himal.findViewById<TextView>(R.id.cmp_itm_code).text)
        click(himal.findViewById<View>(R.id.cmp_itm_name))
        val sheet = dialog()
        assertEquals("Himal Food Distributors", sheet.findViewById<TextView>(R.id.bs_cmp_name).text)
        assertEquals("e-mail : sales@himalfood.example", sheet.findViewById<TextView>(R.id.bs_cmp_email).text)
        // For a company not yet requested, the second contact block and place order are hidden and
        // only request is offered.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.bs_cmp_contact2_cnt).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.bs_cmp_place_order).visibility)
        click(sheet.findViewById<View>(R.id.bs_cmp_request))
        assertEquals("Request sent to Himal Food Distributors.", toast())
        // Clearing the search brings back both rows; the requested company, second in the list,
        // now reads Request sent.
        search(companies, R.id.lst_cmp_toolbar, "")
        assertEquals("Request sent", row(companies, R.id.lst_cmp_list, 1).findViewById<TextView>(R.id.cmp_itm_code).text)
        reloadEmptiesTheListWhenUnreachable(companies, R.id.lst_cmp_list)
    }

    @Test
    fun thePortalAdminGetsEveryCompanyWithoutCategories() {
        val companies = tile(logIn("portaladmin", "admin123"), "Companies", ListCompany::class.java)
        // The portal admin's list has no category filter, and its sheet offers no request at all.
        assertEquals(View.GONE, companies.findViewById<View>(R.id.lst_cmp_category_cnt).visibility)
        assertEquals("2", text(companies, R.id.lst_cmp_info))
        click(row(companies, R.id.lst_cmp_list, 0).findViewById<View>(R.id.cmp_itm_name))
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.bs_cmp_request_cnt).visibility)
    }

    @Test
    fun customersOfTheChosenCompanyWithSearchAndProfile() {
        val customers = tile(logIn("cuadmin", "admin123"), "Customers", ListCustomer::class.java)
        // Customers are listed for the single company in the spinner, four in all.
        assertEquals(listOf("Everest Pharma Traders"), choices(customers, R.id.lst_cst_initial))
        assertEquals("4", text(customers, R.id.lst_cst_info))
        search(customers, R.id.cst_lst_toolbar, "karki")
        assertEquals(1, rows(customers, R.id.cst_lst_list))
        // Tapping a customer row opens a profile sheet with name, email and address.
        click(row(customers, R.id.cst_lst_list, 0))
        val sheet = dialog()
        assertEquals("Karki Stores", sheet.findViewById<TextView>(R.id.bs_prf_name).text)
        assertEquals("hari@karkistores.example", sheet.findViewById<TextView>(R.id.bs_prf_email).text)
        assertEquals("Jawalakhel, Lalitpur", sheet.findViewById<TextView>(R.id.bs_prf_address).text)
        reloadEmptiesTheListWhenUnreachable(customers, R.id.cst_lst_list)
    }

    @Test
    fun productCatalogWithStockColoursSearchAndDetail() {
        val catalog = tile(logIn("cuadmin", "admin123"), "Product Catalog", ListInventory::class.java)
        assertEquals("6", text(catalog, R.id.lst_inv_info))
        // The count label says six, so all six rows are read to find one item without depending on
        // their order.
        val antacid = (0 until 6).map { row(catalog, R.id.lst_inv_list, it) }
            .first { it.findViewById<TextView>(R.id.inv_itm_name).text == "Antacid Gel 170ml" }
        // The item shows the low-stock colour in the catalog as well as in the TakeOrder detail.
        assertTrue(colour(antacid.findViewById(R.id.inv_itm_stock_color), R.color.stock_low))
        assertEquals("Sagarmatha Labs", antacid.findViewById<TextView>(R.id.inv_itm_company).text)
        search(catalog, R.id.lst_inv_toolbar, "vit")
        assertEquals(1, rows(catalog, R.id.lst_inv_list))
        click(row(catalog, R.id.lst_inv_list, 0))
        val sheet = dialog()
        assertEquals("Vitamin C 500mg", sheet.findViewById<TextView>(R.id.bs_inv_name).text)
        // This sell rate is the one the end user's five-unit order multiplies.
        assertEquals("45.00", sheet.findViewById<TextView>(R.id.bs_inv_sellrate).text)
        reloadEmptiesTheListWhenUnreachable(catalog, R.id.lst_inv_list)
    }
}
