/*
 * Feeds an ExpandableListView from a list of group labels and a map from each label to its child
 * labels. Every lookup goes by position into groupList and then by that label into collection.
 * Both row methods go through label, which reuses the row the list hands back or inflates a new
 * one, and then sets its single text view.
 */
package com.lanvetia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

/**
 * Groups are the mood names and the children of a group are collection[group]; getGroup and
 * getChild return those Strings.
 */
class ExpandableListAdapter(
    private val context: Context,
    private val groupList: List<String>,
    private val collection: Map<String, List<String>>
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = groupList.size

    /**
     * A label with no entry in collection counts zero children, so its group shows empty instead
     * of throwing.
     */
    override fun getChildrenCount(groupPosition: Int): Int = collection[groupList[groupPosition]]?.size ?: 0

    override fun getGroup(groupPosition: Int): Any = groupList[groupPosition]

    /**
     * Unlike getChildrenCount, getValue throws for a label missing from collection. The list only
     * asks for child positions below the count, and that count is zero for such a label.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any =
        collection.getValue(groupList[groupPosition])[childPosition]

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids restart at 0 in every group, so the first child of each group has id 0 and ids are
     * unique only within a group. hasStableIds returns false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View =
        label(convertView, parent, android.R.layout.simple_expandable_list_item_1, getGroup(groupPosition) as String)

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View =
        label(convertView, parent, android.R.layout.simple_list_item_1, getChild(groupPosition, childPosition) as String)

    private fun label(convertView: View?, parent: ViewGroup?, layout: Int, text: String): View {
        // A new row is inflated with attachToRoot false, because the list adds the returned view
        // to parent itself.
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        // Both platform layouts used here hold a TextView with id text1, and that is the only view
        // this adapter sets.
        view.findViewById<TextView>(android.R.id.text1).text = text
        return view
    }
}
