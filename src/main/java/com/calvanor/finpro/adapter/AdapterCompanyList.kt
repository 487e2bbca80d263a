/*
 * Shows a list of ItemCompany values as item_company rows with the company name and, for end
 * users, a colored request-status label. Each holder keeps the bound company, and the name, code
 * and container views all report it to the same click listener. onBindViewHolder sets currentItem
 * before calling load, which reads the global US_END_USER flag to decide whether the status label
 * is shown.
 */
package com.calvanor.finpro.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvanor.finpro.R
import com.calvanor.finpro.US_END_USER
import com.calvanor.finpro.models.ItemCompany

class AdapterCompanyList(var companyList: List<ItemCompany>, var listener: onClick) : RecyclerView.Adapter<AdapterCompanyList.AdapterCompanyHolder>() {

    interface onClick {
        fun click(company: ItemCompany?);
    }

    class AdapterCompanyHolder(itemView: View, listener: onClick) : RecyclerView.ViewHolder(itemView) {
        /**
         * Read at click time, so a recycled row reports the company most recently bound to it; it
         * is null before the first bind.
         */
        var currentItem: ItemCompany? = null
        var name: TextView? = null;
        var code: TextView? = null;

        /**
         * Three separate targets are wired so that a tap on the name, the code or the surrounding
         * container behaves the same.
         */
        init {
            itemView.findViewById<TextView>(R.id.cmp_itm_name).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener.click(currentItem);
                }
            })
            itemView.findViewById<TextView>(R.id.cmp_itm_code).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener.click(currentItem);
                }
            })
            itemView.findViewById<LinearLayout>(R.id.cmp_itm_cnt).setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    listener.click(currentItem);
                }
            })

            name = itemView.findViewById(R.id.cmp_itm_name);
            code = itemView.findViewById(R.id.cmp_itm_code);
        }

        fun load() {
            val company = currentItem ?: return;
            name!!.text = company.companyName;
            if (US_END_USER) {
                code!!.visibility = View.VISIBLE;
                // The status is turned into a string before trimming and upper-casing, so padded
                // or lowercase values still match. For example, " r" becomes R and shows Request
                // Rejected in the delete color, while a null status becomes NULL and falls through
                // to Request not send.
                var tx = "${company.requestStatus}";

                tx= tx.trim().toUpperCase();

                if (tx == "R") {
                    code!!.setTextColor(itemView.resources.getColor(R.color.btn_delete))
                    code!!.text = "Request Rejected"
                } else if (tx == "A") {
                    code!!.setTextColor(itemView.resources.getColor(R.color.btn_send))
                    code!!.text = "Request Accepted"
                } else if (tx == "1") {
                    code!!.setTextColor(itemView.resources.getColor(R.color.btn_send))
                    code!!.text = "Registered"
                } else if (tx == "P") {
                    code!!.setTextColor(itemView.resources.getColor(R.color.card_forecolor))
                    code!!.text = "Request sent"
                } else {
                    code!!.setTextColor(itemView.resources.getColor(R.color.card_forecolor))
                    code!!.text = "Request not send"
                }

            } else {
                // Users who are not end users never see the label, and GONE also removes its
                // layout space.
                code!!.visibility = View.GONE;
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterCompanyHolder {
        val mView = LayoutInflater.from(parent.context).inflate(R.layout.item_company, parent, false)
        return AdapterCompanyHolder(mView, listener);
    }

    override fun getItemCount(): Int {
        return companyList.size
    }

    override fun onBindViewHolder(holder: AdapterCompanyHolder, position: Int) {
        val company = companyList.get(position);
        holder.currentItem = company;
        holder.load();
    }
}
