/*
 * Shows the routes returned by the server's GetRoutes request in a searchable list and opens
 * customer selection for the route the user taps. A WebHandler fetches the routes when the screen
 * is created and on every resume, and its webResult callback replaces the data. routeList keeps
 * the full set from the last good response. displayList is the subset the adapter shows, rebuilt
 * from routeList whenever the search text changes.
 */
package com.calvanor.finpro

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.adapter.AdapterCallplanList
import com.calvanor.finpro.models.ItemRoute
import java.util.Locale

class ListCallPlan : AppCompatActivity(), AdapterCallplanList.onClick, WebHandler.WebResult  {

    var routeAdapter: AdapterCallplanList? = null
    /**
     * Handed to the adapter in onCreate, so it is changed in place and then the adapter is
     * notified.
     */
    val displayList = mutableListOf<ItemRoute>()
    val routeList = mutableListOf<ItemRoute>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_list_call_plan)

        //Define custom toolbar
        val toolbar = findViewById<Toolbar>(R.id.lst_cp_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //Define recycler
        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.VERTICAL
        findViewById<RecyclerView>(R.id.lst_cp_list).layoutManager = manager

        //Refresh list
        displayList.addAll(routeList)
        // routeList is still empty here, so the list stays blank until the first webResult fills
        // both lists.
        routeAdapter = AdapterCallplanList(displayList, this)
        findViewById<RecyclerView>(R.id.lst_cp_list).adapter = routeAdapter

        //Collect latest routes
        connectToServer()
    }

    override fun onResume() {
        super.onResume()

        //Collect latest routes
        connectToServer()
    }

    //Handle the back arrow of the top bar
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId)
        {
            android.R.id.home -> {

                // Close Activity
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        //Define custom tool bar
        menuInflater.inflate(R.menu.item_toolbar, menu)
        // Without a search item, the menu is shown with no filter listener attached.
        val searchMenu = menu!!.findItem(R.id.toolbar_search) ?: return super.onCreateOptionsMenu(menu)
        val searchView = searchMenu.actionView as SearchView

        //Apply search textbox settings
        val textView = searchView.findViewById<EditText>(R.id.search_src_text)
        loadSearchTextboxSetting(textView, this)
        textView.hint = "Search here ...."

        //Define event for search textbox over recyclerview items
        searchView.setOnQueryTextListener(object :SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                //Capture user inputs
                displayList.clear()
                // An empty query restores every route. Otherwise it keeps routes whose lowercased
                // name contains the lowercased query, so "NOR" matches "North Zone".
                if (newText!!.isNotEmpty())
                {
                    val searchNews = newText.lowercase(Locale.getDefault())
                    for (rts in routeList)
                    {
                        val tagList = rts.routeName!!.lowercase(Locale.getDefault())
                        if (tagList.contains(searchNews))
                            displayList.add(rts)
                    }
                }
                else
                    displayList.addAll(routeList)

                // The list contents were replaced wholesale, so the whole adapter is refreshed.
                routeAdapter!!.notifyDataSetChanged()
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun itemClick(item: ItemRoute?) {
        // A null item is ignored, so Selected_RouteId keeps its previous value.
        if (item==null) return

        //Set selected route and proceed
        Selected_RouteId = item.routeId
        startActivity(Intent(this, ListCustomerSelection::class.java))
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        //Process WebHandler result
        val routeList = webHandler.json.toRouteList(result)
        // When the token has expired, this response is dropped and only refreshToken is called.
        if (TOKEN_EXPIRED)
        {
            //Capture new token first
            refreshToken(this)
            return
        }

        // A null parse result leaves the current lists and any active filter untouched.
        if (routeList==null) return

        //Fill list
        this.routeList.clear()
        // A successful response clears any search filter from the displayed list, even if text is
        // still in the search box.
        displayList.clear()
        this.routeList.addAll(routeList)
        displayList.addAll(routeList)
        // An empty response still clears both lists and also shows a toast.
        if (routeList.size==0)
            showInfo("No routes avilable")

        routeAdapter!!.notifyDataSetChanged()
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call starts a new WebHandler request, and its response arrives in webResult.
     */
    override fun connectToServer() {
        val task = WebHandler(this)
        task.addDialogMsg(this)
        task.execute("GetRoutes")
    }
}
