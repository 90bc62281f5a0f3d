/*
 * Lists the signed-in user's own videos in a one-column grid, loading them page by page, and lets
 * the user open a video or start adding a new one. A token read from shared preferences decides
 * everything: with a token, each moods emission from the activity-scoped MainViewModel builds a
 * new adapter and a LanvetiaDataSource-backed paged list; without one, the list stays empty. The
 * add-video menu action goes straight to the add-video screen when a token is present. Otherwise
 * it shows a login prompt, and a successful AUTH_REQUEST result stores the returned token before
 * navigating there.
 */
package com.lanvetia.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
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
import com.lanvetia.ui.loginregister.LoginRegisterActivity
import com.lanvetia.util.AUTH_REQUEST
import com.lanvetia.util.DETAIL_ACTIVITY

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MyVideosFragment : Fragment(), VideoPagedListAdapter.OnItemClickListener {

    private lateinit var recyclerView: RecyclerView
    val TAG = "MyVideosFragment"

    private var layoutManager: GridLayoutManager? = null

    private lateinit var viewModel: MainViewModel

    /**
     * An empty string means no signed-in user. It is read in onCreateView and
     * onOptionsItemSelected, and replaced after a successful AUTH_REQUEST result.
     */
    private var mToken = ""

    /**
     * Set only by a moods emission, so reading it before the first emission throws.
     */
    private lateinit var mMoodData: List<MoodData>
    private var mMyVideos: List<VideoData>? = null

    private var mIdfa = ""
    private lateinit var itemPagedAdapter: VideoPagedListAdapter


    /**
     * postValue hands the item to the shared view model asynchronously on the main thread. The
     * DETAIL_ACTIVITY result is not handled by onActivityResult below.
     */
    override fun onItemClick(item: VideoData) {
        Log.e(TAG, "item = ${item}")
        Log.e(TAG, "item.id = ${item.id}")
        viewModel.video.postValue(item)

        val intent = Intent(context, DetailActivity::class.java)
        // The item reaches DetailActivity only through this extra.
        intent.putExtra("videoData", item)
        startActivityForResult(intent, DETAIL_ACTIVITY)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        setHasOptionsMenu(true)

        // The view model is keyed to the hosting activity, so it outlives this fragment's view.
        // Creating the view while detached throws.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        // A missing context or an absent preference both fall back to an empty token.
        mToken = context?.getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)
            ?.getString(getString(R.string.pref_token), "") ?: ""
        Log.e(TAG, "mToken ==== ${if (mToken.isNotEmpty()) "<set>" else "<empty>"}")

        viewModel.token.postValue(mToken)

        val view = inflater.inflate(R.layout.fragment_my_videos, container, false)
        // These views belong to the activity layout, not this fragment's layout. The !! throws if
        // the fragment is not attached.
        activity!!.findViewById<ImageButton>(R.id.ibLogo).visibility = View.VISIBLE
        activity!!.findViewById<LinearLayout>(R.id.llToolbar).visibility = View.GONE

        recyclerView = view.findViewById(R.id.rvMyVideos)
        recyclerView.setHasFixedSize(true)
        // A span count of 1 makes the grid behave as a single-column list.
        layoutManager = GridLayoutManager(context, 1)
        recyclerView.layoutManager = layoutManager

        Log.e(TAG, "mToken = ${if (mToken.isNotEmpty()) "<set>" else "<empty>"}")
        Log.e(TAG, "mToken.isNotEmpty() = ${mToken.isNotEmpty()}")
        if (mToken.isNotEmpty()) {
            // Every moods emission builds a new adapter and a new paged list, so the list restarts
            // from its first page. The observers follow the view, so a recreated view does not
            // add to the ones of the view before.
            viewModel.getMoods().observe(viewLifecycleOwner, Observer<List<MoodData>> {

                mMoodData = it

                activity!!.findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE

                itemPagedAdapter = VideoPagedListAdapter(
                    activity!!,
                    mMoodData,
                    VideoPagedListAdapter.ListType.VIDEOS
                )
                itemPagedAdapter.setOnItemClickListener(this)

                // The adapter is attached to the same RecyclerView as the field, found again
                // through the fragment's current view.
                this@MyVideosFragment.view!!.findViewById<RecyclerView>(R.id.rvMyVideos).adapter = itemPagedAdapter

                // Only myVideos is set, so the data source gets null moodIds, videoId and
                // searchQuery.
                initializeList(mToken, myVideos = true)
            })
        }
        return view
    }

    override fun onResume() {
        super.onResume()


    }

    /**
     * Wraps the data source factory in LiveData and feeds every PagedList it emits into the
     * adapter. Loading starts with 20 items and continues 20 at a time. With placeholders on,
     * positions not yet loaded can arrive as nulls when the data source reports a total count.
     */
    private fun initializeList(
        token: String = "",
        moodIds: String? = null,
        videoId: String? = null,
        searchQuery: String? = null,
        myVideos: Boolean = false
    ) {
        // ********* This is where paged list initialization happens ********
        val config = PagedList.Config.Builder()
            // setting initial load size to 20
            .setInitialLoadSizeHint(20)
            // setting page size to 20
            .setPageSize(20)
            .setEnablePlaceholders(true)
            .build()

        val pagedList =
            initializedPagedListBuilder(config, token, moodIds, videoId, searchQuery, myVideos).build()
        // The lambda reads itemPagedAdapter when each list arrives, so lists go to whichever
        // adapter the field holds at that moment.
        pagedList.observe(viewLifecycleOwner, Observer<PagedList<VideoData>> {
            itemPagedAdapter.submitList(it)
        })
    }

    private fun initializedPagedListBuilder(
        config: PagedList.Config,
        token: String = "",
        moodIds: String?,
        videoId: String?,
        searchQuery: String?,
        myVideos: Boolean = false
    ):
            LivePagedListBuilder<Int, VideoData> {
        // The paging library calls create() again after a data source is invalidated. Each new
        // LanvetiaDataSource gets the same captured arguments.
        return LivePagedListBuilder<Int, VideoData>(
            object : DataSource.Factory<Int, VideoData>() {
                override fun create(): DataSource<Int, VideoData> {
                    return LanvetiaDataSource(token, moodIds, videoId, searchQuery, myVideos)
                }
            }, config)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops items already in the menu, so only this fragment's my_videos
        // entries are shown.
        menu.clear()
        inflater.inflate(R.menu.my_videos, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add_video -> {
                // The dialog cannot be dismissed by back or an outside touch, so the user must
                // press OK or No thanks. OK opens LoginRegisterActivity, whose result comes back
                // to onActivityResult as AUTH_REQUEST.
                if (mToken == "") {
                    AlertDialog.Builder(context!!)
                        .setTitle(getString(R.string.authentication_required))
                        .setMessage(getString(R.string.to_upload_a_video_you_need_to_register_with_moodgems))
                        .setPositiveButton(
                            getString(R.string.ok)
                        ) { _, _ ->
                            val intent =
                                Intent(context, LoginRegisterActivity::class.java)
                            intent.putExtra(
                                "fromMenu",
                                false
                            )
                            startActivityForResult(
                                intent,
                                AUTH_REQUEST
                            )
                        }
                        .setNegativeButton(
                            getString(R.string.no_thanks)
                        ) { _, _ -> }
                        .create().also { alertDialog ->
                            alertDialog.setCancelable(false)
                            alertDialog.setCanceledOnTouchOutside(false)
                            alertDialog.show()
                        }
                } else {
                    addVideo()
                }

                // Both branches report the add-video item as handled.
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult")
        // Only a successful AUTH_REQUEST is acted on. If data is null, the token stays as it was
        // but addVideo still runs. The !! throws if the token extra is missing. Only the field and
        // the view model get the new token here, not shared preferences.
        if (resultCode == Activity.RESULT_OK && requestCode == AUTH_REQUEST) {
            data?.let {
                mToken = it.getStringExtra(getString(R.string.pref_token))!!
                viewModel.token.postValue(mToken)
            }
            addVideo()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
    fun addVideo() {
        // Navigates to addVideo_dest in the navigation graph, with no arguments or options.
        findNavController().navigate(R.id.addVideo_dest, null, null)
    }

}
