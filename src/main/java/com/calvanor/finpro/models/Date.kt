/*
 * A report option for a date field. It shows a date in a TextView and opens a date picker when the
 * field is tapped. With no url, initiate fills "from" with the date one month back and "to" with
 * today. With a url, the first Date that reaches connectToServer for a setting becomes its
 * dateGetter and sends the request. Each later Date registers in the getter's childDate list and
 * is filled from the shared syncInfo. webResult stores the parsed syncInfo, then fills the getter
 * and every child.
 */
package com.calvanor.finpro.models

import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.calvanor.finpro.TOKEN_EXPIRED
import com.calvanor.finpro.WebHandler
import com.calvanor.finpro.formatDate
import com.calvanor.finpro.formatDateToSend
import com.calvanor.finpro.formatDateToShow
import com.calvanor.finpro.pickDate
import com.calvanor.finpro.refreshToken
import java.util.Calendar

class Date(id: String): IRptOption("", id), WebHandler.WebResult {
    override var id = id
    var loaded = false

    /**
     * Dates registered by connectToServer while another Date is the setting's dateGetter; they are
     * filled again after this Date's server response arrives.
     */
    var childDate = mutableListOf<Date>()
    override fun initiate() {
        if (getView() == null) return
        val field: TextView = getView() as TextView
        field.setOnClickListener {
            pickDate(mainActivity, field)
        }
        // A configured url means the value comes from the server through connectToServer, so the
        // local current-date fill is skipped.
        if (url.trim() != "") {
            return
        }
        if (layoutId == "from") {
            // An offset of -1 moves the calendar back one month, so on the 15th "from" shows the
            // 15th of the previous month.
            loadCurrentDate(-1)
        }
        if (layoutId == "to") {
            loadCurrentDate()
        }
    }

    override fun getValue(): String {
        val field: TextView = getView() as TextView
        // The field holds display-format text; formatDateToSend converts it for the request, while
        // getDisplayValue returns the text unchanged.
        return formatDateToSend(field.text.toString())
    }
    override fun getDisplayValue(): String {
        val field: TextView = getView() as TextView
        return field.text.toString()
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        // If the result cannot be parsed, an error toast is shown and nothing else happens; an
        // expired token hands this handler to refreshToken, and the result is dropped.
        val syncInfo = webHandler.json.toSyncInfo(result) ?:  return showInfo("Error while connection")
        if(TOKEN_EXPIRED){
            refreshToken(this)
            return
        }
        setting!!.syncInfo=syncInfo
        loadData()
    }

    override fun showInfo(msg: String) {
        Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        if (url.trim()=="") { return }
        if (setting==null){ return }
        // The first Date to reach this point with this setting becomes the one that talks to the
        // server for the whole group.
        if (setting!!.dateGetter == null){ setting!!.dateGetter = this }
        if (setting!!.dateGetter != this) {
            // The loaded flag keeps repeated calls from adding the same child to childDate more
            // than once.
            if(!loaded){
                loaded= true
                setting!!.dateGetter!!.childDate.add(this)
                loadData(this)
            }
            return
        }
        loaded = true
        val handler = WebHandler(this)
        if (!setting!!.initiating) {
            handler.addDialogMsg(mainActivity!!)
        }
        // Without a parent, only the url is executed; with a parent, its value goes out as
        // requestId, and a blank parent value means no request is made.
        if (parent == null) {
            handler.execute(url)
            return
        }
        val txt = parent!!.getValue()
        if (txt.equals("")) {
            return
        }
        val dto= ServerRequest()
        dto.requestId=txt
        loadRequest2(dto)
        handler.execute(url, handler.json.toJson(dto))
    }
    override fun getClone(): IRptOption {
        // The clone copies only its configuration; view, setting, parent, loaded and childDate
        // start fresh.
        val date = Date(id)
        date.url = url
        date.layoutId = layoutId
        date.mainLabel = mainLabel
        date.id = id
        return date
    }

    override fun parentValueChanged() {
        connectToServer()
    }



    /**
     * Fills this Date first, then each registered child in list order, all from the same syncInfo.
     */
    fun loadData(){
        loadData(this)
        var ch = childDate.lastIndex
        if(ch >=0){ for (v in 0 .. ch){ loadData(childDate[v]) } }
    }
    fun loadCurrentDate() {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        (view as TextView).text = formatDate(year, month + 1, dayOfMonth)
    }
    fun loadCurrentDate(offset:Int) {
        val calendar = Calendar.getInstance()

        calendar.add(Calendar.MONTH, offset)
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        (view as TextView).text = formatDate(year, month + 1, dayOfMonth)
    }
    /**
     * Picks by the target's layoutId: "from" and "to" read syncInfo, "ason" shows today, and any
     * other id leaves the field untouched.
     */
    fun loadData(dt : Date) {
        if(dt.layoutId == "from"){
            dt.showDate(setting!!.syncInfo!!.fromDate)
        }
        else if(dt.layoutId == "to") {
            try {
                dt.showDate(setting!!.syncInfo!!.toDate)
            } catch (e: Exception) {
                // The caught exception is only logged, naming whether setting or syncInfo was
                // null, and the field keeps its previous text.
                if (setting == null) Log.i("EFE", "setting null")
                else if (setting!!.syncInfo == null) Log.i("EFE", "syncInfo null")
            }
        }else if(dt.layoutId == "ason"){
            dt.loadCurrentDate()
        }
    }
    /**
     * Rejoins the dash-separated parts with slashes before formatting, so Y-M-D becomes Y/M/D;
     * text with no dash passes through as a single part.
     */
    fun showDate(date:String){
        var txt="";
        val sub = date.split('-')
        txt=sub[0]
        if (sub.size>0) for (v in 1..(sub.size-1)){
            txt=txt+"/"+sub[v]
        }

        (view as TextView).text  = formatDateToShow(txt)
    }

}
