/*
 * Shows the main screen as a two-column grid of paged videos in which the first item spans both
 * columns. The grid is built only once the mood list arrives from the activity-scoped
 * MainViewModel. Each mood emission creates a new adapter and a new paged list whose pages come
 * from LanvetiaDataSource, using the current token. The token is read from shared preferences and
 * then replaced by view model emissions and login results. The "my videos" menu item asks an
 * anonymous user to log in first. A detail screen can hand back a search string, which is posted
 * to the view model before navigating to the search destination.
 */
package com.lanvetia.ui.main

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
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
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvetia.R
import com.lanvetia.adapters.VideoListAdapter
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

class MainFragment : Fragment(), VideoPagedListAdapter.OnItemClickListener {

    /**
     * Obtained with the host activity as scope, so it outlives this fragment's view and carries
     * the token and search values across navigation.
     */
    private lateinit var viewModel: MainViewModel

    /**
     * Kept so that a rebuild can detach the observer of the previous paged list before creating
     * the next one.
     */
    var liveData: LiveData<PagedList<VideoData>>? = null

    val TAG = "MainFragment"

    private lateinit var mMoodData: List<MoodData>

    private lateinit var mVideoData: List<VideoData>

    private var itemAdapter: VideoListAdapter? = null

    private lateinit var itemPagedAdapter: VideoPagedListAdapter

    /**
     * An empty string means no logged-in user, which is what the menu handler checks.
     */
    private var mToken : String = ""

    /**
     * The whole item travels as an intent extra, so VideoData must be a type putExtra accepts. The
     * result comes back to onActivityResult under DETAIL_ACTIVITY.
     */
    override fun onItemClick(item: VideoData) {
        Log.e(TAG, "item = $item")
        Log.e(TAG, "item.id = ${item.id}")
        val detailActivityIntent = Intent(context, DetailActivity::class.java)
        detailActivityIntent.putExtra("videoData", item)
        startActivityForResult(detailActivityIntent, DETAIL_ACTIVITY)
    }

    /**
     * An activity-scoped view model cannot be fetched without an activity, so the fragment refuses
     * to continue instead of leaving viewModel uninitialised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        setHasOptionsMenu(true)
        // The preferences file and the key are both named by string resources, and a missing key
        // yields an empty token.
        val prefs = activity!!.getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)
        mToken = prefs?.getString(getString(R.string.pref_token), "") ?: ""
        Log.e(TAG, "mToken ==== ${if (mToken.isEmpty()) "empty" else "set"}")
        viewModel.token.observe(viewLifecycleOwner, object: Observer<String> {
            // This code expects the view model never to post null here; a null value would throw
            // on the next line.
            override fun onChanged(t: String?) {
                Log.e(TAG, "token ==== ${if (t.isNullOrEmpty()) "empty" else "set"}")
                mToken = t!!
            }
        })

        val root = inflater.inflate(R.layout.fragment_main, container, false)
        // Shows the logo and hides the toolbar row in the activity's layout, so both views must
        // exist there.
        activity!!.findViewById<ImageButton>(R.id.ibLogo).visibility = View.VISIBLE
        activity!!.findViewById<LinearLayout>(R.id.llToolbar).visibility = View.GONE

        // Setup list view
        val lm = GridLayoutManager(activity!!, 2)
        lm.orientation = RecyclerView.VERTICAL
        // Position 0 takes both spans. Positions 1 and 2 then share the next row, 3 and 4 the row
        // after, and so on.
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (position == 0)
                    return 2 // make the first item span 2 columns
                else
                    return 1 // otherwise always only span 1
            }
        }

        root.findViewById<RecyclerView>(R.id.list).layoutManager = lm

        // Stays visible until loadData hides it after the first list setup.
        activity!!.findViewById<ImageView>(R.id.iv_loader).visibility = View.VISIBLE

        // The adapter needs the mood list, so the list is only built once moods arrive. Each new
        // emission rebuilds it. This and the token observer follow the view, so a view recreated
        // from the back stack does not add to the ones of the view before.
        viewModel.getMoods().observe(viewLifecycleOwner, object : Observer<List<MoodData>> {
            override fun onChanged(data: List<MoodData>?) {
                mMoodData = data!!
                loadData()
            }
        })

        return root
    }

    /**
     * The adapter takes the moods in its constructor, so a fresh one is made each time they
     * change. This method depends on the fragment's view existing, which holds because it runs
     * only from the view-scoped mood observer.
     */
    fun loadData() {

        itemPagedAdapter = VideoPagedListAdapter(context = activity!!, moods = mMoodData, listType = VideoPagedListAdapter.ListType.MAIN)
        itemPagedAdapter.setOnItemClickListener(this)
        view!!.findViewById<RecyclerView>(R.id.list).also { view ->
            view.adapter = itemPagedAdapter
        }

        initializeList(
            mToken
        )
        // Hidden as soon as the paged list is wired up, not when its first page has loaded.
        activity!!.findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE
    }

