/*
 * Binds each product to a row that shows its serial code, an auto-complete field filled from that
 * product's own category list, and a remove button. Rows are reused through a ViewHolder kept in
 * the row's tag. Each bind rebuilds the category adapter and reassigns both listeners, so a reused
 * row never keeps the previous product's categories or handlers. Removing a product edits the
 * shared products list directly.
 */
package com.solvalor.productmanagement.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import com.solvalor.productmanagement.R
import com.solvalor.productmanagement.models.Product
import com.solvalor.productmanagement.widgets.RajAutoCompleteTextView
import com.solvalor.productmanagement.widgets.RajButton
import com.solvalor.productmanagement.widgets.RajTextView

class ProductAdapter(var products: ArrayList<Product>,
                     private val context: Context?) : BaseAdapter() {

    var selectedCategory = ""

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val inflater = LayoutInflater.from(context)

        val viewHolder: ViewHolder
        val views: View

        if (convertView == null) {
            views = inflater.inflate(R.layout.single_out_list_item, parent, false)
            viewHolder = ViewHolder(views)
            views.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            views = convertView
        }

        viewHolder.tSerialCode.text = products[position].serial
        val categories = products[position].category
        val catAdapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_1, categories)
        viewHolder.sCategory.setAdapter(catAdapter)

        // Showing the dropdown as soon as the field gains focus lets the user pick a category
        // without typing.
        viewHolder.sCategory.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                viewHolder.sCategory.showDropDown()
            }
        }

        viewHolder.bRemove.setOnClickListener {
            // Removes the product at the position captured when this row was bound; later products
            // shift down by one, so removing position 1 from three products leaves two and moves
            // the former third to position 1.
            products.removeAt(position)
            notifyDataSetChanged()
        }

        return views
    }

    override fun getItem(position: Int): Any {
        return products[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return products.size
    }

    class ViewHolder(view: View) {

        var sCategory = view.findViewById<RajAutoCompleteTextView>(R.id.spin_product_category)!!
        var tSerialCode = view.findViewById<RajTextView>(R.id.serial_no)!!
        var bRemove = view.findViewById<RajButton>(R.id.remove_item)!!

    }
}
