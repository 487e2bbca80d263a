/*
 * Records a payment collected from the customer held in Selected_Customer, using one WebHandler
 * callback for two different requests. The getInitialList flag picks the request: onCreate sets
 * it, and its first connectToServer asks for the customer's initials. webResult then fills the
 * initials spinner and clears the flag. After that, a validated save tap sends a Payment built
 * from the form, and webResult shows the server message and closes the screen on success. While
 * the flag is still set, a save tap asks for the initials again instead of saving.
 */
package com.calvanor.finpro

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.calvanor.finpro.adapter.SpinnerAdapter
import com.calvanor.finpro.models.ItemCustomer
import com.calvanor.finpro.models.Payment
import com.calvanor.finpro.models.ReportListItem
import com.calvanor.finpro.models.ServerRequest
import com.calvanor.finpro.models.ServerResponse
import com.toptoche.searchablespinnerlibrary.SearchableSpinner

class Collection : AppCompatActivity(), WebHandler.WebResult {

    /**
     * Copied from Selected_Customer in onCreate and sent as the payment's glCode.
     */
    var customerName: String = ""
    var adapter: SpinnerAdapter? = null
    /**
     * Backing list shared with adapter; webResult refills this same instance in place and
     * notifies, so replacing the reference would leave the spinner showing the old list.
     */
    var initials: MutableList<ReportListItem> = ArrayList()

    /**
     * True until the initials list arrives; connectToServer uses it to choose the request and
     * webResult uses it to choose how to parse the reply.
     */
    var getInitialList: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initiateDB(this)
        setContentView(R.layout.activity_collection)
        val toolbar: Toolbar = findViewById(R.id.pmt_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Selected_Customer must be set before this activity starts; the !! throws otherwise.
        customerName = Selected_Customer!!.customerName
        findViewById<TextView>(R.id.pmt_txt).text = customerName
        findViewById<Button>(R.id.pmt_btn_profile).setOnClickListener { showProfile(Selected_Customer) }

        val txt: EditText = findViewById(R.id.pmt_cheque_date)
        txt.addTextChangedListener(MaskWatcher("####/##/##"))

        // Each failed check shows its own toast, so one tap can show several messages: a blank
        // cheque number with PDC id "1" and amount 0 shows both the PDC and the amount messages.
        findViewById<Button>(R.id.pmt_save).setOnClickListener {
            val amount = toDouble(findViewById<EditText>(R.id.pmt_amount).text.toString())
            var ok = true
            if (findViewById<EditText>(R.id.pmt_cheque_no).text.toString().trim() != "") {
                if (findViewById<EditText>(R.id.pmt_cheque_date).text.toString().trim() == "") {
                    showInfo("Check date is mandatory!!")
                    ok = false
                }
            } else {
                // Without a cheque number the date is cleared here, so the chequeDate later read
                // from this field is sent empty.
                findViewById<EditText>(R.id.pmt_cheque_date).setText("")
                val isPdc: ReportListItem = findViewById<SearchableSpinner>(R.id.pmt_isPDC).selectedItem as ReportListItem
                if (isPdc.id == "1") {
                    showInfo("Must have cheque no. for PDC!!")
                    ok = false
                }
            }
            if (amount == 0.0) {
                showInfo("Amount is mandatory!!")
                ok = false
            }
            // Tested only when nothing else failed, so a negative amount is reported only when it
            // is the sole problem.
            if (ok && (amount < 0)) {
                showInfo("Negative amount is not allowed")
                ok = false
            }
            if (ok) {
                connectToServer()
            }
        }

        // The adapter wraps the still-empty initials list and is filled when the first reply
        // arrives.
        adapter = SpinnerAdapter(this, initials)
        findViewById<SearchableSpinner>(R.id.pmt_initial).adapter = adapter
        getInitialList = true
        // Id "1" is the value the save check treats as PDC; the chosen id is sent as Payment.PDC.
        val isPDCList: MutableList<ReportListItem> = ArrayList()
        var item = ReportListItem()
        item.id = "0"
        item.caption = ""
        isPDCList.add(item)
        item = ReportListItem()
        item.id = "1"
        item.caption = ""
        isPDCList.add(item)
        val isPDCAdapter = SpinnerAdapter(this, isPDCList)
        findViewById<SearchableSpinner>(R.id.pmt_isPDC).adapter = isPDCAdapter

        // The selected id, "0" or "1", is sent as Payment.miti.
        val mitiList: MutableList<ReportListItem> = ArrayList()
        item = ReportListItem()
        item.id = "0"
        item.caption = "Miti : NO"
        mitiList.add(item)
        item = ReportListItem()
        item.id = "1"
        item.caption = "Miti : YES"
        mitiList.add(item)
        val mitiAdapter = SpinnerAdapter(this, mitiList)
        findViewById<SearchableSpinner>(R.id.pmt_miti).adapter = mitiAdapter
        // Runs with getInitialList true, so this sends the initials request, not a payment.
        connectToServer()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showProfile(item: ItemCustomer?) {
        if (item == null) return
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bs_profile, null)
        //Customer Name title
        view.findViewById<TextView>(R.id.bs_prf_name_label).text = "Customer Name"
        view.findViewById<TextView>(R.id.bs_prf_name).text = item.customerName
        view.findViewById<TextView>(R.id.bs_prf_address).text = item.address
        view.findViewById<TextView>(R.id.bs_prf_outstanding).text = item.amount
        view.findViewById<TextView>(R.id.bs_prf_email).text = item.email
        view.findViewById<TextView>(R.id.bs_prf_phone).text = item.phoneNo
        dialog.setContentView(view)
        dialog.show()
    }

