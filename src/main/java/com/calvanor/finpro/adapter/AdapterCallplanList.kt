/*
 * Shows a list of ItemRoute values as item_call_plan rows, each showing the route name with a
 * button that reports the row's route to the onClick listener. onBindViewHolder stores the route
 * in the holder before calling load, and the click handler reads it at click time, so recycled
 * rows report their current route.
 */
package com.calvanor.finpro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.R
import com.calvanor.finpro.models.ItemRoute

class AdapterCallplanList(var routes: List<ItemRoute>, var listener: onClick) : RecyclerView.Adapter<AdapterCallplanList.CallPlanHolder>() {


    interface onClick {
        fun itemClick(route: ItemRoute?);
    }

    class CallPlanHolder(itemView: View, listener: onClick) : RecyclerView.ViewHolder(itemView) {
        /**
         * Null until the first bind, so a click before then passes null to itemClick.
         */
        var currentItem: ItemRoute? = null
        var txt: TextView? = null;


        init {
            itemView.findViewById<Button>(R.id.lst_cp_btn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener.itemClick(currentItem);
                }

            })

            txt = itemView.findViewById(R.id.lst_cp_txt);


        }

        fun load() {
            // Leaves the text unchanged while no route is bound.
            val route = currentItem ?: return;
            txt!!.text = route.routeName;
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallPlanHolder {

        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_call_plan, parent, false)

        return CallPlanHolder(mView, listener);
    }

    override fun getItemCount(): Int {
        return routes.size
    }

    override fun onBindViewHolder(holder: CallPlanHolder, position: Int) {

        val route = routes.get(position);

        holder.currentItem = route;
        holder.load();
    }
}
