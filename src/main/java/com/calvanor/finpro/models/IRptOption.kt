/*
 * A base for report filter options that bind to a view in a layout and hold a shared ReportSetting
 * and an optional server url. Options link into parent and child chains. loadConnection, loadChild
 * and addListItem return the option itself so that setup calls can be chained, and loadChild also
 * sets the child's parent. load binds an option only when the given name matches its layoutId; an
 * empty option instead hides its container. Subclasses supply getValue and getClone and may
 * override the initiate, parentValueChanged and fillCombo hooks.
 */
package com.calvanor.finpro.models

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calvanor.finpro.WebHandler

abstract class IRptOption(var mainLabel: String, var layoutId: String) {
    internal var webHandler: WebHandler.WebResult? = null
    internal var container: LinearLayout? = null
    internal var view: Any? = null
    internal var pdfName = ""
    internal var miti = "0"
    internal var setting: ReportSetting? = null
    internal var url = ""
    internal var parent: IRptOption? = null
    internal var childSpinner: MutableList<IRptOption> = mutableListOf()
    internal var mainActivity: AppCompatActivity? = null
    protected open fun isEmpty(): Boolean {
        return false
    }

    /**
     * The id defaults to layoutId; subclasses such as Date override it with their own stored
     * value.
     */
    internal open val id: String get() {
        return layoutId
    }
    /**
     * Sets requestId2 from the setting's reportUrl only when both the setting and reportUrl exist;
     * otherwise the dto is left unchanged and only a log line is written.
     */
    fun loadRequest2(dto: ServerRequest){
        if (setting == null) { Log.i("REQUEST 2>>>","not root") }
        else if (setting!!.reportUrl==null) { Log.i("REQUEST 2>>>","not root") }
        else {
            Log.i("REQUEST 2>>>","root")
            dto.requestId2=setting!!.reportUrl
        }
    }

    fun loadConnection(url:String):IRptOption{
        this.url=url
        return this
    }
    fun loadChild(child: IRptOption): IRptOption {
        child.parent = this
        childSpinner.add(child)
        return this
    }
    open fun initiate() {}
    open fun parentValueChanged() {}
    /**
     * Returns true when the option handled the call. An empty option hides its container whatever
     * the name. A different name returns false and changes nothing. A match stores the view,
     * container and activity, shows the container and sets the label.
     */
    fun load(context: AppCompatActivity, container: LinearLayout, name: String, view:Any, label: TextView?): Boolean {
        if (this.isEmpty()) {
            container.visibility = View.GONE
                return true
    }
        if (name != this.layoutId) { return false } else { this.view = view }
        container.visibility= View.VISIBLE
        if (label != null) {
            label.text = mainLabel
        }
        this.container = container
        this.mainActivity = context
        return true
    }

    fun addListItem(id: String): IRptOption {
        return addListItem(id, id)
    }
    /**
     * The base version ignores the item; list-holding subclasses override it to collect entries.
     */
    open fun addListItem(id: String, caption: String): IRptOption {
        return this
    }
    /**
     * The cast relies on load having stored a View first.
     */
    protected fun getView(): View { return view as View }
    internal abstract fun getClone(): IRptOption
    internal abstract fun getValue(): String
    internal open fun getDisplayValue(): String { return getValue() }

    open fun fillCombo(lst: MutableList<ReportListItem>) {

    }
}
