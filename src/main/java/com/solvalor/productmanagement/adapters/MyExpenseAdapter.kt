/*
 * Backs a list of expense rows, binding each expense's status icon, amount, date, title and
 * description into a recycled or newly inflated row. A ViewHolder kept in the row's tag caches the
 * child views. One status code drives both the icon and the tooltip text shown on tap: 1, 2 and 3
 * map to pending, partial and full, and any other value maps to the error icon and the rejected
 * text. The count, item and id are all read from the expenses list, which callers can replace
 * through the public property.
 */
package com.solvalor.productmanagement.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.solvalor.productmanagement.Solvalor
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.models.MyExpense
import com.solvalor.productmanagement.widgets.RajTextView
import it.sephiroth.android.library.tooltip.Tooltip
import java.util.Locale

class MyExpenseAdapter(var expenses: ArrayList<MyExpense>,
                       private val context: Context?) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val inflater = LayoutInflater.from(context)
        val viewHolder: ViewHolder
        val view: View

        // A null convertView means there is no row to reuse, so a new one is inflated without
        // attaching it to the parent and its holder is stored as the tag; otherwise the holder
        // stored earlier is cast back.
        if (convertView == null) {
            view = inflater.inflate(R.layout.expenses_adapter, parent, false)
            viewHolder = ViewHolder(view)
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = convertView.tag as ViewHolder
        }

        val status = expenses[position].statusIcon

        when {
            status == 1 -> viewHolder.iStatus.setImageResource(R.drawable.ic_pending)
            status == 2 -> viewHolder.iStatus.setImageResource(R.drawable.ic_warning)
            status == 3 -> viewHolder.iStatus.setImageResource(R.drawable.ic_check_circle)
            else -> viewHolder.iStatus.setImageResource(R.drawable.ic_error)
        }

        // Locale.ENGLISH keeps a decimal point whatever the device locale is, so an amount of
        // 12.345 shows as 12.3.
        viewHolder.tAmount.text = String.format(Locale.ENGLISH, "%.1f", expenses[position].amount)
        viewHolder.tDate.text = Solvalor.longToDateOnly(context!!, expenses[position].date)
        viewHolder.tTitle.text = expenses[position].title
        viewHolder.tDesc.text = expenses[position].description

        //tapping the row shows a tooltip describing the payment status
        view.setOnClickListener {

            // The status captured when the row was bound picks the message, so the text always
            // matches the icon set above.
            val msg: String = when {
                status == 1 -> context.getString(R.string.pending_payment)
                status == 2 -> context.getString(R.string.partial_payment)
                status == 3 -> context.getString(R.string.full_payment)
                else -> context.getString(R.string.rejected_payment)
            }

            showTooltip(msg, view)
        }
        return view
    }

    fun showTooltip(message: String, where: View) {

        // Anchors the tooltip above the tapped row; touches inside or outside it close it without
        // consuming the touch.
        val tooltip = Tooltip.make(
                context,
                Tooltip.Builder(101)
                        .anchor(where, Tooltip.Gravity.TOP)
                        .closePolicy(Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 3000)
                        .activateDelay(800)
                        .showDelay(300)
                        .text(message)
                        .maxWidth(500)
                        .withArrow(true)
                        .withOverlay(true)
                        .typeface(Solvalor.BOLD)
                        .floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
                        .build()
        )

        tooltip.show()
    }

    /**
     * Looks up each child view once per inflated row; the !! calls throw if the expenses_adapter
     * layout lacks any of these ids.
     */
    class ViewHolder(view: View) {

        val iStatus = view.findViewById<ImageView>(R.id.status_icon)!!
        val tAmount = view.findViewById<RajTextView>(R.id.amount)!!
        val tDate = view.findViewById<RajTextView>(R.id.date)!!
        val tTitle = view.findViewById<RajTextView>(R.id.title)!!
        val tDesc = view.findViewById<RajTextView>(R.id.description)!!

    }

    override fun getItem(position: Int): Any {
        return expenses[position]
    }

    override fun getItemId(position: Int): Long {
        // The expense's own id, widened to Long, serves as the row id.
        return expenses[position].id.toLong()
    }

    override fun getCount(): Int {
        return expenses.size
    }
}
