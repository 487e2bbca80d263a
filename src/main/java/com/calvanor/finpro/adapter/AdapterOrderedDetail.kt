/*
 * Shows ordered lines in a RecyclerView. onCreateViewHolder inflates item_order_detail for each
 * row. onBindViewHolder puts the item and its position into the holder and calls load, which
 * copies the item's text fields into that row's views. The adapter reads items directly on every
 * call, so changes to the list appear only after the usual RecyclerView notify call.
 */
package com.calvanor.finpro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.R
import com.calvanor.finpro.models.ItemOrderDetails

class AdapterOrderedDetail(
    var items: MutableList<ItemOrderDetails>
) : RecyclerView.Adapter<AdapterOrderedDetail.AdapterOrderedDetailHolder>() {

    /**
     * A recycled holder keeps its last item until the next onBindViewHolder overwrites it.
     */
    class AdapterOrderedDetailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var currentItem: ItemOrderDetails? = null
        var index: Int = 0
        /**
         * Does nothing until an item is bound. The fields are shown as given, without formatting.
         */
        fun load() {
            if (currentItem == null) return
            with(itemView) {
                findViewById<TextView>(R.id.itm_ord_det_amount).text =
                    currentItem!!.amount
                findViewById<TextView>(R.id.itm_ord_det_rate).text =
                    currentItem!!.rate
                // Quantity and unit share one view, separated by a single space.
                findViewById<TextView>(R.id.itm_ord_itm_qty).text =
                    currentItem!!.qty + " " + currentItem!!.unit
                findViewById<TextView>(R.id.itm_ord_det_status).text =
                    currentItem!!.status
                // item is the one nullable field of ItemOrderDetails; a null name leaves this view
                // empty, and the other fields default to empty strings.
                findViewById<TextView>(R.id.itm_ord_det_name).text =
                    currentItem!!.item
            }

        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterOrderedDetailHolder {
        // attachToRoot is false because RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        return AdapterOrderedDetailHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_order_detail,
                parent,
                false)
        )
    }
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: AdapterOrderedDetailHolder, position: Int) {
        // Set before `load`, which returns early on null.
        holder.currentItem = items[position]
        holder.index = position
        holder.load()
    }
}
