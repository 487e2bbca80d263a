/*
 * Fills a RecyclerView with item_report_inout rows: a header row first, a totals row last and
 * entry rows in between. onBindViewHolder stores the item in the holder and calls loadData with
 * the last index. loadData picks a branch by position and sets the cell texts, the fourth cell,
 * the in/out image and the remarks line. It then sets the typeface, tap state and alignment. An
 * entry row shows data3 with img_out, or else data4 with img_in, plus data5 in the fourth cell and
 * data6 as remarks.
 */
package com.calvanor.finpro.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.R
import com.calvanor.finpro.REPORT_HELPER
import com.calvanor.finpro.ReportView
import com.calvanor.finpro.models.ReportItem

/**
 * Unlike AdapterReportViewList, this adapter finds the totals row by its position as the last
 * item, not by the item's total flag.
 */
class AdapterReportViewListInOut (var context: Context, var items: List<ReportItem>,
                             var clickListener : ReportView?)
    : RecyclerView.Adapter<AdapterReportViewListInOut.ReportViewListInOutHolder>() {

    class ReportViewListInOutHolder(itemView: View, clickListener: ReportView?) :
        RecyclerView.ViewHolder(itemView) {
        var currentItem: ReportItem? = null
        var unclickable = false
        init {
            itemView.findViewById<LinearLayout>(R.id.rpt_view_row).apply {
            setOnClickListener(){ // Call interface to process the click event
                if(!unclickable)
                    // Taps on the header and totals rows are dropped. Any other tap needs a
                    // non-null clickListener.
                    clickListener!!.click(currentItem)
            }}
        }
        val cell_1 = itemView.findViewById<TextView>(R.id.rpt_cell1)
        val cell_2 = itemView.findViewById<TextView>(R.id.rpt_cell2)
        val cell_3 = itemView.findViewById<TextView>(R.id.rpt_cell3)
        val cell_4 = itemView.findViewById<TextView>(R.id.rpt_cell4)
        var inout = itemView.findViewById<ImageView>(R.id.rpt_in_out)
        var narration = itemView.findViewById<TextView>(R.id.rpt_narration)


        /**
         * hideInOut and showInOut toggle the image together with cell_3's right padding: 0 when
         * hidden, 40 pixels when shown.
         */
        fun  hideInOut(){
            inout.visibility = android.view.View.GONE
            cell_3.setPadding(0,0, 0, 0)
        }

        fun  showInOut(){
            inout.visibility = android.view.View.VISIBLE
            cell_3.setPadding(0,0, 40, 0)
        }

        fun loadData(context: Context, position: Int, last: Int){
            // With 5 items last is 4, so position 4 is the totals row whatever its total flag.
            // With a single item, position 0 is both header and total, and the header branch below
            // wins.
            val isTotal = (position == last)

            cell_1.text = currentItem!!.data1
            cell_2.text = currentItem!!.data2

            // In the header row, data2 is cleared and cell_3 shows REPORT_HELPER.label instead of
            // item data.
            if(position == 0){
                cell_2.text = ""
                cell_3.text = REPORT_HELPER.label
                hideInOut()
                cell_4.visibility = android.view.View.GONE
                narration.visibility = android.view.View.GONE
            }
            else{
                // The totals row shows data3 in cell_3 without an image, fourth cell or remarks.
                if(isTotal){
                    hideInOut()
                    cell_3.text = currentItem!!.data3
                    cell_4.visibility = android.view.View.GONE
                    narration.visibility = android.view.View.GONE
                }
                else{
                // Each branch sets every visibility it relies on, because a recycled holder may
                // still carry the state of another kind of row.
                cell_4.visibility = android.view.View.VISIBLE
                    // A non-empty data3 takes precedence, and data4 is read only when data3 is
                    // empty. When both are empty, cell_3 is blank and the image is hidden.
                    if(currentItem!!.data3 != "") {
                        showInOut()
                        cell_3.text = currentItem!!.data3
                        inout.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_out))
                    }
                else{
                        if(currentItem!!.data4 == ""){
                        cell_3.text = ""
                            hideInOut()
                        }
                        else{
                            showInOut()
                            cell_3.text = currentItem!!.data4
                            inout.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_in))
                        }
                    }
                cell_4.text = currentItem!!.data5
                // An empty data6 hides the remarks line. Otherwise the line is shown with a
                // "Remarks: " prefix.
                if(currentItem!!.data6 == "")
                    narration.visibility = android.view.View.GONE
                else{
                    narration.visibility = android.view.View.VISIBLE
                    narration.text = "Remarks: " + currentItem!!.data6
                }
                }
            }
            // Only the first and last rows are bold; cell_4 is not passed here and keeps its
            // layout typeface.
            updateCell(cell_1, position, last)
            updateCell(cell_2, position, last)
            updateCell(cell_3, position, last)


            unclickable = (isTotal || position == 0)
            REPORT_HELPER.alignText(cell_1, REPORT_HELPER.data1RightAlignment || isTotal)
            REPORT_HELPER.alignText(cell_2, REPORT_HELPER.data2RightAlignment || isTotal)
            // The amount cells 3 and 4 are right-aligned in every row, regardless of
            // REPORT_HELPER's flags.
            REPORT_HELPER.alignText(cell_3, true)
            REPORT_HELPER.alignText(cell_4, true)
        }

        fun updateCell(cell: TextView, position: Int, last: Int ){
            if(position == 0 || position == last) {
                cell.typeface= Typeface.DEFAULT_BOLD

            }
            else{
                    cell.typeface = Typeface.DEFAULT
            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ReportViewListInOutHolder, position: Int) {
        holder.currentItem = items[position]
        holder.loadData(context, position, items.size-1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewListInOutHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_report_inout,
            parent, false)
        return   ReportViewListInOutHolder(itemView, clickListener)
    }

}
