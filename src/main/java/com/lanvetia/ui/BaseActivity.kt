/*
 * Shared activity code that turns a mood list from MainViewModel into a sub-mood spinner, a paged
 * two-column video grid and a search box with debounced suggestions. Data moves through LiveData
 * held by the view model. The mood list fills the spinner through parseMoods and loadMood, and
 * each value posted to moodIds rebuilds the video adapter with a new paged list. Typing posts to
 * viewModel.search after a 250 ms pause, and each search value then fetches suggestions into the
 * autocomplete adapter. A subclass must assign viewModel, the view fields and mToken before
 * calling getData, which registers the observers and then calls addSearch to wire the listeners.
 */
package com.lanvetia.ui

import android.content.Context
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.lanvetia.R
import com.lanvetia.adapters.VideoPagedListAdapter
import com.lanvetia.data.LanvetiaDataSource
import com.lanvetia.data.model.general.SimpleObject
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.suggestions.SuggestionResponse
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.ui.main.MainViewModel

/**
 * Its onCreate only calls super, so every lateinit field stays unset until a subclass assigns it,
 * and reading one before that throws UninitializedPropertyAccessException.
 */
open class BaseActivity : AppCompatActivity(), VideoPagedListAdapter.OnItemClickListener {
    open val TAG = "BaseActivity"

    lateinit var moodsPagedAdapter: VideoPagedListAdapter
    /**
     * The paged list now feeding moodsPagedAdapter, kept so its observers can be removed when
     * another mood is chosen.
     */
    private var moodsLiveData: LiveData<PagedList<VideoData>>? = null
    /**
     * Passed as the token to each data source that initializeList builds.
     */
    var mToken: String = ""

    lateinit var rvSubMoods: RecyclerView
    var glmSubMoods: GridLayoutManager? = null

    lateinit var viewModel: MainViewModel

    lateinit var behavior: BottomSheetBehavior<RelativeLayout>

    lateinit var designBottomSheet: RelativeLayout

    lateinit var ivMood1: ImageView
    lateinit var ivMood2: ImageView
    lateinit var ivMood3: ImageView
    lateinit var ivMood4: ImageView
    lateinit var ivMood5: ImageView
    lateinit var ivMood6: ImageView
    lateinit var ivAllMoods: ImageView

    lateinit var tvMood : TextView

    lateinit var ivSearch: ImageView
    lateinit var ivLoader: ImageView

    lateinit var etSearch: AutoCompleteTextView
    lateinit var ibClear: ImageButton

    lateinit var spMood : Spinner

    lateinit var tvFeel : TextView

    lateinit var llMoodChoice: LinearLayout

    /**
     * Pending debounce timer for the search box; each edit cancels it and starts a new one, so
     * only the last edit reaches onFinish.
     */
    internal var waitTimer: CountDownTimer? = null

    /**
     * Read by spinner position: loadMood fills both lists from arrayListSubMoodsMap, so entry i of
     * the ids belongs to entry i of the names.
     */
    var arrayListSubMoodIds = ArrayList<String>()
    var arrayListSubMoods = ArrayList<String>()
    /**
     * Id and label pairs that loadMood sorts by label before copying them into the two lists
     * above.
     */
    var arrayListSubMoodsMap = mutableListOf<SimpleObject>()

    /**
     * Either the comma-terminated id list that loadMood returns or the single id picked in the
     * spinner.
     */
    var mMoodIds : String? = null

    /**
     * Last value received from viewModel.search; the debounce compares the box text with it before
     * posting.
     */
    internal var searchString = ""
    var mSuggestions = ArrayList<String>()
    lateinit var searchAdapter: ArrayAdapter<String>

    lateinit var mMoodData: List<MoodData>

    /**
     * Fade-in duration, in milliseconds, for llMoodChoice when the sheet expands.
     */
    var shortAnimationDuration = 1

