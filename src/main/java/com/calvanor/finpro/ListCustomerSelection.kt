/*
 * Shows the customers of the route in Selected_RouteId, lets the user search them, and opens
 * CallPlan for the one tapped. onCreate sets up the list and fetches once through
 * GetRouteCustomers. webResult fills customerList with the whole reply and mirrors it into
 * displayList, which the adapter draws. Searching filters displayList locally. A tap stores the
 * customer in the shared Selected_Customer before starting the next screen.
 */
package com.calvanor.finpro

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.adapter.AdapterCustomerList
import com.calvanor.finpro.models.ItemCustomer
import com.calvanor.finpro.models.ServerRequest

class ListCustomerSelection : AppCompatActivity(),AdapterCustomerList.onCustomerClick,WebHandler.WebResult {
    var customerAdapter: AdapterCustomerList?=null
    val displayList : MutableList<ItemCustomer> = mutableListOf()
    /**
     * Keeps the whole server reply, so clearing the search can restore every row without another
     * request.
     */
    val customerList : MutableList<ItemCustomer> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initiateDB(this)
        setContentView(R.layout.activity_customer_selection_list)

        setSupportActionBar(findViewById(R.id.cst_sel_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val manager = LinearLayoutManager(this)
        manager.orientation=LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.cst_sel_list).layoutManager=manager
        // The list is still empty here, so this shows 0 until the reply arrives.
        findViewById<TextView>(R.id.lst_sel_info).text=customerList.size.toString()

        customerAdapter= AdapterCustomerList(this, displayList,this)
        findViewById<RecyclerView>(R.id.cst_sel_list).adapter= customerAdapter

        // Unlike the spinner-driven customer list, this screen fetches only once, when it is
        // created, and not again on resume.
        connectToServer()
    }

    override fun connectToServer() {
        var web= WebHandler(this)
        web.addDialogMsg(this)
        var req= ServerRequest()
        // The route chosen earlier is sent as the request id, so only that route's customers come
        // back.
        req.requestId = Selected_RouteId

        web.execute("GetRouteCustomers",web.json.toJson(req))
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

            // The else-if chain adds each customer at most once even when several fields match.
            // For example, "12" against amount "1200" adds the row when neither name field
            // contains it.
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
                // The adapter reads displayList directly, so it must be told after each rebuild.
                customerAdapter!!.notifyDataSetChanged()
                return true
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun click(item: ItemCustomer?) {
        if(item==null) return

        // Set before the activity starts, so CallPlan can read the chosen customer from this
        // shared value.
        Selected_Customer=item
        startActivity(Intent(this,CallPlan::class.java))
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        // Clearing happens before parsing, so an error or an expired token leaves the list empty.
        customerList.clear()
        displayList.clear()
        customerAdapter!!.notifyDataSetChanged()
        try {
            var lst= webHandler.json.toCustomerList(result)
            // An expired token ends the update here; the list stays empty while refreshToken runs.
            if(TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            customerList.addAll(lst)
            displayList.addAll(customerList)
            Log.i("data count",displayList.size.toString())
            customerAdapter!!.notifyDataSetChanged()

            // Shows the total number of route customers, not the filtered count.
            findViewById<TextView>(R.id.lst_sel_info).text=customerList.size.toString()
        }catch (ex:Exception){
            // Any failure in parsing or display is logged, and a short message is shown.
            Log.e("error",ex.message.toString())
            showInfo("Error while connecting server!!")
        }
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }
}
