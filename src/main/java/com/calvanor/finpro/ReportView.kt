/*
 * Shows a server-loaded report as a searchable list with a header row, a refresh action, an
 * optional PDF export and a detail bottom sheet for each row. onCreate configures the screen from
 * REPORT_HELPER, binds an adapter to displayItems and calls connectToServer, whose response
 * arrives in webResult. webResult refills allItems and displayItems and builds the header from the
 * first item. The search listener rebuilds displayItems from allItems. The adapter keeps the
 * displayItems instance it was given, so both lists are only cleared and refilled in place, each
 * time followed by notifyDataSetChanged.
 */
package com.calvanor.finpro

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvanor.finpro.adapter.AdapterReportViewList
import com.calvanor.finpro.adapter.AdapterReportViewListInOut
import com.calvanor.finpro.models.ReportItem

/**
 * Implements WebHandler.WebResult, so the WebHandler instances created here can hand back results,
 * messages and reconnect requests through webResult, showInfo and connectToServer.
 */
class ReportView : AppCompatActivity(),WebHandler.WebResult {

    /**
     * Set to true only in webResult, when the first item's data3 is empty, and read through
     * hide3rdCell; nothing in this class sets it back to false.
     */
    var hideThirdColumn:Boolean=false
    /**
     * Copied from REPORT_HELPER.isInout in onCreate; webResult uses it to replace the third header
     * with "Amount".
     */
    var isInout = false
    /**
     * The same instance is given to the adapter in onCreate, so reassigning this property would
     * leave the list showing the old rows; mutate it in place instead.
     */
    var displayItems = mutableListOf<ReportItem>()
    /**
     * Unfiltered rows from the last successful load, kept so each search can rebuild displayItems
     * from the full set.
     */
    var allItems = mutableListOf<ReportItem>()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        // Refresh repeats the initial request; the new response replaces both lists in webResult.
        if(id == R.id.refresh){
            connectToServer()
            return true;
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initiateDB runs before any view or REPORT_HELPER call in this method.
        initiateDB(this)
        setContentView(R.layout.activity_report_view)
        findViewById<Toolbar>(R.id.rpt_view_header).setTitle(REPORT_HELPER.reportTitle)
        setSupportActionBar(findViewById<Toolbar>(R.id.rpt_view_header))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<TextView>(R.id.rpt_sync_date).text=REPORT_HELPER.lastSyncDate
        // The sync date is hidden for payment reports and shown for all others.
        findViewById<TextView>(R.id.rpt_sync_date).visibility = if (REPORT_HELPER.isPayment) View.GONE else View.VISIBLE

        REPORT_HELPER.loadDate(findViewById(R.id.rpt_date))
        REPORT_HELPER.loadTitle(findViewById(R.id.rpt_title))

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rpt_view_list).setLayoutManager(layoutManager)
        // The in-out flag picks the adapter type once; both adapters receive displayItems and this
        // activity.
        if(REPORT_HELPER.isInout){
            isInout=true
            findViewById<RecyclerView>(R.id.rpt_view_list).setAdapter(AdapterReportViewListInOut(this, displayItems, this))
        }else{
            findViewById<RecyclerView>(R.id.rpt_view_list).setAdapter(AdapterReportViewList(this, displayItems, this))
        }


        // The request is asynchronous from this method's point of view: the list stays empty until
        // webResult fills it.
        connectToServer()

