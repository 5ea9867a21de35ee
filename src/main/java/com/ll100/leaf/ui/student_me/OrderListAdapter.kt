/*
 * Shows orders one row each, with creation date, product name, quantity, price, remark and status
 * text. onCreateViewHolder inflates the row, and the holder looks up its views once.
 * onBindViewHolder fills those views for the order at that position. It sets the price and remark
 * visibility in both branches, so a recycled row does not keep the previous order's state.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.model.MemberOrder
import com.ll100.leaf.utils.DateFormatter
import java.math.BigDecimal

class OrderListAdapter(private val orders: List<MemberOrder>, private val context: Context) : RecyclerView.Adapter<OrderListAdapter.OrderViewHolder>() {

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orders[position]
        // createdAt is asserted non-null here, so every order shown must carry a creation date.
        holder.createdAt.text = DateFormatter.formatDate(order.createdAt!!, DateFormatter.getDatePattern())
        holder.commodityName.text = order.productName
        // compareTo ignores scale, unlike equals, so "0" and "0.00" both count as free and hide
        // the price row. totalPrice must be a numeric string for BigDecimal to parse it.
        if (BigDecimal(order.totalPrice).compareTo(BigDecimal.ZERO) == 0) {
            holder.priceLayout.visibility = View.GONE
        } else {
            holder.priceLayout.visibility = View.VISIBLE
            // A totalPrice of "12.50" shows as "¥12.50".
            holder.totalPrice.text = "¥" + order.totalPrice
        }

        // A quantity of 3 shows as "x 3".
        holder.commodityQuantity.text = "x " + order.quantity
        // The remark is made visible only when present and hidden otherwise, so a recycled
        // holder does not keep a previous row's remark.
        if (order.remark != null) {
            holder.remark.visibility = View.VISIBLE
            holder.remark.text = order.remark
        } else {
            holder.remark.visibility = View.GONE
            holder.remark.text = ""
        }
        // Paid and finished orders get the gray date color, and other statuses leave the text
        // color unchanged.
        if (order.status == "paid") {
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        } else if (order.status == "finished") {
            holder.status.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        }
        holder.status.text = order.statusText
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.member_subscriptions_item, parent, false)
        return OrderViewHolder(view)
    }

    inner class OrderViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val commodityName: TextView
        val createdAt: TextView
        val totalPrice: TextView
        val remark: TextView
        val status: TextView
        val commodityQuantity: TextView
        val priceLayout: LinearLayout

        init {
            commodityName = convertView.findViewById(R.id.member_subscription_commodity_name)
            createdAt = convertView.findViewById(R.id.member_subscription_created_at)
            totalPrice = convertView.findViewById(R.id.member_subscription_total_price)
            remark = convertView.findViewById(R.id.member_subscription_remark)
            status = convertView.findViewById(R.id.member_subscription_status)
            commodityQuantity = convertView.findViewById(R.id.member_subscription_commodity_quantity)
            priceLayout = convertView.findViewById(R.id.price_layout)
        }
    }
}
