/*
 * Shows a call-plan screen for the customer held in the global Selected_Customer, and loads an
 * ageing report for that customer from the server. onCreate copies the customer into item, shows
 * the name and sets up the Take Order and Collect buttons, then calls connectToServer. The server
 * reply arrives in webResult, which reads the three slab limits from the row at index 1. It then
 * builds bill-wise and due-wise amount lines with getSlabData, which parses numbers through toInt.
 * item must be set before connectToServer runs, because that method dereferences it with !!.
 */
package com.calvanor.finpro

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Intent
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvanor.finpro.models.DtoReport
import com.calvanor.finpro.models.ItemCustomer
import com.calvanor.finpro.models.ReportItem

class CallPlan  : AppCompatActivity() , WebHandler.WebResult {

    /**
     * Set from Selected_Customer in onCreate; connectToServer and the name label use !!, so the
     * screen needs a selected customer when it opens.
     */
    var item:ItemCustomer?=null

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_call_plan)
        item = Selected_Customer;
        val tool=findViewById<Toolbar>(R.id.cp_toolbar)
        setSupportActionBar(tool)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        val btnprof=findViewById<Button>(R.id.cp_btn_profile)
        // The profile button stays gone, so its click listener below can't be reached through the
        // layout.
        btnprof.setVisibility(View.GONE)

        val txt=findViewById<TextView>(R.id.cp_txt)
        txt.setText(item!!.customerName)

        val btnTakeOrder=findViewById<Button>(R.id.cp_btn_take_order)
        // Take Order is shown when either the both flag or the order flag is true; Collect below
        // follows the same rule with the payment flag.
        btnTakeOrder.setVisibility(toVisibility(US_COMPANY_USER_AGENT_BOTH || US_COMPANY_USER_AGENT_ORDER))
        val btnCollect=findViewById<Button>(R.id.cp_btn_collect)
        btnCollect.setVisibility(toVisibility(  US_COMPANY_USER_AGENT_BOTH || US_COMPANY_USER_AGENT_PAYMENT))

        findViewById<Button>(R.id.cp_btn_profile).setOnClickListener {
            showProfile(item)
        }
        findViewById<Button>(R.id.cp_btn_take_order).setOnClickListener {
        // Order-screen globals are set before TakeOrder starts. ITEM_COMPANY is cleared here.
        IS_PLACING_ORDER=false
            ITEM_COMPANY= null
            // These read Selected_Customer again rather than item, so they show whatever customer
            // is selected when the button is tapped.
            ORDER_TITLE=Selected_Customer!!.customerName
            ORDER_GLCODE=Selected_Customer!!.customerCode
            Log.i(">>",ORDER_GLCODE)
            val intent= Intent(this,TakeOrder::class.java)
            startActivity(intent)
        }
        findViewById<Button>(R.id.cp_btn_collect).setOnClickListener {
            var intent= Intent(this,Collection::class.java)
            startActivity(intent)
        }


        // The ageing panel starts hidden and only webResult can show it, once a reply holds three
        // non-zero slab limits.
        findViewById<LinearLayout>(R.id.rpt_ageing).setVisibility(View.GONE)
        connectToServer()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showProfile(item: ItemCustomer?) {

        // A null customer opens no sheet.
        if (item == null)
            return

        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bs_profile, null)

       view.findViewById<TextView>(R.id.bs_prf_name_label).setText("Customer Name")
       view.findViewById<TextView>(R.id.bs_prf_name).setText(item.customerName)
       view.findViewById<TextView>(R.id.bs_prf_address).setText(item.address)
       view.findViewById<TextView>(R.id.bs_prf_outstanding).setText(item.amount)
      view.findViewById<TextView>(R.id.bs_prf_email).setText(item.email)
      view.findViewById<TextView>(R.id.bs_prf_phone).setText(item.phoneNo)
       dialog.setContentView(view)
       dialog.show()
    }

    override fun webResult(webHandler: WebHandler,result: String)
    {
        // The checks run in this order: a reply that can't be parsed stops here, and an expired
        // token triggers refreshToken and stops before anything is drawn.
        val resultList= webHandler.json.toReportViewItemList(result);
        if(resultList == null)
        {
            showInfo( "Error on connection!!");
            return;
        }
        if(TOKEN_EXPIRED) {
            refreshToken(this);
            return
        }


        // At least two rows are needed because the slab limits come from the row at index 1.
        if(resultList.size<2)
            return;
        Log.i(">>>>>",result)
        // toInt keeps only the whole part, so "30.00", "60.00" and "90.00" give the labels "0-30
        // days", "30 - 60 days", "60 - 90 days" and "Over 90 days".
        val slab1:Int=toInt(resultList.get(1).data3)
        val slab2:Int=toInt(resultList.get(1).data4)
        val slab3:Int=toInt(resultList.get(1).data5)
        // A limit that is zero, blank or unparseable leaves the panel hidden.
        if(slab1==0)
            return;
        if(slab2==0)
            return;
        if(slab3==0)
            return;
        findViewById<LinearLayout>(R.id.rpt_ageing).setVisibility(View.VISIBLE)

        var txt="0-"+ slab1+" days"+"\n"
        txt += slab1.toString()+" - "+slab2.toString()+" days"+"\n"
        txt += slab2.toString()+" - "+slab3.toString()+" days"+"\n"
        txt +="Over "+slab3.toString()+" days"+"\n"

        // Slabs 1 to 4 match the four labels. Any slab with no matching row shows "0.00".
        var txtBillwise=": Rs. "+getSlabData( true,  1,  resultList) +"\n"
        txtBillwise+=": Rs. "+getSlabData( true,  2,  resultList) +"\n"
        txtBillwise+=": Rs. "+getSlabData( true,  3,  resultList) +"\n"
        txtBillwise+=": Rs. "+getSlabData( true,  4,  resultList) +"\n"

        findViewById<TextView>(R.id.rpt_billwise).setText(txtBillwise)
        findViewById<TextView>(R.id.rpt_billwise).setText(txt)
        findViewById<TextView>(R.id.rpt_billwise_value).setText(txtBillwise)

        var txtDuewise=": Rs. "+getSlabData( false,  1,  resultList) +"\n"
        txtDuewise+=": Rs. "+getSlabData( false,  2,  resultList) +"\n"
        txtDuewise+=": Rs. "+getSlabData( false,  3,  resultList) +"\n"
        txtDuewise+=": Rs. "+getSlabData( false,  4, resultList) +"\n"

        // The due-wise panel reuses the same slab labels; its amounts come from data2/data7
        // instead of data1/data6.
        findViewById<TextView>(R.id.rpt_duewise).setText(txt)
        findViewById<TextView>(R.id.rpt_duewise_value).setText(txtDuewise)

    }
    /**
     * Scans the rows after the first. Bill-wise mode matches data1 to slab and returns data6;
     * due-wise mode matches data2 and returns data7. The first matching row wins, so later rows
     * with the same slab are ignored.
     */
    fun getSlabData( billwise:Boolean, slab:Int , data:List<ReportItem>): String
    {
        // the first row holds the slab limits, not slab data
        var skipFirst:Boolean=true
        for(rprt in data) {
            if(skipFirst) {
                skipFirst=false;
                continue;
            }
            if(billwise){
                if(toInt(rprt.data1)==slab)
                    return rprt.data6
            }else
            {
                if(toInt(rprt.data2)==slab)
                    return rprt.data7
            }
        }
        return "0.00"
    }
    /**
     * Null or blank input gives 0. The text before the first '.' is parsed, so "45.75" gives 45
     * and "-3.2" gives -3. Non-numeric text, ".5" (an empty whole part) and values beyond Int
     * range all fall to the catch and give 0.
     */
    fun toInt(value:String?): Int
    {
        if(value==null)
            return 0
        if(value.trim().toString()=="")
            return 0
        try {
            val token = value.split('.' )
            return token[0].toInt()
        }catch (e:Exception) {
            return  0
        }

    }
    /**
     * Sends the customer's initialId and customerCode as JSON under "ReportAgeing"; the reply
     * comes back through webResult.
     */
    override fun connectToServer()
    {
        val report=DtoReport()
        report.initial=item!!.initialId
        report.party=item!!.customerCode

        val http = WebHandler(this);
        http.addDialogMsg(this)
        http.execute("ReportAgeing", http.json.toJson(report))
    }

    override fun showInfo(msg:String)
    {

    }


}
