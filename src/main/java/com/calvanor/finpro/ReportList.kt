/*
 * Builds the report menu screen. onCreate calls one add method per report; each checks
 * REPORT_POLICY and, if that report is enabled, fills a ReportItemMenuList with setting options,
 * url, download url and caption, then appends it to reports. Only after every add call does
 * onCreate hand reports to AdapterReportList, so row order is call order and disabled reports are
 * absent. US_END_USER picks Supplier or Company wording, while US_COMPANY_USER adds branch, party
 * and other filters. Tapping a row comes back through click, which passes the item's clone to
 * REPORT_HELPER and opens ReportMenu.
 */
package com.calvanor.finpro

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.adapter.AdapterReportList
import com.calvanor.finpro.models.ReportItemMenuList

/**
 * Passed as the click listener to AdapterReportList in onCreate, so a tap on any row ends in click
 * below.
 */
class ReportList : AppCompatActivity(), AdapterReportList.onReportMenuListClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before the layout is set and before any add method reads REPORT_POLICY.
        initiateDB(this)
        setContentView(R.layout.activity_list_report)
        val llm = LinearLayoutManager(this)
        llm.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rpt_mnulst_recyclerveiw).layoutManager = llm
        setSupportActionBar(findViewById(R.id.rpt_lst_toolbar))
        // The !! relies on setSupportActionBar having been called on the line above; the up arrow
        // it shows is handled in onOptionsItemSelected.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The order of these calls fixes the order of rows in the menu; any call adds nothing when
        // REPORT_POLICY is null or its report's flag is false.
        addOutStanding()
        addOutStandingSupplier()
        addCustomerSummary()
        addCustomerLedger()
        addSupplierLedger()
        addProductInOut()
        addSalesAndStockStatement()
        addNetPositionOfFund()
        addSalesAndCollectionSummary()

        // Attached only after every add call has finished, so the adapter receives the complete
        // list with captions already set.
        findViewById<RecyclerView>(R.id.rpt_mnulst_recyclerveiw).adapter =
            AdapterReportList(this, reports, this)
    }

    /**
     * Starts empty and is filled only by the add methods, each appending at most one item per
     * call.
     */
    var reports: MutableList<ReportItemMenuList> = ArrayList()

    /**
     * Uses the Company initial and an as-on date for every user type and adds no further options.
     */
    fun addNetPositionOfFund() {
        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.netpostionofFund_Enabled) return
        val rm = ReportItemMenuList()
        val id = rm.setting.addInitial("Company")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addAsOnDate(id, "GetInitialInformation")
        rm.url = "ReportNetPositionOfFund"
        reports.add(rm)
        // The caption is set after the item is already in reports; it still shows because the list
        // holds this same object and the adapter is built later in onCreate.
        rm.caption = "Net Position Of Fund"
        // The download url is written to REPORT_POLICY first and then read back, so the item and
        // the policy hold the same value.
        REPORT_POLICY!!.netpostionofFund_DownloadURL = "BuildNetPositionOfFund";
        rm.downloadUrl = REPORT_POLICY!!.netpostionofFund_DownloadURL;


    }


    /**
     * For company users the report gets branch, customer, agent, unadjusted credit, report-on and
     * date-selection options keyed listing2 to listing6; other users get only a date selection at
     * listing2.
     */
    fun addOutStanding() {

        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.outStanding_Enabled) return

        val rm = ReportItemMenuList();
        // US_END_USER true gives a Supplier initial and the caption Supplier Outstanding; false
        // gives Company and Customer Outstanding.
        val id = rm.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addAsOnDate(id, "GetInitialInformation")

        if (US_COMPANY_USER) {
            val branch = rm.setting.addBranch();
            // Branch, customer and agent are each loaded with a connection and then passed to
            // id.loadChild; the fixed-choice options below are not.
            id.loadChild(branch.loadConnection("GetBranch"))
            val customer = rm.setting.addParty("Customer", "listing2").loadConnection("GetCustomer");
            rm.setting.setTitle(customer);
            id.loadChild(customer)

            val agent = rm.setting.addAgent("listing3");
            id.loadChild(agent.loadConnection("GetAgent"))

            // Two fixed choices in this order, added with the single-argument addListItem, unlike
            // the 0/1 value pairs used by the summary and ledger reports.
            rm.setting.addUnAdjustedCredit("listing4").addListItem("No").addListItem("Yes");
            rm.setting.addReportOn("listing5").addListItem("Bill Date").addListItem("Due Date");
            rm.setting.addDateSelection("listing6")
        } else {
            rm.setting.addDateSelection("listing2")
        }

        rm.url = "ReportOutstanding"
        rm.downloadUrl = REPORT_POLICY!!.outStanding_DownloadURL
        reports.add(rm)
        rm.caption = (if (!US_END_USER) "Customer" else "Supplier") + " Outstanding"
    }

    /**
     * Uses a date range instead of an as-on date, and its only option, the date selection, takes
     * listing1 for every user type.
     */
    fun addSalesAndCollectionSummary() {

        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.salesAndCollectionSummary_Enabled) return

        val rm = ReportItemMenuList();
        val id = rm.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addDateRange(id, "GetInitialInformation")
        rm.setting.addDateSelection("listing1")
        rm.url = "ReportSalesAndCollectionSummary"
        rm.downloadUrl = REPORT_POLICY!!.salesAndCollectionSummary_DownloadURL
        reports.add(rm)
        rm.caption = "Sales and Collection Summary"
    }


    /**
     * Follows addOutStanding step for step, but with a Supplier party loaded from GetSupplier; its
     * caption is Supplier Outstanding whatever the user type.
     */
    fun addOutStandingSupplier() {


        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.outStandingSuppier_Enabled) return

        val rm = ReportItemMenuList();
        val id = rm.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addAsOnDate(id, "GetInitialInformation")

        if (US_COMPANY_USER) {
            val branch = rm.setting.addBranch();
            id.loadChild(branch.loadConnection("GetBranch"))
            val customer = rm.setting.addParty("Supplier", "listing2").loadConnection("GetSupplier");
            rm.setting.setTitle(customer)
            id.loadChild(customer)

            val agent = rm.setting.addAgent("listing3");
            id.loadChild(agent.loadConnection("GetAgent"))

            rm.setting.addUnAdjustedCredit("listing4").addListItem("No").addListItem("Yes");
            rm.setting.addReportOn("listing5").addListItem("Bill Date").addListItem("Due Date");
            rm.setting.addDateSelection("listing6")
        } else {
            rm.setting.addDateSelection("listing2")
        }

        rm.url = "ReportOutstandingSupplier"
        rm.downloadUrl = REPORT_POLICY!!.outStandingSuppier_DownloadURL
        reports.add(rm)
        rm.caption = "Supplier Outstanding"
    }

    /**
     * Has no user-type branch: product company, stock value, currency, sales value and date
     * selection take listing1 to listing5, and the title is set from the product company rather
     * than from id.
     */
    fun addSalesAndStockStatement() {

        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.salesAndStockStatement_Enabled) return

        val rm = ReportItemMenuList();
        val id = rm.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        id.loadConnection("GetAllInitial")
        rm.setting.addDateRange(id, "GetInitialInformation")

        val master = rm.setting.addProductCompany("listing1").loadConnection("GetProductCompany")
        rm.setting.setTitle(master)
        id.loadChild(master)

        val stockType = rm.setting.addStockValueIn("listing2");
        id.loadChild(stockType.loadConnection("GetStockRateType"))

        val currency = rm.setting.addCurrency("listing3");
        id.loadChild(currency.loadConnection("GetCurrency"))

        val rate = rm.setting.addSalesValueIn("listing4");
        id.loadChild(rate.loadConnection("GetSellRateType"))

        rm.setting.addDateSelection("listing5")

        rm.setting.setTitle(master)
        id.loadChild(master)

        rm.url = "ReportStockAdjustment"
        rm.downloadUrl = REPORT_POLICY!!.salesAndStockStatement_DownloadURL
        reports.add(rm)
        rm.caption = "Sales and Stock Statement"
    }

    /**
     * The branch option carries no listing key, so show-zero-balance stays at listing1 and date
     * selection at listing2 for both user types.
     */
    fun addCustomerSummary() {
        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.customerSummary_Enabled) return

        val rm = ReportItemMenuList();
        val id = rm.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addDateRange(id, "GetInitialInformation")

        if (US_COMPANY_USER) {
            val branch = rm.setting.addBranch();
            id.loadChild(branch.loadConnection("GetBranch"))
        }

        // Each choice is given as a value and a label, 0 for No and 1 for Yes.
        rm.setting.addShowzeroBalance("listing1").addListItem("0", "No").addListItem("1", "Yes")
        rm.setting.addDateSelection("listing2")
        rm.url = "ReportCustomerSummary"
        rm.downloadUrl = REPORT_POLICY!!.customerSummary_DownloadURL
        reports.add(rm)
        rm.caption = (if (!US_END_USER) "Customer" else "Supplier") + " Summary"
    }

    /**
     * Date-range ledger with branch and party filters for company users, three yes/no toggles, and
     * isInOutReport set with the label Amount.
     */
    fun addCustomerLedger() {

        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.customerLedger_Enabled) return

        val rm = ReportItemMenuList();
        val id = rm.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addDateRange(id, "GetInitialInformation")

        // Index of the next listing key; shifts by one when the party option is present
        var listing = 3;


        if (US_COMPANY_USER) {
            val branch = rm.setting.addBranch();
            id.loadChild(branch.loadConnection("GetBranch"))
            val customer = rm.setting.addParty("Customer", "listing2").loadConnection("GetCustomer");
            rm.setting.addDateSelection("listing3")
            rm.setting.setTitle(customer)
            id.loadChild(customer)

            // Steps past listing3, which the date selection took in this branch.
            listing++;
        } else {
            rm.setting.addDateSelection("listing2")
        }
        // Worked keys: company users get PDC, item and remarks at listing4, listing5, listing6;
        // other users, with listing still 3, get them at listing3, listing4, listing5.
        rm.setting.addShowPDC("listing$listing").addListItem("0", "No").addListItem("1", "Yes");
        listing++;

        rm.setting.addShowItem("listing$listing").addListItem("0", "No").addListItem("1", "Yes");
        listing++;

        rm.setting.addShowRemarks("listing$listing").addListItem("0", "No").addListItem("1", "Yes");


        rm.isInOutReport = true;
        rm.label = "Amount";


        rm.url = "ReportCustomerLedger"
        rm.downloadUrl = REPORT_POLICY!!.customerLedger_DownloadURL
        reports.add(rm)
        rm.caption = (if (!US_END_USER) "Customer" else "Supplier") + " Ledger"
    }

    /**
     * Same key numbering as addCustomerLedger, but the initial is Supplier for every user type and
     * the party list is loaded from GetSupplier.
     */
    fun addSupplierLedger() {
        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.supplierLedger_Enabled) return

        val rm = ReportItemMenuList();
        val id = rm.setting.addInitial("Supplier")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addDateRange(id, "GetInitialInformation")

        var listing = 3;

        if (US_COMPANY_USER) {
            val branch = rm.setting.addBranch();
            id.loadChild(branch.loadConnection("GetBranch"))
            val customer = rm.setting.addParty("Suppier", "listing2").loadConnection("GetSupplier");
            rm.setting.addDateSelection("listing3")
            rm.setting.setTitle(customer)
            id.loadChild(customer)

            listing++;
        } else {
            rm.setting.addDateSelection("listing2")
        }

        rm.setting.addShowPDC("listing$listing").addListItem("0", "No").addListItem("1", "Yes");
        listing++;

        rm.setting.addShowItem("listing$listing").addListItem("0", "No").addListItem("1", "Yes");
        listing++;

        rm.setting.addShowRemarks("listing$listing").addListItem("0", "No").addListItem("1", "Yes");

        rm.isInOutReport = true;
        rm.label = "Amount";

        rm.url = "ReportSupplierLedger"
        rm.downloadUrl = REPORT_POLICY!!.supplierLedger_DownloadURL
        reports.add(rm)
        rm.caption = "Supplier Ledger"
    }

    /**
     * Company users get a product filter at listing1 and date selection at listing2; other users
     * get only date selection at listing1. Marked as an in-out report labelled Quantity.
     */
    fun addProductInOut() {

        REPORT_POLICY ?: return
        if (!REPORT_POLICY!!.productInOut_Enabled) return

        val rm = ReportItemMenuList();
        val id = rm.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        rm.setting.setTitle(id)
        id.loadConnection("GetAllInitial")
        rm.setting.addDateRange(id, "GetInitialInformation")

        if (US_COMPANY_USER) {
            val branch = rm.setting.addBranch();
            id.loadChild(branch.loadConnection("GetBranch"))
            val customer = rm.setting.addProduct("Product", "listing1").loadConnection("GetProduct");
            rm.setting.setTitle(customer)
            id.loadChild(customer)

            rm.setting.addDateSelection("listing2")
        } else {
            rm.setting.addDateSelection("listing1")
        }

        rm.isInOutReport = true;
        rm.label = "Quantity";

        rm.url = "ReportProductInOut"
        rm.downloadUrl = REPORT_POLICY!!.productInOut_DownloadURL
        reports.add(rm)
        rm.caption = "Product In Out"
    }


    /**
     * Only the home arrow enabled in onCreate is handled here, by closing this screen; any other
     * item falls through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * A null report is ignored. Otherwise deleteCache runs, then report.clone is passed to
     * REPORT_HELPER.selectReportSetting, and only after that is ReportMenu started, so the
     * selection is already made when the new screen is launched.
     */
    override fun click(report: ReportItemMenuList?) {
        if (report == null) return
        deleteCache(this)
        REPORT_HELPER.selectReportSetting(report.clone);

        startActivity(Intent(this, ReportMenu::class.java))
    }

}