    override fun webResult(webHandler: WebHandler, result: String) {
        if (getInitialList) {
            val reportItemList: List<ReportListItem>? = webHandler.json.toReportItemList(result)
            if (reportItemList == null) {
                showInfo("Error while connecting server!!")
                return
            }
            // On token expiry nothing is stored and the flag stays set, so the next
            // connectToServer again requests initials.
            if (TOKEN_EXPIRED) {
                refreshToken(this)
                return
            }
            initials.clear()
            initials.addAll(reportItemList)
            // Cleared only after a successful load, which switches later calls to sending the
            // payment.
            getInitialList = false
            adapter!!.notifyDataSetChanged()
            return
        }
        val response: ServerResponse? = webHandler.json.toServerResponse(result)
        if (response == null) {
            showInfo("Error while connecting server!!")
            return
        }
        if (TOKEN_EXPIRED) {
            refreshToken(this)
            return
        }
        // The server message is shown whether or not it reports an error; only an error-free reply
        // closes the screen.
        showInfo(response.response)
        if (response.error) {
            return
        }
        finish()
    }

    override fun showInfo(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    override fun connectToServer() {
        val handler = WebHandler(this)
        handler.addDialogMsg(this)
        if (getInitialList) {
            val serverRequest = ServerRequest()
            // The initials request identifies the customer by name in requestId.
            serverRequest.requestId = Selected_Customer!!.customerName
            handler.execute("GetInitialsForCustomer", handler.json.toJson(serverRequest))
            return
        }
        val paymentDTO = Payment()
        paymentDTO.glCode = customerName
        // Safe cast with an empty-string fallback, since the initials spinner may have no
        // selection; the two fixed-list spinners below are cast without a fallback.
        paymentDTO.initialId = (findViewById<SearchableSpinner>(R.id.pmt_initial).selectedItem as ReportListItem?)?.id ?: ""
        paymentDTO.amount = findViewById<EditText>(R.id.pmt_amount).text.toString()
        paymentDTO.chequeNo = findViewById<EditText>(R.id.pmt_cheque_no).text.toString()
        paymentDTO.chequeDate = findViewById<EditText>(R.id.pmt_cheque_date).text.toString()
        paymentDTO.bankName = findViewById<EditText>(R.id.pmt_bank).text.toString()
        paymentDTO.receiptNo = findViewById<EditText>(R.id.pmt_receiptno).text.toString()
        paymentDTO.remarks = findViewById<EditText>(R.id.pmt_remarks).text.toString()
        paymentDTO.PDC = (findViewById<SearchableSpinner>(R.id.pmt_isPDC).selectedItem as ReportListItem).id
        paymentDTO.miti = (findViewById<SearchableSpinner>(R.id.pmt_miti).selectedItem as ReportListItem).id
        handler.execute("SavePayment", handler.json.toJson(paymentDTO))
    }

}
