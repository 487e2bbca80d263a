/*
 * Runs an order-entry screen that loads a company list, then that company's items, lets the user
 * search them, fill in quantity, rate and discount for one item, and collect such lines into an
 * order posted to the server. The two flags getCompanyList and sendOrder choose which request
 * connectToServer sends, and webResult reads them again to decide how to parse the reply, so they
 * must be set before each call. Search matches go into optionItems, filtered from allItems; order
 * lines live in orderedItems; selectedItem and isEdit track the line shown in the detail panel.
 * changeSetting switches between the option list, the order list and the detail panel, and
 * updateTotal recomputes totals after each order change.
 */
package com.calvanor.finpro

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.adapter.AdapterOrderedItem
import com.calvanor.finpro.adapter.SpinnerAdapter
import com.calvanor.finpro.models.ItemOrdered
import com.calvanor.finpro.models.ReportListItem
import com.calvanor.finpro.models.ServerRequest
import kotlinx.android.synthetic.main.activity_take_order.*

class TakeOrder : AppCompatActivity(), AdapterOrderedItem.onClick, WebHandler.WebResult {
    // Holds every item from the latest item-list reply. The search filter builds optionItems from
    // it, and backToSearch copies all of it back.
    var allItems = mutableListOf<ItemOrdered>()
    var optionItems = mutableListOf<ItemOrdered>()
    // The order lines that PlaceOrder posts. removeItem finds lines by itemCode; showItem finds
    // them by both initialId and itemCode.
    var orderedItems = mutableListOf<ItemOrdered>()

    // Both lists use this activity as their click listener, and remove and edit branch on
    // isOption.
    var orderedAdapter: AdapterOrderedItem? = null
    var optionAdapter: AdapterOrderedItem? = null
    var companyAdapter: SpinnerAdapter? = null

