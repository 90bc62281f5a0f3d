package com.lanvetia

import androidx.recyclerview.widget.RecyclerView
import com.lanvetia.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class MainScreenTest : AppTest() {

    @Test
    fun popularFeedIsPagedWithTheFirstRowAcrossBothColumns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        waitFor("the feed") { (list.adapter?.itemCount ?: 0) > 0 }
        screenshot(activity, "J1-main")
        assertEquals(25, list.adapter!!.itemCount)
    }
}
