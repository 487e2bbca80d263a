/*
 * Lists orders from a server report, filters them by order number as the user types, and opens the
 * details screen for a tapped order. connectToServer runs once from onCreate and again from the
 * refresh menu item, and hands the request to REPORT_HELPER.viewReport. Each reply in webResult
 * replaces allItems, copies it into displayItems and builds a new adapter over displayItems. The
 * adapter stays null until the first reply arrives, and the search listener allows for that.
 */
package com.calvanor.finpro

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.adapter.AdapterOrderList
import com.calvanor.finpro.models.ItemOrder

class ListOrder : AppCompatActivity(), AdapterOrderList.onOrderListClickListener, WebHandler.WebResult {
    /**
     * allItems holds the last reply; displayItems is the filtered subset that the adapter is built
     * over.
     */
    var allItems = mutableListOf<ItemOrder>()
    var displayItems = mutableListOf<ItemOrder>()
    var adapter:AdapterOrderList? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        initiateDB(context)
        setContentView(R.layout.activity_list_order)
        val man = LinearLayoutManager(context)
        man.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.ordlst_recyclerveiw).layoutManager = man
        setSupportActionBar(findViewById(R.id.ord_lst_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        connectToServer()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.item_toolbar,menu)
        // Both menu resources are inflated into the same menu, which provides the search item and
        // the refresh item.
        menuInflater.inflate(R.menu.refresh,menu)
        val item = menu.findItem(R.id.toolbar_search) ?: return super.onCreateOptionsMenu(menu)
        val view = item.actionView as SearchView
        val txt = view.findViewById<EditText>(R.id.search_src_text)
        loadSearchTextboxSetting(txt,this)
        txt.hint = "Search here ...."
        view.setOnQueryTextListener(object: SearchView.OnQueryTextListener{
            // Matches orderNo case-insensitively by substring: for example, "so-1" keeps "SO-12"
            // and "SO-19", and an empty query shows all orders. An order whose orderNo is null
            // throws here.
            override fun onQueryTextChange(newText: String): Boolean {
                displayItems.clear()
                if (newText.isNotEmpty()) {
                    val s = newText.lowercase()
                    for (i in allItems) {
                        val itm = i.orderNo!!.lowercase()

                        if (itm.contains(s)) {
                            displayItems.add(i)
                        }
                    }
                }else{
                    displayItems.addAll(allItems)
                }
                // Before the first reply the adapter is null, so filtering then only updates
                // displayItems.
                adapter?.notifyDataSetChanged()
                return true
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }


        })
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Handled items return true so that super is not called for home or refresh.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            finish()
            return true
        }
        if (item.itemId == R.id.refresh){
            connectToServer()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun click(item: ItemOrder?) {
        if (item == null)return
        // Orders with null or empty details open nothing.
        if (item.details == null || item.details!!.size == 0)return
        // The chosen order is passed to ListOrderDetails through Selected_Order, not through the
        // Intent.
        Selected_Order = item
        startActivity(Intent(this,ListOrderDetails::class.java))
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        val list = webHandler.json.toOrderList(result)
        // When the token has expired, the method returns before touching the lists, so the
        // previous orders stay on screen while refreshToken runs.
        if (TOKEN_EXPIRED) {
            refreshToken(this)
            return
        }
        allItems.clear()
        allItems.addAll(list)
        findViewById<TextView>(R.id.lst_ord_info).text = allItems.size.toString()
        displayItems.clear()
        displayItems.addAll(allItems)
        // A new adapter is built on every reply instead of notifying the old one, and it is
        // attached to the RecyclerView each time.
        adapter = AdapterOrderList(this,displayItems,this)
        findViewById<RecyclerView>(R.id.ordlst_recyclerveiw).adapter = adapter
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        val web = WebHandler(this)
        web.addDialogMsg(this)
        REPORT_HELPER.viewReport(web)
    }
}
