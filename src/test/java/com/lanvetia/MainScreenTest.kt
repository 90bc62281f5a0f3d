/*
 * Checks MainActivity's paged feed, mood filters, search suggestions, drawer menu, offline dialog
 * and widget deep link against the test server. Each test builds a fresh activity with start() and
 * then waits on view or adapter state while the main looper runs. moodsOf reads the mood_id of
 * every video in the sheet's paged adapter, and the filter checks compare against those ids.
 */
package com.lanvetia

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.lanvetia.adapters.VideoPagedListAdapter
import com.lanvetia.ui.main.MainActivity
import com.lanvetia.util.DeepLinkAppWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * orEmpty makes an adapter with no list yet read as no moods, so the waits keep polling
     * instead of failing.
     */
    private fun moodsOf(list: RecyclerView) = (list.adapter as VideoPagedListAdapter).currentList.orEmpty().map { it.mood_id }

    @Test
    fun popularFeedIsPagedWithTheFirstRowAcrossBothColumns() {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // the 25 seed videos (and any uploaded by other tests), most viewed first: page 2 follows page 1's 20
        waitFor("both pages") { (list.adapter?.itemCount ?: 0) > 20 }
        val titles = (list.adapter as VideoPagedListAdapter).currentList!!.map { it.title }
        assertEquals("Sunset over the bay", titles.first())
        assertEquals("Quiet library", titles[24])
        val spans = (list.layoutManager as GridLayoutManager).spanSizeLookup
        // The first item spans both columns of the grid, and items 1 and 2 take one column each.
        assertEquals(listOf(2, 1, 1), (0..2).map { spans.getSpanSize(it) })
        screenshot(activity, "J1-main")
    }

    @Test
    fun moodIconsAndSpinnerFilterTheSheetVideos() {
        val activity = start()
        val videos = activity.findViewById<RecyclerView>(R.id.rv_sub_moods)
        // mood "4" by default: its sub-moods' videos
        waitFor("mood 4") { moodsOf(videos).size == 6 }
        assertEquals("Personal", activity.findViewById<TextView>(R.id.tv_mood).text.toString())
        // Mood 4 shows only videos tagged with its sub-moods 41 to 43.
        assertTrue(moodsOf(videos).all { it in listOf("41", "42", "43") })

        // the sheet opens on the six mood icons
        activity.findViewById<ImageView>(R.id.iv_all_moods).performClick()
        waitFor("the mood icons") { activity.findViewById<View>(R.id.ll_mood_choice).visibility == View.VISIBLE }
        // Mood 3 has three videos: one on the mood itself and one on each of its two sub-moods.
        activity.findViewById<ImageView>(R.id.iv_mood3).performClick()
        waitFor("mood 3") { moodsOf(videos).size == 3 }
        assertEquals("No mood", activity.findViewById<TextView>(R.id.tv_mood).text.toString())

        val spinner = activity.findViewById<Spinner>(R.id.sp_mood)
        // The spinner lists the mood's own label first and then its sub-moods.
        assertEquals(listOf("No mood", "bored", "tired"), (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) })
        spinner.setSelection(2)
        waitFor("sub-mood tired") { moodsOf(videos) == listOf("32") }
        assertEquals("tired", activity.findViewById<TextView>(R.id.tv_mood).text.toString())
        // the first entry is a pick like any other
        spinner.setSelection(0)
        waitFor("back to mood 3") { moodsOf(videos).toSet() == setOf("3", "31", "32") }
        assertEquals("No mood", activity.findViewById<TextView>(R.id.tv_mood).text.toString())
        screenshot(activity, "J2-moods")
    }

    @Test
    fun typedTextGivesSuggestionsAndSearchShowsTheResults() {
        val activity = start()
        val search = activity.findViewById<AutoCompleteTextView>(R.id.et_search)
        search.setText("dont")
        // typing pauses: the debounce timer ends
        shadowOf(activity.waitTimer).invokeFinish()
        // The typed text has no apostrophes, and the suggestion must come back with both of them.
        waitFor("suggestions with both apostrophes restored") { "don't know what's up" in activity.mSuggestions }

        // The IME search action moves to search_dest, and the results heading uses the text
        // exactly as typed.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val navController = activity.findNavController(R.id.my_nav_host_fragment)
        waitFor("search screen") { navController.currentDestination?.id == R.id.search_dest }
        val results = activity.findViewById<RecyclerView>(R.id.rvSearch)
        waitFor("results") { results.adapter?.itemCount == 1 }
        assertEquals("Videos found for dont", activity.findViewById<TextView>(R.id.tvSearch).text.toString())
        screenshot(activity, "J3-search")
    }

    @Test
    fun drawerMenuFollowsTheSignInAndLogsOut() {
        val signedOut = start()
        assertNotNull(signedOut.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_login))

        // A second activity is built after signIn, and its menu switches to the signed-in items.
        signIn()
        val activity = start()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        waitFor("signed-in menu") { menu.findItem(R.id.nav_profile) != null }
        assertNull(menu.findItem(R.id.nav_login))

        activity.onNavigationItemSelected(menu.findItem(R.id.nav_dmca))
        // The DMCA item opens an external page by URL instead of a screen inside the app.
        assertEquals("https://content-site.example/content/3", shadowOf(activity).nextStartedActivity.dataString)

        activity.onNavigationItemSelected(menu.findItem(R.id.nav_logout))
        // Logging out restarts MainActivity and leaves the preference file empty.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(app.getSharedPreferences(app.getString(R.string.prefs), 0).all.isEmpty())
    }

    @Test
    fun offlineShowsNoInternetConnection() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Setting a null active network makes the device look offline before the activity is
        // built.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        start()
        dialogWith("No Internet Connection")
    }

    @Test
    fun widgetOpensTheDeepLinkedVideo() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A widget is created and its button clicked, which starts MainActivity with a deep-link
        // intent.
        val id = widgets.createWidget(DeepLinkAppWidgetProvider::class.java, R.layout.deep_link_appwidget)
        widgets.getViewFor(id).findViewById<android.view.View>(R.id.deep_link_button).performClick()
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The deep link opens item_dest, so the video is shown inside MainActivity instead of
        // DetailActivity.
        assertEquals(R.id.item_dest, activity.findNavController(R.id.my_nav_host_fragment).currentDestination?.id)
        waitFor("the video 19133") { activity.findViewById<TextView>(R.id.tvToolbarTitle).text == "Sunset over the bay" }
        val related = activity.findViewById<RecyclerView>(R.id.rvRelated)
        waitFor("related videos") { (related.adapter?.itemCount ?: 0) == 6 }
        screenshot(activity, "J17-widget")

        // sharing the file asks for the permission, and the grant reaches the video's screen
        activity.findViewById<View>(R.id.shareVideoButton).performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        // The spread operator passes every requested permission as a vararg.
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("the share") { shadowOf(activity).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
    }
}
