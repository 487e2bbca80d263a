/*
 * Shows a list of ItemCustomer records in a RecyclerView, one inflated row per entry, and passes
 * row taps to an optional callback. onCreateViewHolder gives the shared listener to each
 * AdapterCustomerHolder. onBindViewHolder stores the customer at the position in that holder and
 * calls load to copy its fields into the row.
 */
package com.calvanor.finpro.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.R
import com.calvanor.finpro.models.ItemCustomer

class AdapterCustomerList(
    var parent: Context,
    var  customers:List<ItemCustomer>,
    var listener: onCustomerClick?) : RecyclerView.Adapter<AdapterCustomerList.AdapterCustomerHolder>() {

    /**
     * The host implements this to learn which customer was tapped. It receives the holder's
     * currentItem, which is null if the row was never bound.
     */
    interface onCustomerClick{
        fun click(item: ItemCustomer?)
    }

    class AdapterCustomerHolder(itemView: View, listener: onCustomerClick?) : RecyclerView.ViewHolder(itemView) {
        var currentItem: ItemCustomer? = null
        lateinit var tv_name:TextView
        lateinit var tv_code:TextView
        lateinit var tv_amount:TextView

        init {
            val layout = itemView.findViewById<LinearLayout>(R.id.item_customer)
            // currentItem is read when the tap happens, not when the holder is built, so a
            // recycled row reports the customer it currently shows.
            layout.setOnClickListener { listener!!.click(currentItem) }
             tv_name = itemView.findViewById(R.id.cst_itm_name)
             tv_code = itemView.findViewById(R.id.cst_itm_code)
             tv_amount = itemView.findViewById(R.id.cst_itm_amount)
        }

        fun  load(){
            // Returns without touching the views when nothing is bound.
            if (currentItem==null){return}
            tv_name.text = currentItem!!.customerName
            // The code field is always blanked rather than filled from the customer.
            tv_code.text = ""
            tv_amount.text = currentItem!!.amount
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterCustomerHolder {
       val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_custromer,parent,false)
        return AdapterCustomerHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return customers.size
    }

    override fun onBindViewHolder(holder: AdapterCustomerHolder, position: Int) {
        // currentItem must be set before load, because load reads only that field.
        holder.currentItem  = customers[position]
        holder.load()
    }

}
