/*
 * Lists ItemInventory records in a RecyclerView and forwards row taps to the given
 * onClickListener. Each row shows name, stock, sales rate and manufacturer, plus a colour swatch
 * for the stock level. onBindViewHolder puts the item at the position into the holder's
 * currentItem and calls load. load fills the text, then applies the string codes held in
 * stockColor and showStock.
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
import com.calvanor.finpro.models.ItemInventory

class AdapterInventoryList(
    var parent: Context,
    var items:List<ItemInventory>?,
    var listener: onClickListener) : RecyclerView.Adapter<AdapterInventoryList.InventoryListHolder>() {

    class InventoryListHolder(itemView: View, listener: onClickListener?) : RecyclerView.ViewHolder(itemView){
        var currentItem: ItemInventory? = null
        lateinit var item:TextView
        lateinit var stock:TextView
        lateinit var stockColor:TextView
        lateinit var rate:TextView
        lateinit var cmp:TextView
        init {
            val layout = itemView.findViewById<LinearLayout>(R.id.item_inventory)
            // currentItem is read at click time, so a reused holder reports the item it was last
            // bound to.
            layout.setOnClickListener { listener!!.click(currentItem) }
            item = itemView.findViewById(R.id.inv_itm_name)
            stock = itemView.findViewById(R.id.inv_itm_stock)
            stockColor = itemView.findViewById(R.id.inv_itm_stock_color)
            rate = itemView.findViewById(R.id.inv_itm_rate)
            cmp = itemView.findViewById(R.id.inv_itm_company)
        }

        fun load() {
            // Nothing is written when no item is bound.
            if (currentItem == null){return}
            item.text = currentItem!!.itemName
            stock.text = currentItem!!.stock
            rate.text = currentItem!!.salesRate
            cmp.text = currentItem!!.manfacturerName

            // showStock "3" hides the stock figure
            if (currentItem!!.showStock == "3"){
                // Only the text is cleared here. The swatch below is still coloured, so showStock
                // "3" keeps the level colour visible.
                stock.text = ""
            }

            // The codes map as "0" low, "1" moderate and "2" enough. Any other value, null
            // included, falls through to excess.
            if (currentItem!!.stockColor == "0"){
                stockColor.setBackgroundColor(itemView.resources.getColor(R.color.stock_low))
            }else if (currentItem!!.stockColor == "1"){
                stockColor.setBackgroundColor(itemView.resources.getColor(R.color.stock_moderate))
            }else if (currentItem!!.stockColor == "2"){
                stockColor.setBackgroundColor(itemView.resources.getColor(R.color.stock_enough))
            }else {
                stockColor.setBackgroundColor(itemView.resources.getColor(R.color.stock_excess))
            }
            // showStock "2" hides the stock level colour
            if (currentItem!!.showStock == "2"){
                // This check runs after the level colour is chosen, so it overrides it. For
                // example, stockColor "0" with showStock "2" ends with card_backcolor, not
                // stock_low.
                stockColor.setBackgroundColor(itemView.resources.getColor(R.color.card_backcolor))
            }
        }
    }

    /**
     * The host implements this to receive the tapped item. The item is null if the row was tapped
     * before any bind.
     */
    interface onClickListener{
        fun click(item: ItemInventory?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InventoryListHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_inventory,parent,false)
        return InventoryListHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun onBindViewHolder(holder: InventoryListHolder, position: Int) {
        // The item must be assigned before load, because load reads only currentItem.
        holder.currentItem = items!![position]
        holder.load()
    }
}
