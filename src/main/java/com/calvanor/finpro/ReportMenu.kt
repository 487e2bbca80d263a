/*
 * Builds the report filter screen for whichever report the shared REPORT_HELPER holds, and closes
 * at once if it holds none. Each filter row is handed to REPORT_HELPER.loadSetting as a container,
 * a code and its views: company, branch, the date range, the as-on date and six listings. Only
 * after every row is registered does runReportMenuSetting run, and it runs again on each tap of
 * the refresh menu item. The action button's label and the screen it opens both depend on the
 * helper's isPayment and isOrder flags.
 */
package com.calvanor.finpro

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

class ReportMenu : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The database setup runs before the report check, so it happens even when the screen then
        // closes straight away.
        initiateDB(this)
        setContentView(R.layout.activity_report_menu)
        // With no report loaded there is nothing to filter, so the activity finishes, and the
        // return stops the header and filter setup below from running.
        if (!REPORT_HELPER.hasReport()) {
            finish()
            return
        }
        //region header
        findViewById<Toolbar>(R.id.rpt_menu_header).title = REPORT_HELPER.reportTitle
        setSupportActionBar(findViewById<Toolbar>(R.id.rpt_menu_header))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        //endregion
//region company data

        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_cmp_cnt),
            "initial",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_cmp_lst),
            findViewById<TextView>(R.id.rpt_mnu_cmp_lbl)
        )
        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_brch_cnt),
            "branch",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_brch_lst)
        )

        // The from and to dates share one container, so both calls pass the same LinearLayout with
        // different codes.
        loadData(findViewById<LinearLayout>(R.id.rpt_mnu_date_range_cnt), "from", findViewById<TextView>(R.id.rpt_mnu_date_from))
        loadData(findViewById<LinearLayout>(R.id.rpt_mnu_date_range_cnt), "to", findViewById<TextView>(R.id.rpt_mnu_date_to))
        loadData(findViewById<LinearLayout>(R.id.rpt_mnu_ason_cnt), "ason", findViewById<TextView>(R.id.rpt_mnu_ason))

        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_listing1_cnt),
            "listing1",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_listing1_lst),
            findViewById<TextView>(R.id.rpt_mnu_listing1_lbl)
        )
        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_listing2_cnt),
            "listing2",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_listing2_lst),
            findViewById<TextView>(R.id.rpt_mnu_listing2_lbl)
        )
        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_listing3_cnt),
            "listing3",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_listing3_lst),
            findViewById<TextView>(R.id.rpt_mnu_listing3_lbl)
        )
        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_listing4_cnt),
            "listing4",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_listing4_lst),
            findViewById<TextView>(R.id.rpt_mnu_listing4_lbl)
        )
        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_listing5_cnt),
            "listing5",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_listing5_lst),
            findViewById<TextView>(R.id.rpt_mnu_listing5_lbl)
        )
        loadData(
            findViewById<LinearLayout>(R.id.rpt_mnu_listing6_cnt),
            "listing6",
            findViewById<SearchableSpinner>(R.id.rpt_mnu_listing6_lst),
            findViewById<TextView>(R.id.rpt_mnu_listing6_lbl)
        )

        // This runs only after all eleven loadData calls above, so every row is already registered
        // with the helper.
        REPORT_HELPER.runReportMenuSetting()

        // isPayment is tested first, so a report flagged as both payment and order is labelled
        // View Payment, which matches viewReport sending that case to ReportView.
        when {
            REPORT_HELPER.isPayment -> {
                findViewById<Button>(R.id.rpt_mnu_show_rpt).text = "View Payment"
            }
            REPORT_HELPER.isOrder -> {
                findViewById<Button>(R.id.rpt_mnu_show_rpt).text = "View Order"
            }
            else -> {
                findViewById<Button>(R.id.rpt_mnu_show_rpt).text = "View Report"
            }
        }
        findViewById<Button>(R.id.rpt_mnu_show_rpt).setOnClickListener { viewReport() }
    }

    /**
     * Only an order that is not a payment opens ListOrder; payments, mixed payment-and-order
     * reports and plain reports all open ReportView.
     */
    fun viewReport() {
        when {
            REPORT_HELPER.isOrder && !REPORT_HELPER.isPayment -> startActivity(Intent(this, ListOrder::class.java))
            else -> startActivity(Intent(this, ReportView::class.java))
        }
    }

    /**
     * itmView is typed Any because callers pass a SearchableSpinner for list rows and a TextView
     * for date rows; lblView defaults to null for rows without a label, such as branch and the
     * dates.
     */
    private fun loadData(itmCntr: LinearLayout, code: String, itmView: Any, lblView: TextView? = null) {
        REPORT_HELPER.loadSetting(
            this,
            itmCntr,
            code,
            itmView,
            lblView
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.refresh, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // Refresh reruns the helper's menu setting against the rows already registered in
            // onCreate, without calling loadData again.
            R.id.refresh -> {
                REPORT_HELPER.runReportMenuSetting()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
