/*
 * Shows a searchable list of customers loaded from the server, and opens a profile sheet when one
 * is tapped. A fetch sends a request whose id comes from the option list built by ReportSetting,
 * using one of two endpoints depending on US_COMPANY_USER. The WebHandler hands the reply back
 * through webResult, which parses it into customerList, the full set, and copies that into
 * displayList, the list the adapter draws. The search box only rebuilds displayList from
 * customerList and never asks the server again. A fetch runs on every onResume and again whenever
 * the spinner selection changes.
 */
package com.calvanor.finpro

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvanor.finpro.adapter.AdapterCustomerList
import com.calvanor.finpro.models.IRptOption
import com.calvanor.finpro.models.ItemCustomer
import com.calvanor.finpro.models.ReportSetting
import com.calvanor.finpro.models.ServerRequest

class ListCustomer : AppCompatActivity() ,AdapterCustomerList.onCustomerClick,WebHandler.WebResult{
    /**
     * Set once in onCreate; the search listener and webResult use it with !!, so it must exist
     * before either runs.
     */
    var customerAdapter:AdapterCustomerList? =null
    /**
     * The adapter holds this exact list object, so it is only changed in place and never
     * reassigned, followed by notifyDataSetChanged.
     */
    val displayList : MutableList<ItemCustomer> = mutableListOf()
    val customerList : MutableList<ItemCustomer> = mutableListOf()

    /**
     * Read with !! in connectToServer, so it must be set in onCreate before the first onResume
     * fetch.
     */
    var lst : IRptOption? =null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_list_customer)
        setSupportActionBar(findViewById<Toolbar>(R.id.cst_lst_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val manager = LinearLayoutManager(this)
        manager.orientation= LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.cst_lst_list).layoutManager=manager
        // customerList is still empty here, so this shows 0 until webResult replaces it with the
        // real count.
        findViewById<TextView>(R.id.lst_cst_info).text=customerList.size.toString()

        customerAdapter= AdapterCustomerList(this, displayList,this)
        findViewById<RecyclerView>(R.id.cst_lst_list).adapter= customerAdapter

        var stg = ReportSetting()

        // The option list is taken before load and initiate run, so connectToServer reads its
        // current value from the spinner once it is filled.
        lst= stg.getList("id","GetAllCompanyForProductCatalog")
        stg.load(this,findViewById(R.id.lst_cst_initial_cnt),"id",findViewById(R.id.lst_cst_initial),null)
        stg.initiate()

        // Each new selection reloads the list from the server with the newly chosen value.
        findViewById<Spinner>(R.id.lst_cst_initial).onItemSelectedListener=object: AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                connectToServer()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }




    override fun connectToServer() {
        var req = ServerRequest()
        // The chosen option's value becomes the request id, so the reply depends on the spinner
        // selection.
        req.requestId = lst!!.getValue()

        var web = WebHandler(this)
        web.addDialogMsg(this)

        if(US_COMPANY_USER){
            web.execute("GetAllCustomers",web.json.toJson(req) )
        }else {
            web.execute("GetRegisteredCustomers", web.json.toJson(req))
        }

    }

    override fun onResume() {
        super.onResume()

        connectToServer()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId){
            android.R.id.home->finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.item_toolbar,menu)

        val itm: MenuItem? = menu.findItem(R.id.toolbar_search)
        if(itm==null){
            return super.onCreateOptionsMenu(menu)
        }

        val searchView:SearchView = itm.actionView as SearchView
        val searchText=searchView.findViewById<EditText>(R.id.search_src_text)
        loadSearchTextboxSetting(searchText,this)
        searchText.hint="Search here ...."

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // A customer is added at most once, because the else-if stops at the first match among
            // company, customer name and amount; for example "ab" matches company "Abc Ltd" and
            // skips the other fields. Empty text restores the full list.
            override fun onQueryTextChange(newText: String): Boolean {
                displayList.clear()
                if(newText.length>0){
                    val searchTxt: String =newText.lowercase()
                    customerList.forEach{
                        if(it.company.lowercase().contains(searchTxt)){
                            displayList.add(it)
                        }else if (it.customerName.lowercase().contains(searchTxt)){
                            displayList.add(it)
                        }else if (it.amount.lowercase().contains(searchTxt)){
                                displayList.add(it)
                        }
                    }
                }else{
                    displayList.addAll(customerList)
                }
                customerAdapter!!.notifyDataSetChanged()
                return  true
            }

        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun click(item: ItemCustomer?) {
        // Null taps are ignored, so the profile sheet only opens for a real row.
        if(item==null) return

        showProfile(item!!)
    }

    fun showProfile(item:ItemCustomer){
        var dialog = BottomSheetDialog(this)
        var dialogView= layoutInflater.inflate(R.layout.bs_profile,null)

        // The layout is shared with other profile sheets, so the label text is set here.
        dialogView.findViewById<TextView>(R.id.bs_prf_name_label).text="Customer Name"
        dialogView.findViewById<TextView>(R.id.bs_prf_name).text=item.customerName
        dialogView.findViewById<TextView>(R.id.bs_prf_address).text=item.address
        dialogView.findViewById<TextView>(R.id.bs_prf_outstanding).text=item.amount
        dialogView.findViewById<TextView>(R.id.bs_prf_email).text=item.email
        dialogView.findViewById<TextView>(R.id.bs_prf_phone).text=item.phoneNo

        dialog.setContentView(dialogView)
        dialog.show()
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        // Both lists are emptied and redrawn first, so a failed parse or an expired token leaves
        // an empty list rather than stale rows.
        customerList.clear()
        displayList.clear()
        customerAdapter!!.notifyDataSetChanged()
        try {
            // This local lst shadows the field that holds the option list.
            var lst= webHandler.json.toCustomerList(result)
            // When the token has expired, nothing is shown and refreshToken is called instead.
            if(TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            customerList.addAll(lst)
            displayList.addAll(customerList)
            Log.i("data count",displayList.size.toString())
            customerAdapter!!.notifyDataSetChanged()

            // The count shows the full result size, not the filtered size.
            findViewById<TextView>(R.id.lst_cst_info).text=customerList.size.toString()

        }catch (ex:Exception){
            // Any exception is logged and shown, and the lists remain cleared.
            Log.e("error",ex.message.toString())
            showInfo("Error while connecting server!!")
        }
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }
}
