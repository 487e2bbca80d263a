package com.calvanor.finpro.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.R
import com.calvanor.finpro.models.ReportItemMenuList

/**
 * `clickListener` may be null at construction, but it must be non-null by the time a row is tapped.
 */
class AdapterReportList(
    var context: Context,
    var orders: MutableList<ReportItemMenuList>,
    var clickListener: onReportMenuListClickListener?
) : RecyclerView.Adapter<AdapterReportList.AdapterReportListHolder>() {
    interface onReportMenuListClickListener {
        fun click(order: ReportItemMenuList?)
    }

    class AdapterReportListHolder(
        itemView: View,
        clickListener: onReportMenuListClickListener?) : RecyclerView.ViewHolder(itemView) {
        var currentOrder: ReportItemMenuList? = null
        /**
         * Looked up once per holder instead of on every bind.
         */
        val caption = itemView.findViewById<TextView>(R.id.rpt_lst_item)
        init {
            itemView.findViewById<LinearLayout>(R.id.rpt_lst_item_cnt)
                .apply {
                    // Passes whatever order is bound when the tap happens, not the one present
                    // when the listener was set.
                    setOnClickListener { clickListener!!.click(currentOrder) }
                }
        }
        fun loadData(){
            // Requires `currentOrder` to be set first, which onBindViewHolder does.
            caption.text = currentOrder!!.caption
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterReportListHolder {
        return AdapterReportListHolder(
            LayoutInflater.from(parent.context).inflate(
            R.layout.item_report_list,
            parent,
            false),
            clickListener)
    }
    override fun getItemCount() = orders.size

    override fun onBindViewHolder(holder: AdapterReportListHolder, position: Int) {
        holder.currentOrder = orders[position]
        holder.loadData()
    }
}
