/*
 * Shows the lines of the order held in the shared Selected_Order as a vertical list, with its
 * party name, order number and, when known, who took it, and filters the lines from a toolbar
 * search box. allItems keeps the full set of lines, and displayItems is the very list the adapter
 * was built on, so each search rewrites displayItems in place and then notifies the adapter.
 * Search only filters once onCreate has made the adapter.
 */
package com.calvanor.finpro

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.adapter.AdapterOrderedDetail
import com.calvanor.finpro.models.ItemOrderDetails
import java.util.Locale

class ListOrderDetails: AppCompatActivity(){

    /**
     * Built in onCreate over displayItems; until then the search listener returns without
     * filtering.
     */
    var adapter: AdapterOrderedDetail?=null
    var allItems: MutableList<ItemOrderDetails> = ArrayList()
    /**
     * The adapter holds this same object, so filtering must clear and refill it rather than assign
     * a new list.
     */
    var displayItems: MutableList<ItemOrderDetails> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = this
        initiateDB(context)
        setContentView(R.layout.activity_order_detail)
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.ord_det_list).layoutManager = manager

        // With no selected order, or an order whose details are null, the list stays empty.
        allItems.clear()
        if(Selected_Order!=null)
            if(Selected_Order!!.details!=null)
                allItems.addAll(Selected_Order!!.details!!)

        findViewById<TextView>(R.id.ord_det_info).text = Selected_Order?.partyName
        findViewById<TextView>(R.id.ord_det_ordNo).text = Selected_Order?.orderNo
        val orderTakenBy = Selected_Order?.user
        // The text "null" counts as no user, so a user stored as "null" hides the row just like an
        // empty one does.
        if(orderTakenBy==""||orderTakenBy==null||orderTakenBy=="null") {
            findViewById<LinearLayout>(R.id.order_taken_by_cnt).visibility = View.GONE
        }else{
            findViewById<LinearLayout>(R.id.order_taken_by_cnt).visibility = View.VISIBLE
            findViewById<TextView>(R.id.order_taken_by).text = orderTakenBy
        }

        displayItems.addAll(allItems)
        adapter  = AdapterOrderedDetail(displayItems)
        findViewById<RecyclerView>(R.id.ord_det_list).adapter = adapter

        setSupportActionBar(findViewById(R.id.ord_det_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId== android.R.id.home){
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.item_toolbar, menu)
        // If the inflated menu has no search item, the search box is never set up.
        val searchIt = menu.findItem(R.id.toolbar_search) ?: return super.onCreateOptionsMenu(menu)

        val search = searchIt.actionView as SearchView

        val searchTextBox = search.findViewById<EditText>(R.id.search_src_text)
        loadSearchTextboxSetting(searchTextBox, this)
        searchTextBox.hint = "Search here ...."
        search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                if (adapter == null) return true;
                displayItems.clear()
                // Matching is a case-insensitive substring test on each line's item name in the
                // default locale, so the query "BO" keeps "Box" and "Elbow"; every item name must
                // be non-null. An empty query restores every line.
                if(newText!!.length>0){
                    val value = newText.lowercase(Locale.getDefault())
                    allItems.forEach {
                        val s = it.item!!.lowercase(Locale.getDefault())
                        if (s.contains(value))
                            displayItems.add(it)
                    }
                }else{
                    displayItems.addAll(allItems)
                }
                // The whole list may change, so the adapter is told to redraw everything.
                adapter!!.notifyDataSetChanged()
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

}
