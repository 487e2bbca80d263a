/*
 * Lays dashboard items out two per table row: callers register items, then call initiateDashItem
 * once per card slot in order. Each call fills the next card; the first call past the last item
 * finishes the layout, and every later call hides its row. Adding an item resets the position so
 * the slots are filled again from the first item.
 */
package com.calvanor.finpro.models

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class DashboardLoader {

    var context: AppCompatActivity
    private val dashboardItems = mutableListOf<DashboardItem>()
    private var index:Int=0
    private var clear:Boolean=false
    var previous:CardView? = null
    constructor(context: AppCompatActivity){
        this.context=context
    }

    fun addItem(intent:Intent,  label:String, image:Int)= addItem(intent,label,image,null)
    fun addItem(intent:Intent,  label:String, image:Int,report: ReportItemMenuList?){
        // Resetting index and clear makes the next initiateDashItem pass start from the first
        // item.
        index=0
        clear=false
        val dashboardItem= DashboardItem(context,intent,label,image)
        dashboardItem.report=report
        dashboardItems.add(dashboardItem)
    }

    fun addItem(label:String,image:Int,url:String,leftHeader:String, rightHeader:String){
        index=0
        clear=false
        val dashboardItem= DashboardItem(context,null,label,image)
        dashboardItem.url=url
        dashboardItem.leftHeader=leftHeader
        dashboardItem.rightHeader=rightHeader
        dashboardItems.add(dashboardItem)
    }

    fun initiateDashItem(row:TableRow, card:CardView, icon:ImageView, label: TextView){
        if(clear) {
            row.visibility= View.GONE
            return
        }

        if(index<dashboardItems.size){
            // Remembered so that an odd final item can be widened to fill its row.
            previous=card
            val layoutParams=card.layoutParams as LinearLayout.LayoutParams
            layoutParams.weight=1.0f
            card.layoutParams=layoutParams
            row.visibility= View.VISIBLE
            card.visibility= View.VISIBLE
            dashboardItems[index].load(card,icon,label)
            index++
        }else {
            clear=true
            // Example: 3 items fill slots 0 to 2; at slot 3 index is 3, so card 2 gets weight 2
            // and slot 3's card is hidden. With 4 items, slot 4's whole row is hidden instead.
            if(index%2==1){
                // odd count: the last card of the row takes the whole width
                if(previous!=null){
                    val previousParams=previous!!.layoutParams as LinearLayout.LayoutParams
                    previousParams.weight=2f
                    // marginEnd needs API 17; on older versions the margin is left unchanged.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        previousParams.marginEnd=0
                    }
                    previous!!.layoutParams=previousParams
                    previous=null;
                }
                card.visibility= View.GONE
            }else{
                previous=null;
                row.visibility= View.GONE
            }
        }

    }
  
}
