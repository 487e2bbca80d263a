/*
 * Fills a RecyclerView with report rows, each showing data1–data3 of one ReportItem in three text
 * cells of item_report_view. onCreateViewHolder gives each new ReportViewListHolder the listener,
 * and onBindViewHolder stores the item in the holder before calling loadData. loadData sets the
 * text, typeface, alignment and whether a tap is passed on. Row 0 and any item whose total flag is
 * set are drawn bold and ignore taps.
 */
package com.calvanor.finpro.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.R
import com.calvanor.finpro.REPORT_HELPER
import com.calvanor.finpro.ReportView
import com.calvanor.finpro.models.ReportItem

/**
 * Binds report rows of three text cells and passes row taps to clickListener with the bound
 * ReportItem.
 */
class AdapterReportViewList (var context: Context, var items: List<ReportItem>,
                             var clickListener : ReportView?)
    : RecyclerView.Adapter<AdapterReportViewList.ReportViewListHolder>() {

    class ReportViewListHolder(itemView: View, clickListener: ReportView?) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * onBindViewHolder sets this before loadData runs. loadData dereferences it with !!, and
         * the tap handler passes it to click.
         */
        var currentItem: ReportItem? = null
        var unclickable = false
        init {
            itemView.findViewById<LinearLayout>(R.id.rpt_view_row).apply {
            // The handler is attached once per holder but reads unclickable and currentItem at tap
            // time, so it follows whichever item the recycled holder was last bound to. A tap on a
            // clickable row needs a non-null clickListener.
            setOnClickListener(){ // Call interface to process the click event
                listener = clickListener
                if(!unclickable)
                     clickListener!!.click(currentItem)
            }}
        }
        val cell_1 = itemView.findViewById<TextView>(R.id.rpt_cell1)
        val cell_2 = itemView.findViewById<TextView>(R.id.rpt_cell2)
        val cell_3 = itemView.findViewById<TextView>(R.id.rpt_cell3)
        var listener : ReportView? = null

        fun loadData(position: Int, last: Int){
            cell_1.text = currentItem!!.data1
            cell_2.text = currentItem!!.data2
            cell_3.text = currentItem!!.data3
            val isTotal = currentItem!!.total


            updateCell(cell_1, position, isTotal)
            updateCell(cell_2, position, isTotal)
            updateCell(cell_3, position, isTotal)

            // Position 0 or an item with total set gives true, so taps on the header and total
            // rows do nothing.
            unclickable = (isTotal || position == 0)


            // A total row is right-aligned in every cell; other rows follow REPORT_HELPER's flag
            // for each column.
            REPORT_HELPER.alignText(cell_1, REPORT_HELPER.data1RightAlignment || isTotal)
            REPORT_HELPER.alignText(cell_2, REPORT_HELPER.data2RightAlignment || isTotal)
            REPORT_HELPER.alignText(cell_3, REPORT_HELPER.data3RightAlignment || isTotal)
       }

        /**
         * Both branches assign a typeface, so a recycled view that was bold is reset to the
         * default for an ordinary row.
         */
        fun updateCell(cell: TextView, position: Int, isTotal:Boolean ){
            if(isTotal) {
                cell.typeface= Typeface.DEFAULT_BOLD

            }
            else{
                if(position == 0)
                    cell.typeface= Typeface.DEFAULT_BOLD
                else
                    cell.typeface = Typeface.DEFAULT
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ReportViewListHolder, position: Int) {
        holder.currentItem = items[position]
        holder.loadData(position, items.size-1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewListHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_report_view,
            parent, false)
        return   ReportViewListHolder(itemView, clickListener)
    }

}
