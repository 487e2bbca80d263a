/*
 * Shows a list of companies loaded from the server, filters it locally as the user types a search,
 * and opens a bottom sheet per company with contact details and request or order actions. onCreate
 * reads a global flag into forOrder and sets forListing for end users; connectToServer then
 * fetches either categories or companies, and webResult reads the reply according to the same
 * forListing flag. Picking a category in the spinner clears forListing and reloads companies for
 * that category. itemList holds the full server result, while displayList is the filtered copy the
 * adapter shows.
 */
package com.calvanor.finpro

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvanor.finpro.adapter.AdapterCompanyList
import com.calvanor.finpro.adapter.SpinnerAdapter
import com.calvanor.finpro.models.ItemCompany
import com.calvanor.finpro.models.ReportListItem
import com.calvanor.finpro.models.ServerRequest

import kotlinx.android.synthetic.main.activity_list_company.*
import kotlinx.android.synthetic.main.bs_company.view.*

import java.util.Locale

class ListCompany : AppCompatActivity(), AdapterCompanyList.onClick,
    WebHandler.WebResult {

    /**
     * The adapter is built over this exact list instance, so it is only ever changed in place with
     * clear and addAll, never reassigned.
     */
    var displayList : MutableList<ItemCompany> = mutableListOf()
    var itemList : MutableList<ItemCompany> = mutableListOf()
    var itemAdapter :AdapterCompanyList? = null
    var categoryList : MutableList<ReportListItem> = mutableListOf()
    /**
     * When true, the category controls are hidden and the order-specific server actions are used.
     */
    var forOrder = false
    /**
     * When true, the next server call fetches categories and webResult parses the reply as a
     * category list; it is reset once categories arrive or a category is picked.
     */
    var forListing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        initiateDB(this)
        setContentView(R.layout.activity_list_company)
        setSupportActionBar(lst_cmp_toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The global flag is copied and then cleared, so the next opening of this screen gets the
        // plain list unless the caller sets the flag again.
        forOrder = COMPANY_LIST_FOR_ORDER
        COMPANY_LIST_FOR_ORDER = false

        lst_cmp_toolbar.title = if(US_END_USER) "Suppliers" else  "Companies"

        val mLayoutManager = LinearLayoutManager(context)
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        // itemList is still empty here, so the count reads 0 until webResult fills it.
        lst_cmp_info.text = "${itemList.size}"

        itemAdapter = AdapterCompanyList(displayList,  this)
        if(forOrder) {
            lst_cmp_category_txt_cnt.visibility = View.GONE
            lbl_cmp_category.visibility = View.GONE
        }
        // Only end users see the category picker, and forListing mirrors that so only they fetch
        // categories first.
        lst_cmp_category_cnt.visibility = if(US_END_USER) View.VISIBLE else View.GONE
        forListing = US_END_USER
        lst_cmp_list.layoutManager = mLayoutManager
        lst_cmp_list.adapter = itemAdapter

        lst_cmp_category.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener{
                override fun onItemSelected(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    l: Long
                ) {
                    // Each selection reloads the company list filtered by the chosen category.
                    valueChanged()
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {

                }
            }

        connectToServer()
    }

    fun valueChanged() {
        // Cleared so that webResult treats the reply as companies, not categories.
        forListing = false
        connectToServer()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on each return to the screen with whatever flags hold at that moment; on first
        // launch this follows the call made in onCreate.
        connectToServer()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.item_toolbar, menu)
        val item : MenuItem? = menu!!.findItem(R.id.toolbar_search)
        if(item == null){
            return super.onCreateOptionsMenu(menu)
        }

        val searchView = item.actionView as SearchView
        val searchPlate = searchView.findViewById<EditText>(R.id.search_src_text)

        loadSearchTextboxSetting(searchPlate, this)
        searchPlate.hint = "Search here ...."
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Rebuilt from itemList on every keystroke, so narrowing or widening the query
                // always starts from the full list.
                displayList.clear()
                if (newText!!.isNotEmpty()) {
                    val q = newText.lowercase(Locale.getDefault())
                    // match on company name first, then on company code
                    for (item in itemList) {
                        if (item.companyName.lowercase(Locale.getDefault()).contains(q)) {
                            displayList.add(item)
                            continue
                        }
                        if (item.companyCode.lowercase(Locale.getDefault()).contains(q)){
                            displayList.add(item)
                        }
                    }
                } else {
                    // An empty query restores the full list.
                    displayList.addAll(itemList)
                }
                this@ListCompany.itemAdapter!!.notifyDataSetChanged()
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun click(item: ItemCompany?) {
        if(item == null)
            return
        val btSheet = BottomSheetDialog(this)
        val viewSheet = layoutInflater.inflate(R.layout.bs_company, null)

        // A blank contact name hides its whole row in the sheet.
        if("${item.contactPerson}".trim() == "")
            viewSheet.bs_cmp_contact_cnt.visibility = View.GONE
        else
            viewSheet.bs_cmp_contact_cnt.visibility = View.VISIBLE

        if("${item.contactPerson2}".trim() == "")
            viewSheet.bs_cmp_contact2_cnt.visibility = View.GONE
        else
            viewSheet.bs_cmp_contact2_cnt.visibility = View.VISIBLE

        // Admins never see the request or order controls.
        if(US_ADMIN_USER){
            viewSheet.bs_cmp_request_cnt.visibility = View.GONE
        } else {
            // Status "1" shows Place Order and hides Request; "A" (or "a", after uppercasing)
            // hides both; any other value shows Request and hides Place Order.
            when("${item.requestStatus}".uppercase(Locale.getDefault())){
                "1"-> {
                    viewSheet.bs_cmp_request.visibility = View.GONE
                    viewSheet.bs_cmp_request_ln.visibility = View.VISIBLE
                    viewSheet.bs_cmp_place_order.visibility = View.VISIBLE
                }
                else->{
                    viewSheet.bs_cmp_place_order.visibility = View.GONE
                    when("${item.requestStatus}".uppercase(Locale.getDefault())){
                        "A"->{
                            viewSheet.bs_cmp_request.visibility = View.GONE
                            viewSheet.bs_cmp_request_ln.visibility = View.GONE
                        }
                        else->{
                            viewSheet.bs_cmp_request_ln.visibility = View.VISIBLE
                            viewSheet.bs_cmp_request.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
        viewSheet.bs_cmp_contact.text = item.contactPerson
        viewSheet.bs_cmp_contact2.text = item.contactPerson2

        viewSheet.bs_cmp_phone.text = item.phoneNo
        viewSheet.bs_cmp_phone2.text = item.phoneNo2

        viewSheet.bs_cmp_name.text = item.companyName

        if("${item.companyEmail}".trim() == ""){
            viewSheet.bs_cmp_email.visibility = View.GONE
        } else {
            viewSheet.bs_cmp_email.visibility = View.VISIBLE
            viewSheet.bs_cmp_email.text = "e-mail : ${item.companyEmail}"
        }

        // Sends a request for this company through postData under the "CompanySendRequest" action
        // and closes the sheet.
        viewSheet.bs_cmp_request.setOnClickListener(View.OnClickListener {
            postData(
                this,
                this.baseContext,
                "CompanySendRequest",
                item
            )
            btSheet.dismiss()
        })

        viewSheet.bs_cmp_place_order.setOnClickListener(View.OnClickListener {
            // The chosen company is handed to TakeOrder through globals, which must be set before
            // startActivity.
            IS_PLACING_ORDER = true
            ITEM_COMPANY = item
            ORDER_TITLE = item.companyName
            ORDER_GLCODE = ""
            startActivity(
                Intent(
                    this.baseContext,
                    TakeOrder::class.java
                )
            )
            btSheet.dismiss()
        })

        btSheet.setContentView(viewSheet)
        btSheet.show()
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        // The token check comes after parsing; an expired token triggers a refresh and this reply
        // is dropped.
        if(forListing){
            val ls = webHandler.json.toReportItemList(result)
            if(TOKEN_EXPIRED){
                refreshToken(this)
                return
            }
            categoryList.clear()
            categoryList.addAll(ls)
            // The spinner adapter is created once; later replies refill the same categoryList and
            // only notify it.
            if(lst_cmp_category.adapter == null)
                lst_cmp_category.adapter = SpinnerAdapter(this,categoryList)
            forListing = false
            (lst_cmp_category.adapter as SpinnerAdapter).notifyDataSetChanged()
            return
        }

        // Both lists are emptied before parsing, so a failed or expired reply leaves an empty list
        // rather than stale rows.
        itemList.clear()
        displayList.clear()
        itemAdapter!!.notifyDataSetChanged()
        try {
            val ls = webHandler.json.toCompanyList(result)
            if (TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            itemList.addAll(ls)
            displayList.addAll(itemList)
            Log.i("data count", "${displayList.size}")
            itemAdapter!!.notifyDataSetChanged()
            // The count shows the full result size, not the search-filtered size.
            lst_cmp_info.text = "${itemList.size}"
        } catch (ex : Exception){
            Log.e("error", "${ex.message}")
            showInfo("Error while connecting server!!")
        }
    }

    override fun showInfo(s: String) {
        Toast.makeText(this, s , Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {

        val webHandler = WebHandler(this)
        webHandler.addDialogMsg(this)

        // Order mode never fetches categories, even when forListing was set.
        if(forOrder)
            forListing = false

        if(forListing){
            webHandler.execute(if(forOrder) "GetCategoriesForOrder" else "GetAllCategories")
        } else {
            val rsl = ServerRequest()
            if(!forOrder)
                // The chosen category's id goes in requestId; with nothing selected yet, the id is
                // empty.
                rsl.requestId = (lst_cmp_category.selectedItem as ReportListItem?)?.id ?: ""
            // In order mode the request is sent with no requestId, since the category picker is
            // hidden.
            webHandler.execute(
                if(forOrder) "GetCompanyListForOrder" else  "GetCompanyList"
                ,webHandler.json.toJson(rsl))
        }
    }
}
