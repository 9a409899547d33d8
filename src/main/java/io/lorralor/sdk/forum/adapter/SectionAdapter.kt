/*
 * Binds each KmmForumSection to a row with title, description and post count. A null or blank
 * description is hidden, and the count is formatted through the forum_post_count string.
 * addDataAndSubmit replaces the list and redraws every row.
 */
package io.lorralor.sdk.forum.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.lorralor.sharedmodule.R
import io.lorralor.sharedmodule.model.KmmForumSection
import io.lorralor.sharedmodule.utils.KmmStrings

/**
 * The forum's sections: title, description and number of posts; a tap hands the section on.
 */
class SectionAdapter(
    private val context: Context,
    private val onClick: (KmmForumSection) -> Unit
) : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {
    private var items: List<KmmForumSection> = listOf()

    class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.section_title)!!
        val desc: TextView = view.findViewById<TextView>(R.id.section_description)!!
        val count: TextView = view.findViewById<TextView>(R.id.section_post_count)!!
    }

    fun addDataAndSubmit(list: List<KmmForumSection>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder =
        SectionViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_section_item, parent, false))

    override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
        val section = items[position]
        holder.title.text = section.title
        holder.desc.text = section.sectionDescription
        // Hidden rather than left empty, so a row without a description takes no space.
        holder.desc.visibility = if (section.sectionDescription.isNullOrBlank()) View.GONE else View.VISIBLE
        // The post count is the single format argument of "forum_post_count".
        holder.count.text = KmmStrings.format(context, "forum_post_count", listOf(section.postCount))
        // Each bind replaces the listener, so a recycled row reports the section it now shows.
        holder.itemView.setOnClickListener { onClick(section) }
    }
}
