/*
 * Shows each school class as one row labelled with its school name and full name, and opens
 * ClazzActivity for the tapped class. onCreateViewHolder inflates the row layout, the holder looks
 * up the name view once, and onBindViewHolder fills that view and sets the click listener for the
 * row at that position. The class list is only read, by index and size, and never changed here.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_english.R
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.ui.common.school.ClazzActivity
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.newTask

class ClazzListAdapter(private val clazzs: List<SchoolClass>, val context: Context) : RecyclerView.Adapter<ClazzListAdapter.ClazzViewHolder>() {

    inner class ClazzViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView

        init {
            nameView = itemView.findViewById(R.id.student_clazz_item_name)
        }
    }

    override fun onBindViewHolder(holder: ClazzViewHolder, position: Int) {
        val clazz = clazzs[position]
        // A class whose school name is "A" and whose full name is "B" shows as "A B".
        holder.nameView.text = clazz.school.name + " " + clazz.fullname

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The class goes to ClazzActivity as the "clazz" extra. newTask adds
                // FLAG_ACTIVITY_NEW_TASK, so the launch also works when the adapter was given a
                // non-Activity context, and FLAG_ACTIVITY_BROUGHT_TO_FRONT is added on top of it.
                context.startActivity(context.intentFor<ClazzActivity>("clazz" to clazz).newTask().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
        })
    }

    override fun getItemCount(): Int {
        return clazzs.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClazzViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.student_container_clazz_item, parent, false)
        return ClazzViewHolder(view)
    }
}
