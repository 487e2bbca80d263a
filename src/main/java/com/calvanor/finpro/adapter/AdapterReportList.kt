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
    var reports: MutableList<ReportItemMenuList>,
    var clickListener: onReportMenuListClickListener?
) : RecyclerView.Adapter<AdapterReportList.AdapterReportListHolder>() {
    interface onReportMenuListClickListener {
        fun click(report: ReportItemMenuList?)
    }

    class AdapterReportListHolder(
        itemView: View,
        clickListener: onReportMenuListClickListener?) : RecyclerView.ViewHolder(itemView) {
        var currentReport: ReportItemMenuList? = null
        /**
         * Looked up once per holder instead of on every bind.
         */
        val caption = itemView.findViewById<TextView>(R.id.rpt_lst_item)
        init {
            itemView.findViewById<LinearLayout>(R.id.rpt_lst_item_cnt)
                .apply {
                    // Passes whatever report is bound when the tap happens, not the one present
                    // when the listener was set.
                    setOnClickListener { clickListener!!.click(currentReport) }
                }
        }
        fun loadData(){
            // Requires `currentReport` to be set first, which onBindViewHolder does.
            caption.text = currentReport!!.caption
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
    override fun getItemCount() = reports.size

    override fun onBindViewHolder(holder: AdapterReportListHolder, position: Int) {
        holder.currentReport = reports[position]
        holder.loadData()
    }
}
