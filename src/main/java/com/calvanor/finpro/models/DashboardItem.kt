/*
 * Represents one dashboard tile: load binds its icon and label to a card and routes clicks to
 * performClick. A tile with an intent opens that activity, first clearing the cache and selecting
 * the report's settings when a report is attached. A tile without one posts a request to url and,
 * acting as its own WebHandler.WebResult, shows the parsed reply in a bottom sheet of up to five
 * label/value rows under leftHeader and rightHeader.
 */
package com.calvanor.finpro.models

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvanor.finpro.R
import com.calvanor.finpro.REPORT_HELPER
import com.calvanor.finpro.PORTAL_ROUTE
import com.calvanor.finpro.TOKEN_EXPIRED
import com.calvanor.finpro.WebHandler
import com.calvanor.finpro.deleteCache
import com.calvanor.finpro.refreshToken
import kotlin.collections.List

class DashboardItem :WebHandler.WebResult{

    var label:String
    var image:Int
    var context:AppCompatActivity
    var intent:Intent?
    var report: ReportItemMenuList?=null

    var url:String=""

    var leftHeader=""
    var rightHeader=""

    constructor( context: AppCompatActivity, intent:Intent?,  label:String, image:Int){
        this.label=label
        this.image=image
        this.context=context
        this.intent=intent

    }


    fun performClick(){
        if(intent==null)
            // No intent marks a server-backed tile; connectToServer does nothing while url is
            // still empty.
            connectToServer()
        else{
            if(report!=null){
                deleteCache(context)
                // Passes the report's clone, not the report itself, to the shared report helper.
                REPORT_HELPER.selectReportSetting(report!!.clone)
            }
            context.startActivity(intent)
        }
    }
    fun load(card: CardView,icon:ImageView, label: TextView){
        card.visibility=View.VISIBLE
        card.setOnClickListener {
            performClick()
        }
        icon.setImageDrawable(ContextCompat.getDrawable(context, image))
        label.text=this.label
    }

    /**
     * For portal dashboard view
     */

    override fun webResult(webHandler: WebHandler, result: String) {
        // An unparsable reply shows a connection error toast; if parsing succeeds but the token
        // has expired, a token refresh runs with this item instead of showing data.
        val response=webHandler.json.toReportViewItemList(result) ?: return showInfo("Error in Connection!!")
        if(TOKEN_EXPIRED) return refreshToken(this)
        showSummary(response)
    }
    
    fun showSummary(data : List<ReportItem>){
        val bottomSheetDialog= BottomSheetDialog(context)
        val view=this.context.layoutInflater.inflate(R.layout.bs_summary,null)
        val header0= view.findViewById<TextView>(R.id.header0)
        header0.text = leftHeader
        val header1= view.findViewById<TextView>(R.id.header1)
        header1.text = rightHeader

        val line1= view.findViewById<LinearLayout>(R.id.line1_cnt)
        val line10= view.findViewById<TextView>(R.id.line1_0)
        val line11= view.findViewById<TextView>(R.id.line1_1)
        // There are exactly five row slots bound to data indices 0 to 4, so items past the fifth
        // are not shown.
        loadRow(line1,line10,line11,0,data)

        val line2= view.findViewById<LinearLayout>(R.id.line2_cnt)
        val line20= view.findViewById<TextView>(R.id.line2_0)
        val line21= view.findViewById<TextView>(R.id.line2_1)
        loadRow(line2,line20,line21,1, data)

        val line3= view.findViewById<LinearLayout>(R.id.line3_cnt)
        val line30= view.findViewById<TextView>(R.id.line3_0)
        val line31= view.findViewById<TextView>(R.id.line3_1)
        loadRow(line3,line30,line31,2,data)

        val line4= view.findViewById<LinearLayout>(R.id.line4_cnt)
        val line40= view.findViewById<TextView>(R.id.line4_0)
        val line41= view.findViewById<TextView>(R.id.line4_1)
        loadRow(line4,line40,line41,3,data)

        val line5= view.findViewById<LinearLayout>(R.id.line5_cnt)
        val line50= view.findViewById<TextView>(R.id.line5_0)
        val line51= view.findViewById<TextView>(R.id.line5_1)
        loadRow(line5,line50,line51,4,data)


        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.show()
    }

    private fun loadRow(line:LinearLayout, line0:TextView, line1:TextView, row:Int, data : List<ReportItem>){
        // Example: with 3 items, the slots for rows 3 and 4 are hidden.
        if(row>=data.size){
            line.visibility= View.GONE
            return
        }
        val rowData=data[row]
        line.visibility= View.VISIBLE
        line0.text = rowData.data1
        line1.text = rowData.data2
    }

    override fun showInfo(msg:String) {
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        if(url == "") return
        val request=ServerRequest()
        // The request carries only the PORTAL_ROUTE id; it is serialized to JSON and sent to url
        // after addDialogMsg attaches the dialog to this activity.
        request.requestId= PORTAL_ROUTE
        val webHandler= WebHandler(this)
        webHandler.addDialogMsg(context)
        webHandler.execute(url, webHandler.json.toJson(request))
    }


}
