/*
 * Report option shown as a spinner of ReportListItem rows, filled either from rows added locally
 * or from a server reply. initiate attaches a selection listener, then fills from the local list
 * or calls connectToServer; the reply arrives in webResult, which parses it and hands it to
 * fillCombo. fillCombo copies rows into the list the adapter reads and calls valueChanged, which
 * makes each child option reload with this option's selected id. getValue and getDisplayValue read
 * the selected row and give "" when nothing is selected.
 */
package com.calvanor.finpro.models

import android.view.View
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Spinner
import android.widget.Toast
import com.calvanor.finpro.TOKEN_EXPIRED
import com.calvanor.finpro.WebHandler
import com.calvanor.finpro.adapter.SpinnerAdapter
import com.calvanor.finpro.refreshToken
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

internal class List(
    var actualId: String,
    var label: String,
    id: String
) : IRptOption(label, id), WebHandler.WebResult {

    /**
     * The adapter keeps this same list instance, so its contents are changed in place and never
     * replaced.
     */
    var list = mutableListOf<ReportListItem>()
    var adapter : BaseAdapter? = null

    private val combo : Spinner
        get() = view as Spinner
    private val searchableCombo : SearchableSpinner
        get() = view as SearchableSpinner

    /**
     * Gives actualId instead of the id passed to the base constructor.
     */
    override val id: String get() {
        return actualId
    }

    /**
     * The copy gets the url and a clone of every row, but no adapter, view or selection.
     */
    override fun getClone(): IRptOption {
        val r = List(this.actualId, this.label, this.layoutId)
        r.url = this.url
        if (list.size - 1 >= 0)
            for (i in 0..(list.size - 1))
                r.list.add(list[i].clone)
        return r
    }


    override fun parentValueChanged() {
        connectToServer()
    }

    private fun getSelectedItem(): Any? {
        return if (view is SearchableSpinner){
            // left of ?: is obsolete code
            searchableCombo?.selectedItem ?: return null
        } else{
            combo.selectedItem
        }
    }

    /**
     * An unselected spinner yields "" rather than failing.
     */
    override fun getValue(): String {
        val s = getSelectedItem() ?: return ""
        return (s as ReportListItem).id.toString()
    }

    override fun getDisplayValue(): String {
        val s = getSelectedItem() ?: return ""
        return (s as ReportListItem).caption.toString()
    }


    /**
     * Returns this so that several addListItem calls can be chained.
     */
    override fun addListItem(id: String, caption: String): IRptOption {
        val l =
            ReportListItem().also {
                it.id = id
                it.caption = caption
            }
        list.add(l)
        return this
    }

    /**
     * The adapter is created only on the first call and is bound to list, not lst, so later calls
     * only refill list.
     */
    override fun fillCombo(lst: MutableList<ReportListItem>) {
        if (adapter == null) {
            if (view is SearchableSpinner){
                adapter = SpinnerAdapter(mainActivity!!, list)
                searchableCombo.adapter = adapter
            } else{
                adapter = SpinnerAdapter(mainActivity!!, list)
                combo.setAdapter(adapter)
            }
        }
        // initiate passes list itself; without this check, clear() would empty the source before
        // addAll copied it.
        if (list != lst) {
            list.clear()
            list.addAll(lst)
        }
        // A selection past the end of a shorter list moves to the first row, so children read a
        // row the list holds.
        if (combo.selectedItemPosition >= list.size) combo.setSelection(0)
        if (list.size > 0) {
            container!!.visibility = View.GONE
            valueChanged()
        } else {
            // An empty result leaves one blank row so the spinner still shows an entry, and the
            // child options are not told to reload.
            list.add(ReportListItem())
        }

        adapter!!.notifyDataSetChanged()
        container!!.visibility = View.VISIBLE
    }

    /**
     * Asks every child option to reload for the current selection.
     */
    fun valueChanged() {
        for (i in 0..childSpinner.size - 1)
            childSpinner[i].parentValueChanged()
    }

    /**
     * A reply that cannot be parsed shows a toast, and an expired token triggers
     * refreshToken(this) instead of filling the rows.
     */
    override fun webResult(webHandler: WebHandler, result: String) {
        val r = webHandler.json.toReportItemList(result)
        if (r === null) {
            showInfo("Error while connection")
            return
        }

        if (TOKEN_EXPIRED) {
            refreshToken(this)
            return
        }

        fillCombo(r)
    }

    override fun showInfo(msg: String) {

        Toast.makeText(mainActivity!!, msg, Toast.LENGTH_SHORT).show()

    }

    /**
     * A top-level option sends only the url; a child option sends a JSON request carrying its
     * parent's selected id and sends nothing while the parent has no selection.
     */
    override fun connectToServer() {
        if (url == "") return
        val wh = WebHandler(this)
        // The progress dialog is skipped while the settings are still initiating.
        if(!setting!!.initiating) wh.addDialogMsg(mainActivity!!)
        if (parent === null) {
            wh.execute(url)
        } else {
            val pvalue = parent!!.getValue()

            if (pvalue == "") return
            val request = ServerRequest()
            request.requestId = pvalue
            loadRequest2(request)
            wh.execute(url, wh.json.toJson(request))
        }
    }

    /**
     * The listener is attached before filling, so that the first fill's selection reaches the
     * child options.
     */
    override fun initiate() {
        val l = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                valueChanged()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        if (view is Spinner){
            combo.setOnItemSelectedListener(l)
        } else if (view is SearchableSpinner){
            searchableCombo.setOnItemSelectedListener(l)
        }


        if (url == "") fillCombo(list)
        else connectToServer()
    }

}