    override fun onItemClick(item: VideoData) {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    open fun search() { }

    /**
     * Moods arrive first: the spinner is filled, the mood with id "4" is loaded, and posting its
     * ids wakes the moodIds observer below, which builds the video list.
     */
    fun getData() {
        viewModel.getMoods().observe(this, Observer { moods ->
            mMoodData = moods

            parseMoods()
            mMoodIds = loadMood("4")
            viewModel.moodIds.postValue(mMoodIds)
        })

        viewModel.moodIds.observe(this, Observer { moodIds ->
            Log.e(TAG, "moodIds ==== " + moodIds)

            // When moodIds is null, the loader stays visible, because only the non-null branch
            // hides it.
            ivLoader.visibility = View.VISIBLE

            mMoodIds = moodIds

            moodIds?.let {
                // A new adapter is built for each value, so the grid stays empty until the new
                // paged list is submitted to it.
                moodsPagedAdapter = VideoPagedListAdapter(this, mMoodData, VideoPagedListAdapter.ListType.VIDEOS)
                moodsPagedAdapter.setOnItemClickListener(this)
                rvSubMoods.adapter = moodsPagedAdapter
                initializeList(mToken, moodIds)

                ivLoader.visibility = View.GONE
            }
        })

        // Read once; every suggestion batch below uses this same collection of shortcut and
        // replacement pairs.
        val shortcuts = viewModel.shortcuts()

        viewModel.search.observe(this, Observer { search ->
            Log.e(TAG, "search ==== " + search)

            searchString = search
            // Setting the text fires the TextWatcher in addSearch. Because searchString already
            // equals the new text, its timer does not post the same query back.
            etSearch.setText(searchString)
            etSearch.setSelection(searchString.length)

            // A new observer is added for each search value; when its result arrives, it clears
            // and refills the suggestion adapter.
            viewModel.getSuggestions(search).observe(this, Observer { suggestions ->
                Log.e(TAG, "suggestions ==== " + suggestions)

                suggestions?.let {
                    mSuggestions.clear()
                    searchAdapter.clear()
                    suggestions.forEach { suggestionResponse: SuggestionResponse ->
                        val suggest = suggestionResponse.suggest
                        var suggestion = suggest
                        // Each matching key is replaced in the text built so far, so every
                        // replacement survives. Example: keys "a"→"x", then "b"→"y", with
                        // suggest "ab": the result is "xy".
                        shortcuts.forEach { (shortcut, replacement) ->
                            if (suggest.contains(shortcut)) {
                                suggestion = suggestion.replace(shortcut, replacement)
                            }
                        }
                        mSuggestions.add(suggestion)
                    }

                    Log.e(TAG, "mSuggestions ==== " + mSuggestions)
                    Log.e(TAG, "searchString ==== " + searchString)


                    // addAll copies the finished strings into the adapter's own list, so clearing
                    // mSuggestions for the next batch leaves the dropdown as it is.
                    searchAdapter.addAll(mSuggestions)
                    searchAdapter.notifyDataSetChanged()
                }
            })
        })

        addSearch()
    }

    /**
     * Wires the search box, bottom sheet, grid layout and sub-mood spinner. It also creates
     * searchAdapter, which getData's suggestion observer writes into, so it must run before the
     * first suggestions arrive.
     */
    fun addSearch() {
        ibClear.setOnClickListener {
            etSearch.setText("")
            ibClear.visibility = View.GONE
        }

        etSearch.setOnEditorActionListener { v, actionId, _ ->
            return@setOnEditorActionListener when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    // search() does nothing here; a subclass overrides it to run the query.
                    search()
                    true
                }
                else -> false
            }
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, startPos: Int,
                                       beforePos: Int, afterPos: Int) { }
            override fun afterTextChanged(c: Editable) {
                val s = c.toString()
                if (waitTimer != null) {
                    waitTimer?.cancel()
                    waitTimer = null
                }

                // Debounce: only query suggestions after typing pauses
                waitTimer = object : CountDownTimer(250, 250) {
                    override fun onTick(millisUntilFinished: Long) {

                    }

                    // s holds the text at the moment of this edit, while c is the live Editable.
                    // Example: typing "ab" and pausing posts "ab" and shows the clear button; a
                    // single character only hides the button.
                    override fun onFinish() {
                        if (s.length > 1) {
                            Log.e(TAG, "searchString = " + searchString)
                            Log.e(TAG, "etSearch.text.toString() = " + etSearch.text.toString())
                            // No post is made when the text equals searchString, which is the case
                            // right after the search observer has set it.
                            if (!searchString.length.equals(etSearch.text.toString().length) ||
                                    !searchString.equals(etSearch.text.toString())) {
                                viewModel.search.postValue(c.toString())
                            }
                            ibClear.visibility = View.VISIBLE
                        }
                        else {
                            ibClear.visibility = View.GONE
                        }
                    }
                }.start()
            }
        })

        etSearch.setOnFocusChangeListener { v, hasFocus ->
            Log.e(TAG, "onFocusChange: $hasFocus")
            // Focusing the box pulls a collapsed sheet up; other sheet states are left as they
            // are.
            if (hasFocus && behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        etSearch.setOnItemClickListener { parent, view, position, id ->
            ivSearch.performClick()
        }

        // The adapter keeps a list of its own; each suggestion result is copied into it from
        // mSuggestions.
        searchAdapter = ArrayAdapter(this, R.layout.search_item, ArrayList<String>())
        etSearch.setAdapter(searchAdapter)

        // Animated loader image; it is shown and hidden only by toggling ivLoader's visibility.
        Glide.with(this)
            .load(R.drawable.loader_colorful)
            .into(ivLoader)

        // Needs a view with id design_bottom_sheet whose layout params carry a
        // BottomSheetBehavior; otherwise from() throws.
        behavior = BottomSheetBehavior.from(findViewById(R.id.design_bottom_sheet))

        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Log.e("onSlide", "onSlide")
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Log.e("onStateChanged", "onStateChanged:$newState")
                // llMoodChoice is visible only in the expanded state. Dragging, settling and
                // collapsing hide it, and on expansion it fades in from alpha 0.
                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        Log.e(TAG, "STATE_DRAGGING")
                        llMoodChoice.visibility = View.GONE
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> Log.e(TAG, "STATE_HIDDEN")
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> Log.e(TAG, "STATE_HALF_EXPANDED")
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        Log.e(TAG, "STATE_COLLAPSED")
                        llMoodChoice.visibility = View.GONE
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        Log.e(TAG, "STATE_EXPANDED")
                        llMoodChoice.alpha = 0f
                        llMoodChoice.visibility = View.VISIBLE
                        llMoodChoice.animate()
                            .alpha(1f)
                            .setDuration(shortAnimationDuration.toLong())
                            .setListener(null)
                    }
                    BottomSheetBehavior.STATE_SETTLING -> {
                        Log.e(TAG, "STATE_SETTLING")
                        llMoodChoice.visibility = View.GONE
                    }
                    else -> print("x is neither 1 nor 2")
                }
            }
        })

        // Two columns, scrolling vertically.
        glmSubMoods = GridLayoutManager(this, 2)
        glmSubMoods?.orientation = RecyclerView.VERTICAL
        rvSubMoods.layoutManager = glmSubMoods
        
        // Starts with an empty list; parseMoods and loadMood replace this adapter once moods
        // arrive.
        val dataAdapter = ArrayAdapter(this, R.layout.spinner_item, mutableListOf<String>())
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spMood.adapter = dataAdapter
        spMood.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            // The adapter whose first call, the one the Spinner makes itself, has been skipped.
            private var shownAdapter: Adapter? = null

            override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
                val spinnerItem = parent.getItemAtPosition(pos).toString()
                Log.e(TAG, "spinnerItem = $spinnerItem")

                // Spinner calls onItemSelected for the initial position 0 when an adapter is set,
                // so that first call of each adapter is skipped; any later pick, position 0
                // included, is the user's. pos indexes both lists, which loadMood() fills in the
                // same order.
                val initial = parent.adapter !== shownAdapter
                shownAdapter = parent.adapter
                // Example: with names [a, b] and ids [3, 5], choosing position 1 sets tvMood to b
                // and posts "5" as the single mood id.
                if (arrayListSubMoodIds != null && arrayListSubMoods != null && !initial) {
                    ivLoader.visibility = View.VISIBLE

                    val value: String = arrayListSubMoods[pos]
                    val id: String = arrayListSubMoodIds[pos]

                    Log.e(TAG, "value = $value")
                    Log.e(TAG, "id = $id")

                    tvMood.text = value
                    mMoodIds = id
                    Log.e(TAG, "mMoodIds = $mMoodIds")

                    viewModel.moodIds.postValue(mMoodIds)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Another interface callback
            }
        }

        spMood.background.setColorFilter(resources.getColor(R.color.whiteColor), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Switches to another top-level mood: it shows the loader, refills the spinner and posts the
     * new sub-mood ids, which the moodIds observer in getData turns into a new list.
     */
    fun moodFilter(moodId: String) {
        resetValues()

        mMoodIds = loadMood(moodId)

        Log.e(TAG, "mMoodIds = $mMoodIds")

        viewModel.moodIds.postValue(mMoodIds)
    }

    private fun initializeList(token: String = "", moodIds: String? = null, videoId: String? = null,
                               searchQuery: String? = null, myVideos: Boolean = false) {
        // Pages of 20 items, with placeholders so that positions not yet loaded still count toward
        // the list size.
        val config = PagedList.Config.Builder()
            .setInitialLoadSizeHint(20)
            .setPageSize(20)
            .setEnablePlaceholders(true)
            .build()

        // The list of the mood shown before stops feeding the adapter.
        moodsLiveData?.removeObservers(this)
        // Builds a new LiveData for every call, so each mood selection starts paging from the
        // beginning.
        val videoLiveData = initializedPagedListBuilder(config, token, moodIds, videoId, searchQuery, myVideos).build()
        moodsLiveData = videoLiveData

        videoLiveData.observe(this, Observer { list ->
            moodsPagedAdapter.submitList(list)
        })
    }

    private fun initializedPagedListBuilder(config: PagedList.Config, token: String = "", moodIds: String?,
                                            videoId: String?, searchQuery: String?,
                                            myVideos: Boolean = false): LivePagedListBuilder<Int, VideoData> {
        // create() makes a new LanvetiaDataSource with the same arguments on every call, which
        // lets the paging library replace a data source after it is invalidated.
        val dataSourceFactory = object : DataSource.Factory<Int, VideoData>() {
            override fun create(): DataSource<Int, VideoData> {
                return LanvetiaDataSource(token, moodIds, videoId, searchQuery, myVideos)
            }
        }
        return LivePagedListBuilder(dataSourceFactory, config)
    }

    fun resetValues() {
        ivLoader.visibility = View.VISIBLE
    }

    /**
     * Finds each mood whose id matches mood_id, ignoring case. It fills the spinner with that mood
     * followed by its sub-moods, sorted by label, and returns the sub-mood ids, each followed by a
     * comma. Example: a mood with sub-moods (7, "like rain") and (9, "sun") returns "7,9,". With
     * no match, the spinner is untouched and the result is an empty string, never null.
     */
    fun loadMood(mood_id: String) : String? {
        val moodIds = StringBuffer()
        mMoodData.forEach {
            // id, moodName and subMoods are asserted non-null, and ids must parse as Int;
            // otherwise this throws.
            val id = it.id!!
            if (mood_id.equals(id, true)) {
                val moodName = it.moodName!!
                val subMoods = it.subMoods
                tvMood.text = moodName

                arrayListSubMoodIds = ArrayList()
                arrayListSubMoods = ArrayList()
                arrayListSubMoodsMap.clear()

                // The mood itself goes into the spinner list, but its id is not added to the
                // returned string.
                arrayListSubMoodsMap.add(SimpleObject(id.toInt(), moodName))

                subMoods!!.forEach { (subMoodId, subMoodName) ->
                    moodIds.append(subMoodId + ",")

                    var subMoodLabel: String = subMoodName
                    if (subMoodLabel.startsWith("like ")) {
                        // "like rain" becomes "rain"; only the label changes, and the id stays.
                        subMoodLabel = subMoodLabel.substring(5)
                    }

                    arrayListSubMoodsMap.add(SimpleObject(subMoodId.toInt(), subMoodLabel))
                }

                if (arrayListSubMoodsMap.size > 1) {
                    arrayListSubMoodsMap.sortBy { it.name }
                }

                arrayListSubMoodIds.clear()
                arrayListSubMoods.clear()

                // Rebuilt from the sorted pairs so that both lists share one order.
                arrayListSubMoodsMap.forEachIndexed { index, simpleObject ->
                    arrayListSubMoodIds.add(simpleObject.id.toString())
                    arrayListSubMoods.add(simpleObject.name)
                }

                // The adapter is backed by arrayListSubMoods itself. Setting it makes the Spinner
                // fire onItemSelected for position 0, and the listener in addSearch skips that
                // call.
                val dataAdapter = ArrayAdapter(this, R.layout.spinner_item, arrayListSubMoods)
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spMood.adapter = dataAdapter
            }
        }
        return moodIds.toString()
    }

    /**
     * Fills the spinner with every mood name, each followed by its sub-mood names with any "like "
     * prefix removed. getData calls it just before loadMood, which replaces this adapter.
     */
    private fun parseMoods() {
        val moodIds = StringBuffer()

        arrayListSubMoodIds.clear()
        arrayListSubMoods.clear()

        mMoodData.forEach {
            arrayListSubMoodIds.add(it.id.toString())
            arrayListSubMoods.add(it.moodName!!)

            val subMoods = it.subMoods
            subMoods?.forEach { (subMoodId, subMoodName) ->
                moodIds.append(subMoodId + ",")

                if (subMoodName.startsWith("like ")) {
                    arrayListSubMoods.add(subMoodName.substring(5))
                } else {
                    arrayListSubMoods.add(subMoodName)
                }
            }
        }

        val dataAdapter = ArrayAdapter(this, R.layout.spinner_item, arrayListSubMoods)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spMood.adapter = dataAdapter
    }

    fun hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (this.currentFocus != null) {
            val inputMethodManager = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(this.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }
}