    private fun initializeList(
        token: String = "",
        moodIds: String? = null,
        videoId: String? = null,
        searchQuery: String? = null,
        myVideos: Boolean = false
    ) {
        // Pages of 20 items, fed to the adapter as they load
        val config = PagedList.Config.Builder()
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .setEnablePlaceholders(true)
            .build()

        // The list built before stops feeding the adapter.
        liveData?.removeObservers(this)
        liveData =initializedPagedListBuilder(config, token, moodIds, videoId, searchQuery, myVideos).build()
        // The fragment itself is the owner here, not the view lifecycle, so this observer lives
        // until the next rebuild removes it or the fragment is destroyed.
        liveData?.observe(
            this, Observer<PagedList<VideoData>> {
                itemPagedAdapter.submitList(it)
            })

    }

    /**
     * From this class only the token is passed in; moodIds, videoId and searchQuery stay null and
     * myVideos stays false.
     */
    private fun initializedPagedListBuilder(
        config: PagedList.Config,
        token: String = "",
        moodIds: String?,
        videoId: String?,
        searchQuery: String?,
        myVideos: Boolean = false
    ): LivePagedListBuilder<Int, VideoData> {

        // The paging library calls create again whenever a data source is invalidated, and each
        // new source gets the same captured filters.
        val dataSourceFactory = object : DataSource.Factory<Int, VideoData>() {
            override fun create(): DataSource<Int, VideoData> {
                return LanvetiaDataSource(
                    token,
                    moodIds,
                    videoId,
                    searchQuery,
                    myVideos
                )
            }
        }

        return LivePagedListBuilder<Int, VideoData>(dataSourceFactory, config)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreateOptionsMenu(menu: Menu,
                                     inflater: MenuInflater) {
        // Clearing first drops items that other menus put there, so only the entries of
        // R.menu.main appear.
        menu.clear()
        inflater.inflate(R.menu.main, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_my_videos -> {
                // Without a token the user must log in before reaching "my videos"; choosing OK
                // starts the login screen for an AUTH_REQUEST result.
                if (mToken == "") {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setTitle(getString(R.string.authentication_required))
                        .setMessage(getString(R.string.to_upload_a_video_you_need_to_register_with_moodgems))
                        .setPositiveButton(getString(R.string.ok)) { dialogInterface: DialogInterface, i: Int ->
                            val loginRegisterIntent =
                                Intent(context, LoginRegisterActivity::class.java)
                            loginRegisterIntent.putExtra("fromMenu", false)
                            startActivityForResult(loginRegisterIntent, AUTH_REQUEST)
                        }
                        .setNegativeButton(getString(R.string.no_thanks)) { dialogInterface: DialogInterface, i: Int ->
                        }
                    val dialog = builder.create()
                    // Back presses and outside taps cannot dismiss the dialog, so the user must
                    // pick one of its two buttons.
                    dialog.setCancelable(false)
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.show()

                } else {
                    myVideos()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult")
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AUTH_REQUEST) {
                data?.let {
                    val token = it.getStringExtra(getString(R.string.pref_token))
                    mToken = token
                    // postValue delivers later on the main thread, and the token observer then
                    // stores the same value into mToken again.
                    viewModel.token.postValue(mToken)
                }
                // This runs even when no intent data came back, in which case mToken keeps its
                // previous value.
                myVideos()
            } else if (requestCode == DETAIL_ACTIVITY) {
                data?.let {
                    Log.e(TAG, "DETAIL_ACTIVITY")
                    val searchQuery = it.getStringExtra("search")
                    Log.e(TAG, "search = $searchQuery")
                    // The query is set on the shared view model before navigation, so it is
                    // already in place when the search destination starts.
                    viewModel.search.postValue(searchQuery)
                    findNavController().navigate(R.id.search_dest, null, null)

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shared by the menu handler and by the login result, which both end on the same destination.
     */
    fun myVideos() {
        findNavController().navigate(R.id.myVideos_dest, null, null)
    }
}
