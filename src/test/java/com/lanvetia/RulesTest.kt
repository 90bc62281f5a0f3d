/*
 * Tests app behaviour under Robolectric against the API server replacement: paging in
 * LanvetiaDataSource, mood parsing and lookups in MainActivity and MainViewModel, measuring in
 * SmartNestedScrollView, clearing pictures when adapters rebind, and the Authorization header that
 * LanvetiaClient sends. Most data arrives asynchronously, so each test captures it in a callback
 * or observer and polls with the inherited waitFor before asserting values from the seed data. The
 * moods() and pages() helpers wrap that capture-and-poll pattern, and signIn supplies a token for
 * the signed-in case.
 */
package com.lanvetia

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList
import androidx.paging.PositionalDataSource
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.lanvetia.adapters.VideoListAdapter
import com.lanvetia.adapters.VideoPagedListAdapter
import com.lanvetia.data.LanvetiaDataSource
import com.lanvetia.data.LanvetiaRepository
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.rest.LanvetiaClient
import com.lanvetia.rest.LanvetiaInterface
import com.lanvetia.ui.main.MainActivity
import com.lanvetia.ui.main.MainViewModel
import com.lanvetia.util.SmartNestedScrollView
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class RulesTest : AppTest() {

    /**
     * Returns the first non-null value of the repository's mood LiveData; the !! relies on waitFor
     * returning only once the condition holds, and the forever observer is never removed.
     */
    private fun moods(): List<MoodData> {
        val moods = LanvetiaRepository(app).getMoods()
        var value: List<MoodData>? = null
        moods.observeForever { value = it }
        waitFor("the moods") { value != null }
        return value!!
    }

    /** Loads the first page, then the page after it, as the paged list asks for them. */
    private fun pages(source: LanvetiaDataSource): List<List<VideoData>> {
        val pages = mutableListOf<List<VideoData>>()
        var next: Int? = null
        // Only the key-only onResult records data; the overload with position and totalCount does
        // nothing, so the test expects the source to call the key-only form.
        source.loadInitial(PageKeyedDataSource.LoadInitialParams(20, true), object : PageKeyedDataSource.LoadInitialCallback<Int, VideoData>() {
            override fun onResult(data: List<VideoData>, position: Int, totalCount: Int, previousPageKey: Int?, nextPageKey: Int?) = Unit
            override fun onResult(data: List<VideoData>, previousPageKey: Int?, nextPageKey: Int?) {
                pages += data
                next = nextPageKey
            }
        })
        // next stays null until the first page reports a next key, so this wait also depends on a
        // key being given for page 2.
        waitFor("page 1") { next != null }
        source.loadAfter(PageKeyedDataSource.LoadParams(next!!, 20), object : PageKeyedDataSource.LoadCallback<Int, VideoData>() {
            override fun onResult(data: List<VideoData>, adjacentPageKey: Int?) {
                pages += data
                next = adjacentPageKey
            }
        })
        // This counts onResult calls, not items, so an empty second page still completes the wait.
        waitFor("page 2") { pages.size == 2 }
        // Every caller, including the 8-video case where both pages together hold only 8 items,
        // expects key 3 after page 2, so the key follows the page number whatever the result
        // count.
        assertEquals(3, next)
        return pages
    }

    @Test
    fun dataSourceAsksForEachPageOnceAndPrefersMyVideosThenMoodsThenSearch() {
        val popular = pages(LanvetiaDataSource("", null, null, null))
        assertEquals(20, popular[0].size)
        // [1][4] is the 25th video overall: 20 on page 1, then index 4 of page 2.
        assertEquals("Quiet library", popular[1][4].title)
        // Ids are unique across both pages, so page 2 repeats nothing from page 1.
        assertEquals(popular.flatten().size, popular.flatten().map { it.id }.distinct().size)

        // The mood list "31,32," uses the trailing-comma form that loadMood returns; with both
        // moods and "Sunset" given, every result belongs to one of the two moods.
        val moodOverSearch = pages(LanvetiaDataSource("", "31,32,", null, "Sunset")).flatten()
        assertEquals(listOf("31", "32", "31"), moodOverSearch.map { it.mood_id })

        val token = signIn("cat@example.com", "secret3")
        // With a signed-in token and the final flag set, all 8 results belong to the user, even
        // though mood and search arguments are also passed.
        val mine = pages(LanvetiaDataSource(token, "31,", null, "Sunset", true)).flatten()
        assertEquals(8, mine.count { it.user_name == "catkim" })
        assertEquals(8, mine.size)
    }

    @Test
    fun moodsParseIntoNamesAndSubMoodsAndLoadMoodSortsThem() {
        val moods = moods()
        assertEquals(listOf("1", "2", "3", "4", "5", "6"), moods.map { it.id })
        // Sub-moods are a map from id to label, so this equality check ignores their order.
        assertEquals(MoodData("4", "Personal", hashMapOf("41" to "like nostalgic", "42" to "like romantic", "43" to "like dreamy")), moods[3])

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the moods") { activity.arrayListSubMoods.isNotEmpty() }
        // For "5", loadMood returns each sub-mood id followed by a comma and fills two
        // index-aligned lists, each starting with the parent (name or id) followed by its
        // sub-moods.
        assertEquals("51,52,", activity.loadMood("5"))
        assertEquals(listOf("Action", "brave", "sporty"), activity.arrayListSubMoods)
        assertEquals(listOf("5", "51", "52"), activity.arrayListSubMoodIds)
        // An unknown mood gives an empty string.
        assertEquals("", activity.loadMood("9"))
    }

    @Test
    fun subMoodsTakeTheirParentsColourAndImage() {
        val moods = moods()
        val viewModel = MainViewModel(app)
        // Sub-mood "52" resolves to the colour of its parent, 5; the unknown id "99" falls back to
        // whiteColor.
        assertEquals(R.color.mood_action, viewModel.colorForMoodID("52", moods))
        assertEquals(R.color.mood_hyper, viewModel.colorForMoodID("6", moods))
        assertEquals(R.color.whiteColor, viewModel.colorForMoodID("99", moods))
        assertEquals(R.drawable.mood_hyper, viewModel.getImageForMoodID(moods, "62").value)
        // moodValue and parentMoodName are set as a side effect of getImageForMoodID("62") above,
        // so these two checks must follow that call.
        assertEquals("like excited", viewModel.moodValue.value)
        assertEquals("Hyper", viewModel.parentMoodName.value)
        assertEquals(R.drawable.mood_bad, viewModel.getImageForMoodID(moods, "2").value)
    }

    @Test
    fun scrollViewMeasuresTheContentAroundTheGridAtItsFullHeight() {
        val scroll = SmartNestedScrollView(app)
        val content = LinearLayout(app).apply { orientation = LinearLayout.VERTICAL }
        content.addView(View(app), LinearLayout.LayoutParams(MATCH_PARENT, 400))
        content.addView(RecyclerView(app), LinearLayout.LayoutParams(MATCH_PARENT, 300))
        scroll.addView(content, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 8; bottomMargin = 8 })
        scroll.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        // 400 + 300 = 700, even though the viewport is only 200 high: the content, RecyclerView
        // included, is measured at full height rather than clipped.
        assertEquals(700, content.measuredHeight)
    }

    /** Binds one row to the first video, whose picture loads, then to the second, which has none. */
    private fun <H : RecyclerView.ViewHolder> assertRowDropsThePicture(adapter: RecyclerView.Adapter<H>) {
        val row = adapter.onCreateViewHolder(FrameLayout(app), 1)
        // Measures and lays out the row at 320x320 before binding, so the picture view has a
        // non-zero size when its image loads.
        row.itemView.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY))
        row.itemView.layout(0, 0, 320, 320)
        val picture = row.itemView.findViewById<ImageView>(R.id.ivPic)
        adapter.onBindViewHolder(row, 0)
        waitFor("the first video's picture") { picture.drawable != null }
        adapter.onBindViewHolder(row, 1)
        // There is no wait here, so rebinding to a video without a picture must clear the old
        // drawable at once.
        assertNull(picture.drawable)
    }

    @Test
    fun aRecycledRowDropsThePictureWhenItsNewVideoHasNone() {
        val moods = moods()
        val video = Gson().fromJson(api("videos/popular")["result"].asJsonObject["data"].asJsonArray[0], VideoData::class.java)
        // The copy gets id 1 and an empty image, making it the video with no picture at position
        // 1.
        val videos = listOf(video, video.copy(id = 1, image = ""))
        val paged = VideoPagedListAdapter(app, moods, VideoPagedListAdapter.ListType.VIDEOS)
        paged.submitList(PagedList.Builder(object : PositionalDataSource<VideoData>() {
            override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<VideoData>) = callback.onResult(videos, 0, 2)
            override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<VideoData>) = callback.onResult(emptyList())
        }, 2).setNotifyExecutor { it.run() }.setFetchExecutor { it.run() }.build())
        assertRowDropsThePicture(paged)
        assertRowDropsThePicture(VideoListAdapter(app, videos, moods))
    }

    @Test
    fun aCallWithAUserTokenSendsItAsItsOnlyAuthorization() {
        var sent: List<String>? = null
        // newBuilder keeps the existing client's interceptors, so the added network interceptor
        // sees the request after they have run, headers included.
        val http = (LanvetiaClient.client.callFactory() as OkHttpClient).newBuilder()
            .addNetworkInterceptor { chain -> sent = chain.request().headers("Authorization"); chain.proceed(chain.request()) }.build()
        val api = LanvetiaClient.client.newBuilder().client(http).build().create(LanvetiaInterface::class.java)
        api.getVideos("Bearer t1", 1).execute()
        // A list of exactly one entry means no second Authorization header was added next to the
        // user's token.
        assertEquals(listOf("Bearer t1"), sent)
    }
}
