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
        initiateDB(this)
        setContentView(R.layout.activity_report_menu)
        // Without a pending report there is nothing to configure, so the activity closes, and the
        // return keeps the rest of setup from running.
        if (!REPORT_HELPER.hasReport()) {
            finish()
            return
        }
        //region header
        (findViewById(R.id.rpt_menu_header) as Toolbar).title = REPORT_HELPER.reportTitle
        setSupportActionBar(findViewById(R.id.rpt_menu_header) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        //endregion
//region company data

        loadData(
            findViewById(R.id.rpt_mnu_cmp_cnt) as LinearLayout,
            "initial",
            findViewById(R.id.rpt_mnu_cmp_lst) as SearchableSpinner,
            findViewById(R.id.rpt_mnu_cmp_lbl) as TextView
        )
        // Branch has no label view, so lblView takes its null default.
        loadData(
            findViewById(R.id.rpt_mnu_brch_cnt) as LinearLayout,
            "branch",
            findViewById(R.id.rpt_mnu_brch_lst) as SearchableSpinner
        )

        // From and to share one container, each filling its own date field.
        loadData(findViewById(R.id.rpt_mnu_date_range_cnt) as LinearLayout, "from", findViewById(R.id.rpt_mnu_date_from) as TextView)
        loadData(findViewById(R.id.rpt_mnu_date_range_cnt) as LinearLayout, "to", findViewById(R.id.rpt_mnu_date_to) as TextView)
        loadData(findViewById(R.id.rpt_mnu_ason_cnt) as LinearLayout, "ason", findViewById(R.id.rpt_mnu_ason) as TextView)

        loadData(
            findViewById(R.id.rpt_mnu_listing1_cnt) as LinearLayout,
            "listing1",
            findViewById(R.id.rpt_mnu_listing1_lst) as SearchableSpinner,
            findViewById(R.id.rpt_mnu_listing1_lbl) as TextView
        )
        loadData(
            findViewById(R.id.rpt_mnu_listing2_cnt) as LinearLayout,
            "listing2",
            findViewById(R.id.rpt_mnu_listing2_lst) as SearchableSpinner,
            findViewById(R.id.rpt_mnu_listing2_lbl) as TextView
        )
        loadData(
            findViewById(R.id.rpt_mnu_listing3_cnt) as LinearLayout,
            "listing3",
            findViewById(R.id.rpt_mnu_listing3_lst) as SearchableSpinner,
            findViewById(R.id.rpt_mnu_listing3_lbl) as TextView
        )
        loadData(
            findViewById(R.id.rpt_mnu_listing4_cnt) as LinearLayout,
            "listing4",
            findViewById(R.id.rpt_mnu_listing4_lst) as SearchableSpinner,
            findViewById(R.id.rpt_mnu_listing4_lbl) as TextView
        )
        loadData(
            findViewById(R.id.rpt_mnu_listing5_cnt) as LinearLayout,
            "listing5",
            findViewById(R.id.rpt_mnu_listing5_lst) as SearchableSpinner,
            findViewById(R.id.rpt_mnu_listing5_lbl) as TextView
        )
        loadData(
            findViewById(R.id.rpt_mnu_listing6_cnt) as LinearLayout,
            "listing6",
            findViewById(R.id.rpt_mnu_listing6_lst) as SearchableSpinner,
            findViewById(R.id.rpt_mnu_listing6_lbl) as TextView
        )

        // Runs only after every loadData call has passed its views to REPORT_HELPER; refresh
        // reruns the same step on the same views.
        REPORT_HELPER.runReportMenuSetting()

        when {
            // isPayment is checked first, so it decides the label when both checks hold.
            REPORT_HELPER.isPayment -> {
                (findViewById(R.id.rpt_mnu_show_rpt) as Button).text = "View Payment"
            }
            REPORT_HELPER.isOrder -> {
                (findViewById(R.id.rpt_mnu_show_rpt) as Button).text = "View Order"
            }
            else -> {
                (findViewById(R.id.rpt_mnu_show_rpt) as Button).text = "View Report"
            }
        }
        (findViewById(R.id.rpt_mnu_show_rpt) as Button).setOnClickListener { viewReport() }
    }

    fun viewReport() {
        when {
            // Only orders open ListOrder; payments and every other report open ReportView.
            REPORT_HELPER.isOrder && !REPORT_HELPER.isPayment -> startActivity(Intent(this, ListOrder::class.java))
            else -> startActivity(Intent(this, ReportView::class.java))
        }
    }

    /**
     * itmView is Any because callers pass either a SearchableSpinner or a TextView; lblView is
     * optional.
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
        // Returns the superclass result so the inflated refresh item is still shown.
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.refresh -> {
                // Refresh reapplies the report settings in place without recreating the activity.
                REPORT_HELPER.runReportMenuSetting()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
