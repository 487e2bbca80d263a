/*
 * Shows ordered items in a RecyclerView in one of two modes chosen by `option`. In option mode
 * each row shows the parent item's sales rate and stock with a stock-level colour, hides the edit,
 * cancel, rate and discount views, and a tap anywhere on the row reports `edit`. Otherwise each
 * row shows the ordered quantity, rate and discount, and its edit and cancel buttons report to the
 * listener. Binding stores the item and position on the holder before `load` draws it, and the
 * click handlers read those stored values at tap time.
 */
package com.calvanor.finpro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.R
import com.calvanor.finpro.formatAmount
import com.calvanor.finpro.formatQty
import com.calvanor.finpro.toDouble
import com.calvanor.finpro.models.ItemOrdered

class AdapterOrderedItem(
    var option: Boolean = false,
    var items: MutableList<ItemOrdered>,
    var listener: onClick
) : RecyclerView.Adapter<AdapterOrderedItem.AdapterOrderedItemHolder>() {
    /**
     * Each callback gets the holder's mode flag, the item bound when the tap happens and that
     * item's adapter position.
     */
    interface onClick {
        fun edit(isOption: Boolean, item: ItemOrdered?, index: Int)
        fun remove(isOption: Boolean, item: ItemOrdered?, index: Int)
    }
    class AdapterOrderedItemHolder(
        isOption: Boolean,
        itemView: View,
        listener: onClick): RecyclerView.ViewHolder(itemView) {
        /**
         * Both fields are assigned by onBindViewHolder, so a reused holder reports its latest
         * binding.
         */
        var currentItem: ItemOrdered? = null
        var index: Int = 0
        init {
            if(isOption){
                // Moving the guideline to 100% pushes it to the far edge of the row; the params
                // are assigned back so the view lays out again with the new value.
                itemView.findViewById<Guideline>(R.id.bs_summary_gd_1)
                    .apply {
                        val params = (this.layoutParams as ConstraintLayout.LayoutParams)
                            .also { it.guidePercent = 1F }
                        this.layoutParams = params
                    }
                itemView.findViewById<TextView>(R.id.itm_ord_itm_qty_lbl).apply { text = "Stock Qty :" }
                itemView.findViewById<Button>(R.id.itm_ord_itm_edit).apply { visibility = View.GONE }
                itemView.findViewById<Button>(R.id.itm_ord_itm_edit).apply { visibility = View.GONE }
                itemView.findViewById<Button>(R.id.itm_ord_itm_cancel).apply { visibility = View.GONE }
                itemView.findViewById<TextView>(R.id.itm_ord_itm_rate_lbl).apply { visibility = View.GONE }
                itemView.findViewById<TextView>(R.id.itm_ord_discount).apply { visibility = View.GONE }

                itemView.findViewById<TextView>(R.id.itm_ord_itm_rate).apply { visibility = View.GONE }
                itemView.findViewById<ConstraintLayout>(R.id.itm_ord_container)
                    .apply {
                        // The item is passed as is, so a tap on a row that has not yet been bound
                        // sends null.
                        setOnClickListener { listener.edit(isOption, currentItem, index) }
                    }
            }
            else {
                with(itemView){
                    findViewById<Button>(R.id.itm_ord_itm_edit)
                        .apply {
                            setOnClickListener {
                                // Taps on an unbound row do nothing because of the null check.
                                currentItem?.let { listener.edit(isOption, it, index) }
                            }
                        }
                    findViewById<Button>(R.id.itm_ord_itm_cancel)
                        .apply {
                            setOnClickListener {
                                currentItem?.let { listener.remove(isOption, it, index) }}
                        }
                }
            }
        }
        /**
         * Does nothing while no item is bound, and throws if the bound item has no parent.
         */
        fun load(option: Boolean){
            if(currentItem==null) return
            val mainItem = currentItem!!.parent!!
            with<View, Unit>(itemView){
                findViewById<TextView>(R.id.itm_ord_itm_name).text = mainItem.itemName
                findViewById<TextView>(R.id.itm_ord_itm_unit).text =
                    currentItem?.unit
                findViewById<TextView>(R.id.itm_ord_discount).apply {
                    // A discount of exactly 0.0 leaves the label empty; any other value shows it
                    // formatted as a percentage.
                    text = if(currentItem!!.discount == 0.0) ""
                                else "Disocunt(" + formatAmount(currentItem!!.discount) + "%)"
                }

                // A rate control of "HD" replaces the rate with asterisks; in both branches the
                // mask is written after the real rate, so it wins.
                val noPrice = mainItem.rateControl.toString() == "HD"
                if(option){
                    findViewById<TextView>(R.id.itm_ord_itm_rate).text = mainItem.salesRate
                    findViewById<TextView>(R.id.itm_ord_itm_qty).text = mainItem.stock
                    if(noPrice) findViewById<TextView>(R.id.itm_ord_itm_rate).text = "*****"
                    val stockColor = mainItem.stockColor
                    findViewById<TextView>(R.id.itm_ord_stock_color)
                        .apply{
                            // A `showStock` of "3" blanks the quantity and unit text but still
                            // colours the badge.
                            if(mainItem.showStock == "3") {
                                itemView.findViewById<TextView>(R.id.itm_ord_itm_qty).text = ""
                                itemView.findViewById<TextView>(R.id.itm_ord_itm_unit).text = ""
                            }

                            // The codes "0", "1" and "2" map to low, moderate and enough stock,
                            // and any other value, null included, gets the excess colour.
                            if(stockColor == "0")
                                setBackgroundColor(itemView.resources.getColor(R.color.stock_low))
                            else if(stockColor == "1")
                                setBackgroundColor(itemView.resources.getColor(R.color.stock_moderate))
                            else if(stockColor == "2")
                                setBackgroundColor(itemView.resources.getColor(R.color.stock_enough))
                            else setBackgroundColor(itemView.resources.getColor(R.color.stock_excess))
                            // This runs last, so a `showStock` of "2" overrides whichever stock
                            // colour was just set.
                            if(mainItem.showStock == "2") setBackgroundColor(itemView.resources.getColor(R.color.card_backcolor))
                        }
                }else{
                    findViewById<TextView>(R.id.itm_ord_itm_qty).text =
                        formatQty(currentItem!!.qty, mainItem.stock)
                    // The quantity is parsed back from the text just displayed, so every bind
                    // rewrites the model's `qty` with the value as `formatQty` rendered it.
                    currentItem!!.qty= findViewById<TextView>(R.id.itm_ord_itm_qty).text.toString().toDouble()
                    findViewById<TextView>(R.id.itm_ord_itm_rate).text = formatAmount(currentItem!!.rate)
                    if(noPrice) {
                        findViewById<TextView>(R.id.itm_ord_itm_rate).text = "*****"
                    }
                }
            }

        }
    }

    /**
     * The holder captures `option` and `listener` as they are now, so its click wiring does not
     * follow later changes to these fields.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterOrderedItemHolder {
        return AdapterOrderedItemHolder(
            option,
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_orderd_item,
                parent,
                false),
            listener
        )
    }
    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: AdapterOrderedItemHolder, position: Int) {
        // The item and position must be set before `load`, which returns early while `currentItem`
        // is null.
        holder.currentItem = items[position]
        holder.index = position
        holder.load(option)
    }
}
