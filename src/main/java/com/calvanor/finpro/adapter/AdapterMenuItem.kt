/*
 * Shows a list of MenuItem entries in a RecyclerView, each row an image with two lines of text.
 * MenuItemViewHolder looks up its three views once, when it is created. onBindViewHolder copies
 * the entry at the position into those views, so rebinding a recycled row replaces all three
 * values. No click handling is set up here.
 */
package com.calvanor.finpro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.calvanor.finpro.R
import com.calvanor.finpro.models.MenuItem

class AdapterMenuItem(private val menuList: List<MenuItem>) :
    RecyclerView.Adapter<AdapterMenuItem.MenuItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.menu_item, parent, false)
        return MenuItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        val menuItem = menuList[position]
        // imageResource is used as a drawable resource id.
        holder.imageView.setImageResource(menuItem.imageResource)
        holder.textView1.text = menuItem.text1
        holder.textView2.text = menuItem.text2
    }

    override fun getItemCount() = menuList.size

    class MenuItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.menu_item_image)
        val textView1: TextView = itemView.findViewById(R.id.menu_item__text1)
        val textView2: TextView = itemView.findViewById(R.id.menu_item__text2)
    }
}
