package com.lanvetia.util

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

open class SmartNestedScrollView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    NestedScrollView(context, attrs, defStyle) {


    /**
     * A child that contains a RecyclerView is measured with the parent's width spec
     * and at the height it wants (unspecified mode).
     */
    override fun measureChildWithMargins(
        child: View?,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int
    ) {
        // Any child with a RecyclerView anywhere in its subtree gets this special measurement.
        // widthUsed and heightUsed are ignored here.
        if (findNestedRecyclerView(child) != null) {
            // A non-null search result implies child is non-null. The child's params must be
            // MarginLayoutParams, or the cast throws.
            val margins = child!!.layoutParams as MarginLayoutParams
            // UNSPECIFIED lets the child take its full height, so the whole content scrolls; the
            // size passed, the sum of the vertical margins, is only a hint.
            val childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(margins.topMargin + margins.bottomMargin, MeasureSpec.UNSPECIFIED)
            child.measure(parentWidthMeasureSpec, childHeightMeasureSpec)
        } else {
            super.measureChildWithMargins(
                child,
                parentWidthMeasureSpec,
                widthUsed,
                parentHeightMeasureSpec,
                heightUsed
            )
        }
    }
    // Depth-first search that returns the first RecyclerView found, the view itself included.
    // Returns null for a null view or a non-group leaf.
    private fun findNestedRecyclerView(view: View?): RecyclerView? {
        if (view is RecyclerView)
            return view

        if (view is ViewGroup) {
            for (idx in 0 until view.childCount) {
                val resView = findNestedRecyclerView(view.getChildAt(idx))
                if (resView != null)
                    return resView
            }
        }
        return null
    }
}