    var companyList = mutableListOf<ReportListItem>()
    // When getCompanyList is true it takes priority over sendOrder in both connectToServer and
    // webResult. With both flags false, the item list is requested.
    var getCompanyList: Boolean = false
    var sendOrder: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_take_order)
        setSupportActionBar(to_toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        if (isFinpro()) to_package.visibility = View.GONE

        to_customer.setText(ORDER_TITLE)

        // IS_PLACING_ORDER also sets the submit button text through the toolbar title. In
        // connectToServer it chooses whether items are requested by company code or by customer
        // name.
        if (IS_PLACING_ORDER) {
            to_discount_cnt.visibility = View.GONE
            to_toolbar.title = "Place Order"
        } else {
            to_discount_cnt.visibility = View.VISIBLE
            to_toolbar.title = "Take Order"
        }

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        optionAdapter = AdapterOrderedItem(true, optionItems, this)
        to_ord_itm_opt.layoutManager = layoutManager
        to_ord_itm_opt.adapter = optionAdapter

        val layoutManager2 = LinearLayoutManager(this)
        layoutManager2.orientation = RecyclerView.VERTICAL
        orderedAdapter = AdapterOrderedItem(false, orderedItems, this)
        to_ord_itm_lst.layoutManager = layoutManager2
        to_ord_itm_lst.adapter = orderedAdapter

        // In a freshly created activity orderedItems is still empty, so this runs
        // changeSetting(true, null): the option list shows and the detail panel stays hidden.
        if (orderedItems.size > 0) selectedItem = orderedItems[0]
        changeSetting(orderedItems.size == 0, selectedItem)

        // updateList returns false after showing a validation dialog, so the detail panel stays
        // open for correction.
        to_btn_add.setOnClickListener {
            if (updateList()) backToSearch()
        }

        // backToSearch runs while selectedItem is still set so it can scroll to that item. The
        // selection is cleared only afterwards.
        to_btn_canel.setOnClickListener {
            changeSetting(false, null)
            backToSearch()
            selectedItem = null
        }

        to_place_order_cancel.setOnClickListener {
            finish()
            backToSearch()
        }

        to_place_order.text = to_toolbar.title.toString()
        // The order is posted only while getCompanyList is false. webResult clears that flag once
        // the company list has arrived.
        to_place_order.setOnClickListener {
            sendOrder = true
            connectToServer()
        }

        view_order.setOnClickListener {
            to_detail.visibility = View.GONE
            to_ord_itm_lst.visibility = View.VISIBLE
            to_ord_itm_opt.visibility = View.GONE
        }

        // Picking a company clears both flags, so connectToServer requests that company's items.
        val onSelectedListener: AdapterView.OnItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                getCompanyList = false
                sendOrder = false
                connectToServer()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
        to_ord_itm_cmp.setOnItemSelectedListener(onSelectedListener)

        companyAdapter = SpinnerAdapter(this, companyList)
        to_ord_itm_cmp.adapter = companyAdapter

        // The search watcher is attached before refreshData starts the company request.
        makeSearchable()
        refreshData()
        updateViewButton()
    }

    // Hiding the label here leaves updateCompListing to decide later whether the label or the
    // spinner shows.
    private fun refreshData() {
        getCompanyList = true
        to_cmp_label.visibility = View.GONE
        connectToServer()
    }

    // action menu--------------------------------------------------------------------------------------
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            finish()
            true
        }
        R.id.refresh -> {
            refreshData()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    fun makeSearchable() {
        to_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Each keystroke rebuilds optionItems from allItems. Both the text and the item name
            // are upper-cased, so "par" matches "PARACETAMOL". A blank or all-space search shows
            // the order list instead.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (to_ord_itm_opt.visibility == View.GONE) changeSetting(true, null)
                val search = to_search.text.toString().toUpperCase()
                optionItems.clear()
                if (search.trim() == "") {
                    changeSetting(false, null)
                } else {
                    for (io in allItems) {
                        // Items without a parent are skipped because the match reads parent
                        // fields.
                        if (io.parent == null) continue
                        if (io.parent!!.itemName!!.toUpperCase().contains(search)) {
                            // These are the same objects held in allItems, so the quantity reset
                            // and the user and GL codes are written into allItems as well.
                            io.qty = 1.0
                            io.userCode = Current_User
                            io.glCode = ORDER_GLCODE
                            optionItems.add(io)
                        } else if (io.parent!!.stock.toString().contains(search)) {
                            io.qty = 1.0
                            io.userCode = Current_User
                            io.glCode = ORDER_GLCODE
                            optionItems.add(io)
                        }
                    }
                }
                optionAdapter!!.notifyDataSetChanged()
            }
        })
    }

    // With nothing selected it returns true, so the add button only goes back to search. Otherwise
    // a positive quantity is required, and stock is checked only when the parent disallows
    // negative stock.
    fun updateList(): Boolean {
        if (selectedItem == null) return true
        // an empty or unreadable quantity counts as none
        val qty = to_qty.text.toString().toDoubleOrNull() ?: 0.0
        if (qty > 0) {
            // Example: stock "5", quantity 6, allowNegative false gives isOverStock true, so the
            // dialog shows and false is returned. With allowNegative true, the line is accepted.
            val isOverStock = !selectedItem!!.parent!!.allowNegative && toDouble(selectedItem!!.parent!!.stock) < qty
            if (!isOverStock) {
                // Showing the order list with no item hides the detail panel before the line is
                // stored.
                changeSetting(false, null)
                // When editing, selectedItem is already the instance held in orderedItems, so only
                // its fields change. New lines are clones taken in showItem, so option entries are
                // never shared with the order.
                if (!isEdit) orderedItems.add(selectedItem!!)
                // The list holds the same reference, so these writes appear in the line just
                // added.
                selectedItem!!.qty = toDouble(to_qty.text.toString())
                selectedItem!!.rate = toDouble(to_rate.text.toString())
                selectedItem!!.discount = toDouble(to_disocunt.text.toString())
                // updateTotal also refreshes the order list, the view-order button and the company
                // display.
                updateTotal()
                return true
            } else {
                updateCompListing()
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Error")
                builder.setMessage("No stock available!!")
                builder.setPositiveButton("Ok") { _, _ -> }
                builder.show()
                return false
            }
        } else {
            updateCompListing()
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Error")
            builder.setMessage("Quantity is mandatory.")
            builder.setPositiveButton("Ok") { _, _ -> }
            builder.show()
            return false
        }
    }

    // Focuses the search box and hides the keyboard. If the selection has a parent, it refills
    // optionItems with every item and scrolls to the first entry whose name equals the selected
    // name, ignoring case.
    fun backToSearch() {
        to_search.requestFocus()
        hideKeyboard(this, to_search)
        if (selectedItem == null || selectedItem!!.parent == null) return
        val searchText = selectedItem!!.parent!!.itemName?.toUpperCase()
        if (to_ord_itm_opt.visibility == View.GONE) changeSetting(true, null)
        if (searchText != null) {
            optionItems.clear()
            optionItems.addAll(allItems)
            optionAdapter!!.notifyDataSetChanged()
            var i = 0
            for (io in optionItems) {
                if (io.parent!!.itemName!!.toUpperCase() == searchText) {
                    to_ord_itm_opt.scrollToPosition(i)
                    return
                }
                i += 1
            }
        }
    }

    fun hideKeyboard(context: Context, view: View) {
        val imm = context.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // Each line's discount is a percentage of quantity times rate. Example: qty 2, rate 50,
    // discount 10 gives 100 − 10 = 90 for that line.
    fun updateTotal() {
        var tQty = 0.0
        var tTotal = 0.0
        for (io in orderedItems) {
            tQty += io.qty
            val tDiscount = (io.qty * io.rate) * io.discount / 100
            tTotal += (io.qty * io.rate) - tDiscount
        }
        // The item count is the number of lines, not the summed quantity.
        to_lbl_total_items.text = "" + orderedItems.size
        to_lbl_total_qty.text = formatQty(tQty)
        to_lbl_total_amount.text = formatAmount(tTotal)

        to_ord_itm_lst.adapter!!.notifyDataSetChanged()
        updateViewButton()

        updateCompListing()
    }

    fun updateViewButton() {
        if (orderedItems.size > 0) {
            view_order.visibility = View.VISIBLE
        } else {
            view_order.visibility = View.GONE
        }
    }

    // forPopUp true shows only the option list. False shows the order list and the detail panel. A
    // null item always hides the detail panel; a non-null item is loaded through showItem.
    fun changeSetting(forPopUp: Boolean, item: ItemOrdered?) {
        val listVisibility = if (forPopUp) View.GONE else View.VISIBLE
        val popUpVisibility = if (forPopUp) View.VISIBLE else View.GONE
        to_detail.visibility = listVisibility
        to_ord_itm_lst.visibility = listVisibility
        to_ord_itm_opt.visibility = popUpVisibility

        if (item == null)
            to_detail.visibility = View.GONE
        else {
            showItem(item)
        }
    }

    var selectedItem: ItemOrdered? = null
    var isEdit = false

    // Searches orderedItems for a line with the same initialId and itemCode, ignoring case. If one
    // is found, that instance is edited in place and the button reads "Update". Otherwise a clone
    // is edited, so the option entry stays untouched. isEdit is reset here, so the match alone
    // decides the mode, whatever edit() set before.
    fun showItem(item: ItemOrdered?) {
        val code = item!!.itemCode!!.toUpperCase()
        val initId = item.initialId!!.toUpperCase()

        selectedItem = item
        isEdit = false

        for (io in orderedItems) {
            val oinitId = io.initialId!!.toUpperCase()
            if (oinitId == initId) {
                val ocode = io.itemCode!!.toUpperCase()
                if (ocode == code) {
                    selectedItem = io
                    isEdit = true
                    break
                }
            }
        }

        if (selectedItem == null) return

        if (isEdit) to_btn_add.text = "Update"
        else {
            to_btn_add.text = "Add"
            selectedItem = selectedItem!!.getClone()
        }

        to_item_name.text = selectedItem!!.parent!!.itemName
        to_unit.text = selectedItem!!.unit
        // The rate field is filled from the parent's salesRate, not from the line's stored rate.
        to_rate.setText(selectedItem!!.parent!!.salesRate)

        if (selectedItem!!.parent != null) {
            val parent = selectedItem!!.parent!!

            // showStock "3" blanks both the stock and the unit text.
            if (parent.showStock == "3") {
                to_stock.text = ""
                to_unit.text = ""
            } else to_stock.text = parent.stock

            // stockColor values "0" to "3" map to the four stock colours. Any other value leaves
            // the previous background.
            when (parent.stockColor) {
                "0" -> to_stock_color.setBackgroundColor(baseContext.resources.getColor(R.color.stock_low))
                "1" -> to_stock_color.setBackgroundColor(baseContext.resources.getColor(R.color.stock_moderate))
                "2" -> to_stock_color.setBackgroundColor(baseContext.resources.getColor(R.color.stock_enough))
                "3" -> to_stock_color.setBackgroundColor(baseContext.resources.getColor(R.color.stock_excess))
            }
            // This runs after the colour mapping, so for showStock "2" it replaces whatever colour
            // was set.
            if (parent.showStock == "2") to_stock_color.setBackgroundColor(baseContext.resources.getColor(R.color.card_backcolor))
        }

        to_pack.text = selectedItem!!.pack
        to_packagedetails.text = selectedItem!!.packageDetails
        to_scheme.text = selectedItem!!.parent!!.scheme

        to_qty.setText(formatQty(selectedItem!!.qty, selectedItem!!.parent!!.stock))
        to_disocunt.setText(formatAmount(selectedItem!!.discount))

        // SD shows the rate read-only, ED makes it editable, and HD hides the rate fields and
        // disables the rate. Any other code leaves the previous state.
        when (selectedItem!!.parent!!.rateControl!!.toUpperCase()) {
            "SD" -> {
                changeRateVisibility(View.VISIBLE)
                to_rate.isEnabled = false
            }
            "ED" -> {
                changeRateVisibility(View.VISIBLE)
                to_rate.isEnabled = true
            }
            "HD" -> {
                changeRateVisibility(View.GONE)
                to_rate.isEnabled = false
            }
        }

        updateCompListing()

        orderedAdapter!!.notifyDataSetChanged()
    }

    // The order total amount is hidden or shown along with the rate.
    private fun changeRateVisibility(visibility: Int) {
        to_rate.visibility = visibility
        to_rate_lbl.visibility = visibility
        to_rate_lbl.visibility = visibility
        to_order_total_amount.visibility = visibility
    }

    // The company spinner is shown only while the order is empty. Once a line exists, a label with
    // the selected company's caption replaces it, so the company cannot change under existing
    // lines.
    private fun updateCompListing() {
        if (orderedItems.size == 0) {
            to_ord_itm_cmp.visibility = View.VISIBLE
            to_cmp_label.visibility = View.GONE
        } else {
            to_ord_itm_cmp.visibility = View.GONE
            to_cmp_label.visibility = View.VISIBLE
            if (to_ord_itm_cmp.selectedItem != null)
                to_cmp_label.text = (to_ord_itm_cmp.selectedItem as ReportListItem).caption
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.refresh, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Matches by itemCode only and removes the first match. It then clears the selection, shows
    // the order list and updates totals. Nothing changes if no line matches.
    fun removeItem(item: ItemOrdered?) {
        if (item == null) return

        val code = item.itemCode!!.toUpperCase()
        selectedItem = null

        for (io in orderedItems) {
            val ocode = io.itemCode!!.toUpperCase()
            if (ocode == code) {
                selectedItem = io
                break
            }
        }

        if (selectedItem != null) {
            orderedItems.remove(selectedItem!!)
            orderedAdapter!!.notifyDataSetChanged()
            selectedItem = null
            changeSetting(false, null)
            updateTotal()
        }
    }

    override fun remove(isOption: Boolean, item: ItemOrdered?, index: Int) {
        // Removals from option rows are ignored.
        if (isOption) return
        removeItem(item)
        updateCompListing()
    }

    // For an option row, clearing the search text fires the watcher, whose blank branch shows the
    // order list. changeSetting(false, item) then shows the detail panel beside it.
    override fun edit(isOption: Boolean, item: ItemOrdered?, index: Int) {
        if (isOption) {
            to_search.setText("")
            isEdit = false
            changeSetting(false, item)
            focusQty()
        } else {
            isEdit = true
            changeSetting(false, item)
            focusQty()
        }
    }

    fun focusQty() {
        to_qty.requestFocus()
    }

    // Token expiry is checked after parsing. On expiry, refreshToken is called and the flags and
    // lists are left as they were.
    override fun webResult(webHandler: WebHandler, result: String) {
        if (getCompanyList) {
            val data = webHandler.json.toReportItemList(result)
            if (TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            companyList.clear()
            companyList.addAll(data)
            sendOrder = false
            getCompanyList = false
            companyAdapter!!.notifyDataSetChanged()
            // For an empty company list, the company row is hidden and, with both flags now false,
            // items are requested. The spinner has no selection, so no company ids are sent.
            to_cmp_cnt.visibility = if (data.size == 0) View.GONE else View.VISIBLE
            if (data.size == 0) connectToServer()
            return
        }
        if (sendOrder) {
            val data = webHandler.json.toServerResponse(result)
            if (TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            showInfo(data!!.response)
            // The reply message is shown either way. The screen closes only when the reply reports
            // no error.
            if (!data.error) finish()
        } else {
            val data = webHandler.json.toItemList(result)
            if (TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            // Each item from createOrderItem is shared by allItems and optionItems.
            allItems.clear()
            optionItems.clear()
            for (io in data) {
                val item = io.createOrderItem()
                allItems.add(item)
                optionItems.add(item)
            }
            optionAdapter!!.notifyDataSetChanged()
        }
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    // A new WebHandler is created for each call, and its reply arrives through webResult.
    override fun connectToServer() {
        val webHandler = WebHandler(this)
        webHandler.addDialogMsg(this)

        val sr = ServerRequest()

        if (getCompanyList) {
            // End users request companies by company code, agents by the selected customer's name.
            if (US_END_USER) {
                sr.requestId = ITEM_COMPANY!!.companyCode
                webHandler.execute("GetProductCompanyForEUOrder", webHandler.json.toJson(sr))
            } else {
                sr.requestId = Selected_Customer!!.customerName
                webHandler.execute("GetProductCompanyForAgentOrder", webHandler.json.toJson(sr))
            }
        } else {
            if (sendOrder) {
                // With an empty order, only a message is shown and no request is sent.
                if (orderedItems.size == 0) {
                    showInfo("Atleast one item in mandatory!!")
                } else {
                    // For agents, every line's glCode is overwritten with the customer name. All
                    // users get the current remarks copied onto every line.
                    if (!US_END_USER) {
                        for (io in orderedItems) {
                            io.glCode = Selected_Customer!!.customerName
                            io.remarks = to_remarks.text.toString()
                        }
                    } else {
                        for (io in orderedItems) {
                            io.remarks = to_remarks.text.toString()
                        }
                    }
                    webHandler.execute("PlaceOrder", webHandler.json.toJson(orderedItems))
                }
            } else {
                sr.requestId = ORDER_GLCODE
                // requestId ends as the company code when placing an order, otherwise the customer
                // name. The spinner's id and id2 are added only when a company is selected.
                if (IS_PLACING_ORDER) sr.requestId = ITEM_COMPANY!!.companyCode
                else sr.requestId = Selected_Customer!!.customerName
                if (to_ord_itm_cmp.selectedItem != null) {
                    sr.requestId2 = (to_ord_itm_cmp.selectedItem as ReportListItem).id
                    sr.requestId3 = (to_ord_itm_cmp.selectedItem as ReportListItem).id2
                }
                webHandler.execute("GetItemListForOrder", webHandler.json.toJson(sr))
            }
        }
    }
}
