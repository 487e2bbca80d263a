/*
 * Screen with two choices. Viewing orders opens ReportMenu through a DashboardItem that carries
 * the order-report setup from showOrderList, and placing an order sets COMPANY_LIST_FOR_ORDER and
 * opens ListCompany. US_END_USER switches the wording between supplier and company and picks the
 * download endpoint.
 */
package com.calvanor.finpro

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.calvanor.finpro.models.DashboardItem
import com.calvanor.finpro.models.IRptOption
import com.calvanor.finpro.models.ReportItemMenuList

class OrderOption: AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_order_option)
        setSupportActionBar(findViewById(R.id.ord_option_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val ordersItem = DashboardItem(
            this,
            Intent(this, ReportMenu::class.java),
            "Orders",
            R.drawable.imgorder
        )
        ordersItem.report = showOrderList()

        val companiesItem = DashboardItem(
            this,
            Intent(this, ListCompany::class.java),
            if (US_END_USER) "Suppliers" else "Companies",
            R.drawable.img_customer,
        )

        findViewById<Button>(R.id.ort_opt_viewOrder)
            .setOnClickListener { ordersItem.performClick() }
        findViewById<Button>(R.id.ort_opt_placeorder)
            .setOnClickListener {
                // Set before the click so the flag is already true when the company list opens.
                COMPANY_LIST_FOR_ORDER = true
                companiesItem.performClick()
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home){
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds the orders report from three options. A company or supplier option also gives the
     * title and is connected to "GetAllInitial". A date range is tied to that option through
     * "GetInitialInformation", and a status option is connected to "GetStatus". The list endpoint
     * is "GetOrderList".
     */
    fun showOrderList(): ReportItemMenuList {
        val orderList = ReportItemMenuList()
        val option : IRptOption = orderList.setting.addInitial(if (US_END_USER) "Supplier" else "Company")
        orderList.setting.setTitle(option)
        option.loadConnection("GetAllInitial")
        orderList.setting.addDateRange(option, "GetInitialInformation")
        orderList.setting.addStatus("listing1")
            .loadConnection("GetStatus")
        orderList.isOrder = true
        orderList.url = "GetOrderList"
        orderList.downloadUrl = if (US_END_USER) "BuildViewPayment" else "BuildPaymentList"
        orderList.caption = "Orders"
        return orderList
    }
}
