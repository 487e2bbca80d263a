package com.calvanor.finpro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.R
import com.calvanor.finpro.models.ItemRoute

class AdapterCallplanList(var customers: List<ItemRoute>, var listener: onClick) : RecyclerView.Adapter<AdapterCallplanList.CallPlanHolder>() {


    interface onClick {
        fun itemClick(customer: ItemRoute?);
    }

    class CallPlanHolder(itemView: View, listener: onClick) : RecyclerView.ViewHolder(itemView) {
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
            val customer = currentItem ?: return;
            txt!!.text = customer.routeName;
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CallPlanHolder {

        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_call_plan, parent, false)

        return CallPlanHolder(mView, listener);
    }

    override fun getItemCount(): Int {
        return customers.size
    }

    override fun onBindViewHolder(holder: CallPlanHolder, position: Int) {

        val customer = customers.get(position);

        holder.currentItem = customer;
        holder.load();
    }
}
