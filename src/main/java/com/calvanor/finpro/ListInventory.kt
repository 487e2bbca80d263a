/*
 * Shows a product catalogue fetched from the server for the option picked in a spinner, with live
 * text filtering and a detail sheet for each item. onCreate binds the RecyclerView adapter to
 * displayList, builds the option spinner through ReportSetting, and wires that spinner so each
 * selection calls connectToServer. That request goes to GetAllProducts, and webResult fills
 * itemList with the full reply and displayList with the shown items. The search listener rebuilds
 * displayList from itemList, so filtering works only over the last server reply.
 */
package com.calvanor.finpro

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvanor.finpro.adapter.AdapterInventoryList
import com.calvanor.finpro.models.IRptOption
import com.calvanor.finpro.models.ItemInventory
import com.calvanor.finpro.models.ReportSetting
import com.calvanor.finpro.models.ServerRequest

class ListInventory : AppCompatActivity(), AdapterInventoryList.onClickListener, WebHandler.WebResult {
    var itemAdapter:AdapterInventoryList? = null
    var lst:IRptOption? = null
    /**
     * displayList is the list handed to the adapter, so it is only cleared and refilled in place,
     * never reassigned; itemList keeps the unfiltered reply that searches start from.
     */
    var displayList = mutableListOf<ItemInventory>()
    var itemList = mutableListOf<ItemInventory>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = this
        initiateDB(context)
        setContentView(R.layout.activity_list_inventory)
        setSupportActionBar(findViewById(R.id.lst_inv_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val manager = LinearLayoutManager(context)
        manager.orientation=LinearLayoutManager.VERTICAL
        // itemList is still empty here, so the counter starts at 0 until webResult overwrites it
        // with the loaded count.
        findViewById<TextView>(R.id.lst_inv_info).text = itemList.size.toString()
        itemAdapter = AdapterInventoryList(context,displayList,this)
        findViewById<RecyclerView>(R.id.lst_inv_list).layoutManager = manager
        findViewById<RecyclerView>(R.id.lst_inv_list).adapter = itemAdapter
        val report = ReportSetting()
        // lst must be assigned before the spinner listener below can fire, because connectToServer
        // dereferences it with !!.
        lst = report.getList("id","GetAllCompanyForProductCatalog")
        val container = findViewById<LinearLayout>(R.id.lst_inv_initial_cnt)
        val initialSpinner = findViewById<Spinner>(R.id.lst_inv_initial)
        report.load(context, container, "id", initialSpinner, null)
        report.initiate()
        // Each selection triggers a fresh server load for the chosen option; this listener is the
        // only place in the activity that calls connectToServer.
        findViewById<Spinner>(R.id.lst_inv_initial).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                connectToServer()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.item_toolbar,menu)
        val item = menu.findItem(R.id.toolbar_search) ?: return super.onCreateOptionsMenu(menu)
        val view = item.actionView as SearchView
        val txt = view.findViewById<EditText>(R.id.search_src_text)
        loadSearchTextboxSetting(txt,this)
        txt.hint = "Search here ...."
        view.setOnQueryTextListener(object:SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            // Case-insensitive substring match on itemName: typing "PARA" becomes "para" and keeps
            // an item named "Paracetamol", while an empty query restores every item. An item whose
            // itemName is null throws here.
            override fun onQueryTextChange(newText: String): Boolean {
                displayList.clear()
                if (newText.isNotEmpty()) {
                    val s = newText.lowercase()
                    for (itm in itemList) {
                        val item = itm.itemName!!.lowercase()
                        if (item.contains(s)) {
                            displayList.add(itm)
                        }
                    }
                }else{
                    displayList.addAll(itemList)
                }
                itemAdapter!!.notifyDataSetChanged()
                return true
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A null item is ignored; otherwise a bottom sheet shows the tapped item's manufacturer, name,
     * unit and sales rate.
     */
    override fun click(item: ItemInventory?) {
        if (item == null)return
        val dialog = BottomSheetDialog(this)
        val layout = layoutInflater.inflate(R.layout.bs_inventory,null)
        layout.findViewById<TextView>(R.id.bs_inv_manufacturer).text = item.manfacturer
        layout.findViewById<TextView>(R.id.bs_inv_name).text = item.itemName
        layout.findViewById<TextView>(R.id.bs_inv_unit).text = item.unit
        layout.findViewById<TextView>(R.id.bs_inv_sellrate).text = item.salesRate
        dialog.setContentView(layout)
        dialog.show()
    }

    /**
     * Both lists are emptied and the adapter is notified before parsing, so a failed parse or an
     * expired token leaves an empty list rather than the previous option's products. Any exception
     * during parsing or display is logged and reported with a toast.
     */
    override fun webResult(webHandler: WebHandler, result: String) {
        itemList.clear()
        displayList.clear()
        itemAdapter!!.notifyDataSetChanged()
        try {
            val list = webHandler.json.toItemList(result)
            // The token flag is checked only after parsing; when it is set, refreshToken runs and
            // the parsed list is discarded.
            if (TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            itemList.addAll(list)
            displayList.addAll(itemList)
            Log.i("data count",displayList.size.toString())
            itemAdapter!!.notifyDataSetChanged()
            findViewById<TextView>(R.id.lst_inv_info).text= itemList.size.toString()
        }catch (ex:Exception){
            Log.e("error",ex.message.toString())
            showInfo("Error while connecting server!!")
        }
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds a ServerRequest whose requestId is the spinner's current value and posts it as JSON
     * to GetAllProducts. The activity is passed to WebHandler as its WebResult, and addDialogMsg
     * is called before execute.
     */
    override fun connectToServer() {
        val sRequest = ServerRequest()
        sRequest.requestId = lst!!.getValue()
        val web = WebHandler(this)
        web.addDialogMsg(this)
        web.execute("GetAllProducts",web.json.toJson(sRequest))
    }

}
