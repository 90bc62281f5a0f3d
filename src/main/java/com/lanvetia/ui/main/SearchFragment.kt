/*
 * Shows a two-column paged grid of videos that match the search text held in the activity-scoped
 * MainViewModel. Each new search value updates the heading, then waits for the mood list. With the
 * moods it builds a fresh VideoPagedListAdapter and starts a paged list whose pages come from
 * LanvetiaDataSource instances made from the stored token and search text. initializeList swaps
 * the previous paged LiveData for a new one, so only the latest search feeds the adapter. Tapping
 * an item posts it to the view model's video and opens DetailActivity with it as an extra,
 * expecting a result under DETAIL_ACTIVITY.
 */
package com.lanvetia.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvetia.R
import com.lanvetia.adapters.VideoPagedListAdapter
import com.lanvetia.data.LanvetiaDataSource
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.ui.detail.DetailActivity
import com.lanvetia.util.DETAIL_ACTIVITY

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SearchFragment : Fragment(), VideoPagedListAdapter.OnItemClickListener {

    val TAG = "MainFragment"
    lateinit var itemPagedAdapter: VideoPagedListAdapter
    lateinit var viewModel: MainViewModel
    var mToken: String = ""
    /**
     * This is set only inside the moods observer and is read only after that assignment.
     */
    lateinit var mMoodData: List<MoodData>
    var mSearch: String? = null
    /**
     * Keeps the current paged LiveData so the next initializeList call can detach its observers
     * first.
     */
    private var searchPagedList: LiveData<PagedList<VideoData>>? = null

    //region get video on item click
    override fun onItemClick(item: VideoData) {
        Log.e(TAG, "item = $item")
        Log.e(TAG, "item.id = ${item.id}")
        // postValue delivers the item to observers later on the main thread, not before this
        // method returns.
        viewModel.video.postValue(item)
        val intent = Intent(context, DetailActivity::class.java)
        // This putExtra overload compiles only because VideoData is Parcelable or Serializable.
        intent.putExtra("videoData", item)
        startActivityForResult(intent, DETAIL_ACTIVITY)
    }
    //endregion

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Without this, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true)
        activity!!.let {
            val sharedPref = it.getSharedPreferences(
                getString(R.string.prefs), Context.MODE_PRIVATE
            )
            // A missing preference, or a null from the lookup, leaves the token empty.
            mToken = sharedPref?.getString(getString(R.string.pref_token), "") ?: ""

            viewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
            viewModel.let {_viewModel ->
                val view: View = inflater.inflate(R.layout.fragment_search, container, false)
                // The logo and toolbar belong to the activity's layout. This fragment shows the
                // one and hides the other, and nothing here restores them.
                val logo = it.findViewById<ImageButton>(R.id.ibLogo)
                logo.visibility = View.VISIBLE
                val toolbar = it.findViewById<LinearLayout>(R.id.llToolbar)
                toolbar.visibility = View.GONE
                val layoutManager = GridLayoutManager(it, 2).apply {
                    orientation = RecyclerView.VERTICAL
                    spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                        override fun getSpanSize(position: Int): Int {
                            // Position 0, the first row, takes both columns. Every later item
                            // takes one, so positions 1 and 2 share row two, and 3 and 4 share row
                            // three.
                            return if (position == 0) 2 else 1
                        }
                    }
                }

                view.findViewById<RecyclerView>(R.id.rvSearch).layoutManager = layoutManager

                // This and the moods observers follow the view, so a view recreated on return adds
                // no second search observer.
                _viewModel.search.observe(viewLifecycleOwner, object : Observer<String> {
                    override fun onChanged(search: String?) {
                        mSearch = search
                        val text = "Videos found for $mSearch"
                        requireView().findViewById<TextView>(R.id.tvSearch).text = text

                        // Every search change calls getMoods again and adds another observer for
                        // the view's lifetime. Each emission rebuilds the adapter and restarts the
                        // paged list.
                        _viewModel.getMoods().observe(viewLifecycleOwner, object: Observer<List<MoodData>> {
                            override fun onChanged(moods: List<MoodData>) {
                                mMoodData = moods

                                // The activity's loader is hidden once moods are known, even
                                // before any video page loads.
                                activity!!.findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE
                                //region recycler view
                                itemPagedAdapter =
                                    VideoPagedListAdapter(
                                        activity!!,
                                        mMoodData,
                                        VideoPagedListAdapter.ListType.SEARCH
                                    )

                                itemPagedAdapter.setOnItemClickListener(this@SearchFragment)

                                val recyclerView: RecyclerView =
                                    requireView().findViewById(R.id.rvSearch)
                                recyclerView.adapter = itemPagedAdapter
                                // With no mood or video id and myVideos false, the list is driven
                                // by the search text alone.
                                initializeList(mToken, null, null, mSearch, false)
                                //endregion

                            }
                        })
                    }
                })

                return view
            }
        } ?: throw Exception("Invalid Activity")
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items that the activity or other fragments added, leaving only the
        // empty menu.
        menu.clear()
        inflater.inflate(R.menu.menu_empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    //region paginated list
    private fun initializeList(
        token: String = "",
        moodIds: String? = null,
        videoId: String? = null,
        searchQuery: String? = null,
        myVideos: Boolean = false
    ){
        // Pages hold 20 items, and the first load asks for 20 as well. With placeholders on,
        // unloaded positions may appear as null items when the data source reports a total count.
        val config = PagedList.Config.Builder()
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .setEnablePlaceholders(true).build()

        // Every call builds a new LiveData whose observer follows the fragment's lifecycle; the
        // list of the search before stops feeding the adapter.
        searchPagedList?.removeObservers(this)
        val livePagedList = initializedPagedListBuilder(config, token, moodIds, videoId, searchQuery, myVideos).build()
        searchPagedList = livePagedList
        // The observer is registered on the fragment, matching the owner passed to removeObservers
        // above.
        livePagedList.observe(this, object : Observer<PagedList<VideoData>> {
            override fun onChanged(itemPagedList: PagedList<VideoData>?) {
                // submitList diffs the new list against the one shown before and updates only the
                // changed rows.
                itemPagedAdapter.submitList(itemPagedList)
            }
        })
    }

    private fun initializedPagedListBuilder(
        config: PagedList.Config,
        token: String = "",
        moodIds: String? = null,
        videoId: String? = null,
        searchQuery: String? = null,
        myVideos: Boolean = false
    ): LivePagedListBuilder<Int, VideoData> {

        // Each invalidation creates a fresh LanvetiaDataSource with the same captured arguments.
        val dataSourceFactory = object : DataSource.Factory<Int, VideoData>() {
            override fun create(): DataSource<Int, VideoData> {
                return LanvetiaDataSource(token, moodIds, videoId, searchQuery, myVideos)
            }
        }
        // The caller's build() turns this builder into the LiveData that emits a new PagedList on
        // each invalidation.
        return LivePagedListBuilder(dataSourceFactory, config)
    }
    //endregion
}
