/*
 * Holds the filter options of one report, registers them through the add methods, and turns their
 * current values into either a JSON object keyed by option id or a PDF download query keyed by
 * pdfName. Every option lives in allData in the order it was added. The title and date options are
 * also kept in their own fields, so loadTitle and loadDate can show their display values. load
 * hands a named view to the first option that accepts it and falls back to end, while initiate
 * runs each option's initiate with initiating set.
 */
package com.calvanor.finpro.models

import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ReportSetting {
    var reportUrl:String=""
    /**
     * The order of this list sets the key order in toJson and toPdfJson, and getClone relies on
     * each clone sitting at the same index as its original.
     */
    internal var allData:MutableList<IRptOption> = ArrayList()
    private var title:IRptOption?=null
    private var asOn:IRptOption?=null
    private var from:IRptOption?=null
    private var to:IRptOption?=null
    /**
     * Gets the view from load only when no option in allData accepts the name.
     */
    private var end:IRptOption?=NoMatch()
    var syncInfo: SyncInfo? = null
    internal var dateGetter: Date? = null
     /**
      * True only while the loop in initiate runs.
      */
     internal  var initiating:Boolean=false
    /**
     * Copies each option in order and carries pdfName over by hand. In the clone, asOn, from, to
     * and title each take the first copy whose layoutId matches the original field's layoutId. The
     * else-if chain lets one copy fill at most one of these fields. reportUrl, syncInfo,
     * dateGetter and end stay at their defaults in the clone.
     */
    fun getClone(): ReportSetting {
        val ret= ReportSetting()
        for(i in 0..allData.size-1)
        {
            val copy=allData[i].getClone()
            copy.pdfName=allData[i].pdfName
            ret.allData.add(copy)
            if(asOn!=null && ret.asOn==null && copy.layoutId==asOn!!.layoutId)
                ret.asOn=copy
            else if(from!=null && ret.from==null && copy.layoutId==from!!.layoutId)
                ret.from=copy
            else if(to!=null && ret.to==null && copy.layoutId==to!!.layoutId)
                ret.to=copy
            else if(title!=null && ret.title==null && copy.layoutId==title!!.layoutId)
                ret.title=copy
        }
        // link each cloned option to the clones of its child options
        for(i in 0..allData.size-1)
        {
            val parent=allData[i]
            val copy=ret.allData[i]
            for(j in 0..parent.childSpinner.size-1)
            {
                val child=parent.childSpinner[j]
                // Finds the clone whose layoutId matches the child and takes the first match. If
                // no clone matches, the clone gets no link to that child.
                for(k in 0..allData.size-1)
                {
                    if(ret.allData[k].layoutId==child.layoutId)
                    {
                        copy.loadChild(ret.allData[k])
                        break
                    }
                }
            }
        }
        return ret
    }
    private  fun addItem(item: IRptOption): IRptOption {
        allData.add(item)
        return item
    }
    /**
     * Example: id a with value 1 and id b with value say"hi give {"a":"1","b":"say\"hi\""}. An
     * empty allData gives {}.
     */
    fun toJson():String
    {
        var ret="{"
        var first=true
        for(i in 0..allData.size-1)
        {
           val option=allData[i]
            if(first)first=false
            else ret+=","
            ret+="\""+option.id+"\":\""+processJSON( option.getValue())+"\""
        }
        return  "$ret}"
    }
    fun toPdfJson():String
    {
        // With an empty allData the result is just ?downloadPdf=1. Values go through processJSON
        // before Uri.encode, so quotes and backslashes arrive escaped.
        var ret="?downloadPdf=1"
        for(i in 0..allData.size-1)
        {
            val option=allData[i]
            // Each option adds &pdfName=value after downloadPdf=1, the value URL-encoded, so
            // txtFromDate with value v adds &txtFromDate=v.
            ret+="&"+option.pdfName+"="+Uri.encode(processJSON(option.getValue()))
        }
        return  ret
    }
    private  fun processJSON(str:String):String
    {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again. Example: a"b\ becomes a\"b\\.
        return str.replace("\\","\\\\").replace("\"","\\"+"\"")
    }
    fun setTitle(title: IRptOption) {
        this.title=title
    }

    /**
     * Registers the date, keeps it as asOn, points its setting here and adds it as a child of
     * parent.
     */
    fun addAsOnDate(parent: IRptOption, url: String) {
        asOn= addItem(Date("ason")).loadConnection(url)
        asOn!!.pdfName="txtAsOnDate"
        asOn!!.setting=this
        parent.loadChild(asOn!!)
    }

    fun addDateRange(parent: IRptOption, url: String) {
        from= addItem(Date("from")).loadConnection(url)
        from!!.pdfName="txtFromDate"
        parent.loadChild(from!!)
        to= addItem(Date("to")).loadConnection(url)
        to!!.pdfName="txtToDate"
        parent.loadChild(to!!)
    }
    /**
     * The id fills all three List arguments, and the option is kept only in allData.
     */
    fun getList(id: String, url: String): IRptOption {
        return addItem(List(id,id,id).loadConnection(url))

    }
    /**
     * Unlike the other overload, this one loads no connection and attaches no parent.
     */
    fun addDateRange() {
        from= addItem(Date("from").apply { pdfName="txtFromDate" })
        to= addItem(Date("to").apply { pdfName="txtToDate" })
    }

    fun loadTitle(text: TextView) {
        if(title==null)
            text.visibility=View.GONE
        else {
            text.visibility=View.VISIBLE
            text.text=title!!.getDisplayValue()
        }
    }
    /**
     * asOn wins over the range. When only from is set, to is read with !!, so from needs to to be
     * set as well.
     */
    fun loadDate(text: TextView) {
        if(asOn==null && from==null)
            text.visibility=View.GONE
        else {
            text.visibility=View.VISIBLE
            if(asOn!=null)
                text.text = "(as on ${asOn!!.getDisplayValue()})"
            else
                text.text = "(for ${from!!.getDisplayValue()} - ${to!!.getDisplayValue()})"
        }
    }
    fun addInitial(label:String):IRptOption{
        return addItem(List("initial",label,"initial").apply { pdfName="cmbInitial" })
    }
    fun addParty(label:String,id:String):IRptOption{
        return addItem(List("party",label,id).apply { pdfName="cmbParty" })
    }
    fun addProduct(label:String,id:String):IRptOption{
        return addItem(List("product",label,id).apply { pdfName="cmbProduct" })
    }
    fun addBranch():IRptOption{
        return addItem(List("branch","Branch","branch").apply { pdfName="cmbBranch" })
    }
    fun addStatus(id:String):IRptOption{
        return addItem(List("status", "Status", id).apply { pdfName="cmbStatus" })
    }
    fun addUserlist(id:String):IRptOption{
        return addItem(List("user", "User", id).apply { pdfName="User" })
    }
    fun addProductCompany(id:String):IRptOption{
        return addItem(List("productcompany", "Product Company", id).apply { pdfName="cmbProductCompany" })
    }
    fun addStockValueIn(id:String):IRptOption{
        return addItem(List("stockvalue", "Stock Value In", id).apply { pdfName="cmbStockValue" })
    }
    fun addSalesValueIn(id:String):IRptOption{
        return addItem(List("salesvalue", "Sales Value In", id).apply { pdfName="cmbSalesValue" })
    }
    fun addCurrency(id:String):IRptOption{
        return addItem(List("currency", "Currency", id).apply { pdfName="cmbCurrency" })
    }

    fun addAgent(id: String): IRptOption {
        return addItem(List("agent", "Agent", id).apply { pdfName="cmbAgent" })
    }

    fun addUnAdjustedCredit(id: String): IRptOption {
        return addItem(List("unadjustedcredit", "Show Unadjusted Credit", id).apply { pdfName="cmbUnAdjustedCredit" })
    }

    fun addDateSelection(id: String): IRptOption {
        // Adds the fixed entries 0 for English and 1 for Miti after the option is registered.
        return addItem(List("miti", "Show Date In", id).apply { pdfName="cmbMiti" })
            .addListItem("0","English").addListItem("1","Miti")
    }
    fun addShowzeroBalance(id: String): IRptOption {
        return addItem(List("showZeroBalance", "Show Zero Balance", id).apply { pdfName="cmbShowZeroBalance" })
    }
    fun addShowPDC(id: String): IRptOption {
        return addItem(List("includePDC", "Include PDC", id).apply { pdfName="cmbIncludePDC" })
    }
    fun addShowItem(id: String): IRptOption {
        return addItem(List("includeItemDetails", "Include Item Details", id).apply { pdfName="cmbIncludeItemDetails" })
    }
    fun addShowRemarks(id: String): IRptOption {
        return addItem(List("showRemarks", "Show Remarks", id).apply { pdfName="cmbShowRemarks" })
    }
    fun addReportOn(id: String): IRptOption {
        return addItem(List("reporton", "Report On", id).apply { pdfName="cmbReportOn" })
    }

    fun initiate() {
        initiating = true
        for (i in 0..allData.size - 1) {
            val cont = allData[i]
            cont.initiate()
        }
       initiating = false
    }

    /**
     * Each option gets the name trimmed and lowercased, so " Party " arrives as "party". The first
     * option that returns true gets setting pointed here, and the search stops, so later options
     * never see this view.
     */
    fun load(context: AppCompatActivity, container: LinearLayout, name: String, view: Any, label: TextView?) {
        for (i in 0..allData.size - 1) {
            val cont = allData[i]
            if (cont.load(context, container, name.trim().lowercase(), view,label)) {
                cont.setting=this

                return
            }
        }
        if (end != null)
            end!!.load(context, container, name.trim().lowercase(), view,label)
    }

}
