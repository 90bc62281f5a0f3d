package com.lanvetia

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvetia.ui.main.MainActivity
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start command (not part of the test run): starts the API server replacement,
 * launches the launcher activity under Robolectric, prints what the screen shows and writes
 * target/screenshots/start.png.
 */
class StartApp : AppTest() {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        waitFor("the feed and its first picture") {
            list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.ivPic)?.drawable != null
        }
        println("API server replacement: ${server.url}")
        println("The screen shows:\n" + texts(activity.window.decorView).lines().filter { it.isNotBlank() }.joinToString("\n") { "  $it" })
        screenshot(activity, "start")
        println("Screenshot: target/screenshots/start.png")
    }
}
