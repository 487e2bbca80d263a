/*
 * Renders ItemOrder records as RecyclerView rows and passes taps to an optional
 * onOrderListClickListener. Each row shows order number, party, date, amount, status, item count
 * and user. onCreateViewHolder inflates the row and gives the shared listener to each
 * OrderListHolder. onBindViewHolder sets the holder's currentOrder from the list position, then
 * calls loadData to write its fields into the TextViews.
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
import com.calvanor.finpro.models.ItemOrder

class AdapterOrderList(
    var context: Context,
    var orders:List<ItemOrder>,
    var clickListener: onOrderListClickListener?) : RecyclerView.Adapter<AdapterOrderList.OrderListHolder>() {

    /**
     * The host implements this to receive the order on the tapped row. It gets the holder's
     * currentOrder at the moment of the tap.
     */
    interface onOrderListClickListener{
        fun click(order: ItemOrder?)
    }

    class OrderListHolder(itemView: View, clickListener: onOrderListClickListener?) : RecyclerView.ViewHolder(itemView) {

        var currentOrder:ItemOrder? = null
        /**
         * These vals have no initialiser, so Kotlin requires each to be assigned in init.
         */
        val tv_partyName:TextView
        val tv_number:TextView
        val tv_date:TextView
        val tv_amount:TextView
        val tv_itemCount:TextView
        val tv_status:TextView
        val tv_user:TextView

        init {
            val layout = itemView.findViewById<LinearLayout>(R.id.itm_ordlst_cnt)
            layout.setOnClickListener { clickListener!!.click(currentOrder) }
            tv_partyName = itemView.findViewById<TextView>(R.id.itm_ordlst_partyName)
            tv_number = itemView.findViewById<TextView>(R.id.itm_ordlst_no)
            tv_date = itemView.findViewById<TextView>(R.id.itm_ordlst_date)
            tv_amount = itemView.findViewById<TextView>(R.id.itm_ordlst_amount)
            tv_itemCount = itemView.findViewById<TextView>(R.id.itm_ordlst_items)
            tv_status = itemView.findViewById<TextView>(R.id.itm_ordlst_status)
            tv_user = itemView.findViewById<TextView>(R.id.itm_ordlst_user)
        }

        fun loadData() {
            // Requires currentOrder to be set. onBindViewHolder assigns it immediately before this
            // call.
            val order = currentOrder!!
            tv_number.text = order.orderNo
            tv_partyName.text = order.partyName
            tv_date.text = order.orderDate
            tv_amount.text = order.amount
            tv_status.text = order.status
            tv_itemCount.text = order.itemCount
            tv_user.text=order.user
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderListHolder {
       val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_order,parent,false)
        return OrderListHolder(view, clickListener)
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onBindViewHolder(holder: OrderListHolder, position: Int) {
        // currentOrder must be assigned before loadData, because loadData reads it.
        holder.currentOrder = orders[position]
        holder.loadData()
    }
}