        // The export button is shown only when REPORT_HELPER reports a download is available.
        findViewById<TextView>(R.id.rpt_export).visibility = if (REPORT_HELPER.hasDownload()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.rpt_export).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val builder = AlertDialog.Builder(this@ReportView)
                // Set the alert dialog title
                builder.setTitle("Conformation")
                // Display a message on alert dialog
                builder.setMessage("Do you want to download PDF?")
                // Set the positive button text and its click listener on alert dialog
                builder.setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // A new WebHandler is created for the download, built the same way as in
                        // connectToServer, and REPORT_HELPER.downloadReport issues the request on
                        // it.
                        val conn = WebHandler(this@ReportView)
                        conn.addDialogMsg(this@ReportView)
                        REPORT_HELPER.downloadReport(conn)
                    }
                })
                // Display a negative button on alert dialog
                builder.setNegativeButton("No", object : DialogInterface.OnClickListener {
                    // "No" has no action of its own; the dialog button closes the dialog.
                    override fun onClick(dialog: DialogInterface, which: Int) {

                    }
                })
                // Display the alert dialog on app interface
                builder.show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Both menu resources are inflated into the same menu, so the search item and the refresh
        // item appear together.
        menuInflater.inflate(R.menu.item_toolbar, menu)
        menuInflater.inflate(R.menu.refresh, menu)
        val mSearch: MenuItem? = menu!!.findItem(R.id.toolbar_search)
        // Without a search item, the menu is returned with no query listener attached.
        if (mSearch == null) return super.onCreateOptionsMenu(menu)

        val searchView: SearchView = mSearch.actionView as SearchView
        val mSearchTextView: EditText = searchView.findViewById(R.id.search_src_text)
        loadSearchTextboxSetting(mSearchTextView,this)

        // The hint is set after loadSearchTextboxSetting, so it replaces any hint that call may
        // set.
        mSearchTextView.hint="Search here ...."
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Filtering is case-insensitive substring matching over data1, data2 and data3, plus
            // data6 for in-out reports. For example, with five rows and query "ab", rows 0 and 4
            // are always kept, and rows 1 to 3 are kept only if one of those fields contains "ab".
            // An empty query restores every row.
            override fun onQueryTextChange(query: String?): Boolean {
                displayItems.clear()
                if(query!!.isNotEmpty()){
                    val qry = query.toLowerCase()
                    for((counter,item) in allItems.withIndex()){
                        // first and last rows are always kept
                        if (counter == allItems.size-1|| counter == 0){
                            displayItems.add(item)
                        }else if(item.data1.toLowerCase().contains(qry)){
                            displayItems.add(item)
                        }else if(item.data2.toLowerCase().contains(qry)){
                            displayItems.add(item)
                        }else if(item.data3.toLowerCase().contains(qry)){
                            displayItems.add(item)
                        }else if(REPORT_HELPER.isInout && item.data6.toLowerCase().contains(qry)){
                            displayItems.add(item)
                        }
                    }
                }else{
                    displayItems.addAll(allItems)
                }
                // notifyDataSetChanged is needed because the adapter's list was changed in place.
                findViewById<RecyclerView>(R.id.rpt_view_list).adapter!!.notifyDataSetChanged()
                return true
            }
        })
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns at once for a null item. Otherwise it fills fourteen detail slots, indexed 0 to 13,
     * in a freshly inflated bottom sheet. The slots come in pairs that share one TableRow and one
     * divider layout, and the first pair passes null for the divider. startLoading is called
     * before the first loadDetail call.
     */
    fun click(item: ReportItem?){
        if(item== null)return
        val bottomSheetDialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bs_report_detial, null)

        REPORT_HELPER.startLoading()

        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det1_cnt),null,view.findViewById<LinearLayout>(R.id.bs_rpt_det1_pnl),
            view.findViewById<TextView>(R.id.bs_rpt_det1_lbl),view.findViewById<TextView>(R.id.bs_rpt_det1),0,item)
        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det1_cnt),null,view.findViewById<LinearLayout>(R.id.bs_rpt_det2_pnl),
            view.findViewById<TextView>(R.id.bs_rpt_det2_lbl),view.findViewById<TextView>(R.id.bs_rpt_det2),1,item)

        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det2_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det2_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det3_pnl),view.findViewById<TextView>(R.id.bs_rpt_det3_lbl),view.findViewById<TextView>(R.id.bs_rpt_det3),2,item)
        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det2_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det2_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det4_pnl),view.findViewById<TextView>(R.id.bs_rpt_det4_lbl),view.findViewById<TextView>(R.id.bs_rpt_det4),3,item)

        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det3_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det3_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det5_pnl),view.findViewById<TextView>(R.id.bs_rpt_det5_lbl),view.findViewById<TextView>(R.id.bs_rpt_det5),4,item)
        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det3_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det3_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det6_pnl),view.findViewById<TextView>(R.id.bs_rpt_det6_lbl),view.findViewById<TextView>(R.id.bs_rpt_det6),5,item)

        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det4_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det4_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det7_pnl),view.findViewById<TextView>(R.id.bs_rpt_det7_lbl),view.findViewById<TextView>(R.id.bs_rpt_det7),6,item)
        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det4_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det4_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det8_pnl),view.findViewById<TextView>(R.id.bs_rpt_det8_lbl),view.findViewById<TextView>(R.id.bs_rpt_det8),7,item)

        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det5_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det5_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det9_pnl),view.findViewById<TextView>(R.id.bs_rpt_det9_lbl),view.findViewById<TextView>(R.id.bs_rpt_det9),8,item)
        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det5_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det5_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det10_pnl),view.findViewById<TextView>(R.id.bs_rpt_det10_lbl),view.findViewById<TextView>(R.id.bs_rpt_det10),9,item)

        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det6_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det6_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det11_pnl),view.findViewById<TextView>(R.id.bs_rpt_det11_lbl),view.findViewById<TextView>(R.id.bs_rpt_det11),10,item)
        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det6_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det6_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det12_pnl),view.findViewById<TextView>(R.id.bs_rpt_det12_lbl),view.findViewById<TextView>(R.id.bs_rpt_det12),11,item)

        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det7_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det7_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det13_pnl),view.findViewById<TextView>(R.id.bs_rpt_det13_lbl),view.findViewById<TextView>(R.id.bs_rpt_det13),12,item)
        REPORT_HELPER.loadDetail(view.findViewById<TableRow>(R.id.bs_rpt_det7_cnt),view.findViewById<LinearLayout>(R.id.bs_rpt_det7_line),
            view.findViewById<LinearLayout>(R.id.bs_rpt_det14_pnl),view.findViewById<TextView>(R.id.bs_rpt_det14_lbl),view.findViewById<TextView>(R.id.bs_rpt_det14),13,item)


        // The view is attached only after every slot has been filled, and then the sheet is shown.
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    /**
     * Returns the flag that webResult sets when the first item's data3 is empty.
     */
    fun hide3rdCell():Boolean = hideThirdColumn


    /**
     * A null parse result shows a toast and leaves the current rows untouched. An expired token
     * triggers refreshToken and also returns before the lists change. The token check comes after
     * parsing, so it sees the state after the response has been read.
     */
    override fun webResult(webHandler: WebHandler, result: String) {
        val newItems = webHandler.json.toReportViewItemList(result)
        if (newItems == null) {
            showInfo("Error on connection!!")
            return
        }
        if(TOKEN_EXPIRED){
            refreshToken(this)
            return
        }
        // Both lists are replaced with the new rows, so any active search filter is dropped until
        // the query text changes again.
        allItems.clear()
        displayItems.clear()
        allItems.addAll(newItems)
        displayItems.addAll(newItems)
        if (displayItems.size > 0) {
            findViewById<ConstraintLayout>(R.id.rpt_hdr_container).visibility = View.VISIBLE
            // The first row supplies the column headers. processData runs on it before the
            // alignment flags are read.
            val item = displayItems[0]
            REPORT_HELPER.processData(item)
            findViewById<TextView>(R.id.rpt_header1).text =item.data1
            REPORT_HELPER.alignText(findViewById<TextView>(R.id.rpt_header1),REPORT_HELPER.data1RightAlignment)

            findViewById<TextView>(R.id.rpt_header2).text =item.data2
            REPORT_HELPER.alignText(findViewById<TextView>(R.id.rpt_header2),REPORT_HELPER.data2RightAlignment)

            // Only an empty data3 hides the third column. Once hidden, the header stays GONE in
            // later loads, because nothing here makes it visible again.
            if(""+item.data3=="") {
                hideThirdColumn=true
                findViewById<TextView>(R.id.rpt_header3).visibility = View.GONE
            }
            findViewById<TextView>(R.id.rpt_header3).text =item.data3
            // For in-out reports the third header always reads "Amount", whatever data3 holds.
            if(isInout){
                findViewById<TextView>(R.id.rpt_header3).text ="Amount"
            }
            REPORT_HELPER.alignText(findViewById<TextView>(R.id.rpt_header3),REPORT_HELPER.data3RightAlignment)
        } else {
            // When a load returns no rows, the whole header container is hidden.
            findViewById<ConstraintLayout>(R.id.rpt_hdr_container).visibility = View.GONE
        }
        findViewById<RecyclerView>(R.id.rpt_view_list).adapter!!.notifyDataSetChanged()
    }
    /**
     * Used for the connection error message in webResult.
     */
    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
    /**
     * Each call creates a new WebHandler with this activity attached. It runs from onCreate and
     * from the refresh menu item.
     */
    override fun connectToServer() {
        val conn = WebHandler(this)
        conn.addDialogMsg(this)
        REPORT_HELPER.viewReport(conn)
    }
}
