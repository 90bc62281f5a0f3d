/*
 * Lets the user pick a gallery video, tag it with a mood and a filter chosen from a bottom-sheet
 * expandable list, and hand it to MainViewModel for upload. onCreateView reads the saved token,
 * wires every button to onClick and subscribes to the moods, video and work-info LiveData. The
 * moods list feeds both the filter list and the per-icon mood lists. Picking a list entry turns
 * its shown name into an id through groupListMap, which createFilterGroupList and loadChildList
 * fill. Uploading runs in two steps: requestUpload yields an upload URL and key, and only then is
 * uploadVideo on the view model called with the form values.
 */
package com.lanvetia.ui.main

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.work.WorkInfo

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.lanvetia.R
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.video.RequestVideoUploadResult
import com.lanvetia.data.model.video.UploadRequest
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.util.MY_PERMISSIONS_REQUEST_GALLERY
import com.lanvetia.util.PathUtil
import com.lanvetia.util.REQUEST_TAKE_GALLERY_VIDEO
import com.lanvetia.util.TYPE_FILTER
import com.lanvetia.util.TYPE_MOOD

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Acts as its own click listener; onClick tells the views apart by identity, not by view id.
 */
class AddVideoFragment : Fragment(), View.OnClickListener {

    /**
     * Taken from the activity's ViewModelProviders scope in onCreateView, so it is the same
     * instance that any other fragment of that activity gets.
     */
    internal lateinit var viewModel: MainViewModel

    private lateinit var behavior: BottomSheetBehavior<View>

    val TAG = "AddVideoFragment"

    /**
     * Set by the moods observer; createMoodGroupList checks isInitialized on it before reading it.
     */
    internal lateinit var mMoodData: List<MoodData>
    /**
     * Same list as mMoodData, cast to ArrayList; createFilterGroupList builds no groups from it
     * while it is null.
     */
    internal var filterDataList: ArrayList<MoodData>? = null

    /**
     * Opacity given by loadMoods to the mood icons that are not highlighted.
     */
    internal var imageAlpha = 0.5f

    internal var mVideo : VideoData? = null

    /**
     * defines if update or create new video
     */
    internal var mode = "new"

    /**
     * Read from shared preferences in onCreateView, empty when no token was stored, and sent with
     * both upload calls.
     */
    private var mToken = ""
    private var mIdfa = ""

    /**
     * Filled, together with mKey, from the upload request result; both must be non-null when
     * uploadVideo forwards them.
     */
    private var mUploadUrl : String? = null

    private var key : String? = null

    private var mKey : String? = null

    private var filterMap : HashMap<String, String>? = null

    private var filter : String? = null

    private var filter_id : String? = null

    private var mood_id : String? = null

    private var title : String? = null

    /**
     * Name and id of the chosen mood; "-1" means none, which blocks uploading and is sent as an
     * empty id.
     */
    private var selectedMood = "-1"
    private var selectedMoodId: String? = "-1"

    /**
     * Name and id of the chosen filter; "-1" means none and is sent as an empty id. The id can
     * also become null when a typed name is not in groupListMap.
     */
    private var selectedFilter = "-1"
    private var selectedFilterId: String? = "-1"

    private var filemanagerstring: String? = null
    /**
     * Resolved file path of the picked video; it stays null until a pick resolves, and uploading
     * requires it.
     */
    private var selectedImagePath: String? = null

    private var uploadDone = false

    private var sheetVisible = false

    /**
     * TYPE_MOOD or TYPE_FILTER, telling the list click handlers which selection the sheet is
     * editing.
     */
    private var mType : String? = null

    private lateinit var ivMood1 : ImageView
    private lateinit var ivMood2 : ImageView
    private lateinit var ivMood3 : ImageView
    private lateinit var ivMood4 : ImageView
    private lateinit var ivMood5 : ImageView
    private lateinit var ivMood6 : ImageView
    private lateinit var btnPickFilters : ImageButton
    internal lateinit var btnPickVideo : Button
    internal lateinit var btnUpload : Button

    private var expListAdapter: ExpandableListAdapter? = null
    private var expListView : ExpandableListView? = null
    /**
     * Rebuilt on each list build; childList holds the children of the last mood passed to
     * loadChildList.
     */
    private lateinit var groupList: MutableList<String>
    private lateinit var childList: MutableList<String>
    /**
     * Maps each group name to its children in insertion order, and is handed to the list adapter.
     */
    private lateinit var moodCollection: MutableMap<String, List<String>>
    /**
     * Flat list of every filter group name followed by its children; it backs the autocomplete
     * suggestions.
     */
    private lateinit var filterArrayList: ArrayList<String>
    /**
     * Maps every shown group or child name to its id. A name seen twice keeps the id of the last
     * entry put.
     */
    private lateinit var groupListMap: HashMap<String, String>

    /**
     * Clears items already in the menu before inflating menu_empty. Only called because
     * onCreateView sets setHasOptionsMenu(true).
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu?.clear()
        inflater.inflate(R.menu.menu_empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        setHasOptionsMenu(true)

        // Throws when the fragment has no activity, since every later step needs the view model.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        } ?: throw Exception("Invalid Activity")

        val prefs = context?.getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)
        mToken = prefs?.getString(getString(R.string.pref_token), "")?:""
        Log.e(TAG, "mToken ==== $mToken")
        // postValue is asynchronous, so observers of token see the value on a later main-thread
        // pass.
        viewModel.token.postValue(mToken)

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_video, container, false)


        behavior = BottomSheetBehavior.from<View>(view.findViewById<RelativeLayout>(R.id.design_bottom_sheet))

        // Dragging forces the sheet back to expanded, so the user cannot drag it shut. It closes
        // only when code sets STATE_COLLAPSED, as the list clicks and showFilters do.
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                Log.e("onStateChanged", "onStateChanged:$newState")


                when (newState) {
                    BottomSheetBehavior.STATE_DRAGGING -> {
                        Log.i("BottomSheetCallback", "BottomSheetBehavior.STATE_DRAGGING")
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    BottomSheetBehavior.STATE_SETTLING -> Log.i("BottomSheetCallback", "BottomSheetBehavior.STATE_SETTLING")
                    BottomSheetBehavior.STATE_EXPANDED -> Log.i("BottomSheetCallback", "BottomSheetBehavior.STATE_EXPANDED")
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        Log.i("BottomSheetCallback", "BottomSheetBehavior.STATE_COLLAPSED")
                        sheetVisible = false
                    }
                    BottomSheetBehavior.STATE_HIDDEN -> Log.i("BottomSheetCallback", "BottomSheetBehavior.STATE_HIDDEN")
                    BottomSheetBehavior.STATE_HALF_EXPANDED -> Log.e(TAG, "STATE_HALF_EXPANDED")
                    else -> System.out.print("x is neither 1 nor 2")
                }

            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                Log.e("onSlide", "onSlide")
            }
        })


        ivMood1 = view.findViewById(R.id.ivMood1)
        ivMood2 = view.findViewById(R.id.ivMood2)
        ivMood3 = view.findViewById(R.id.ivMood3)
        ivMood4 = view.findViewById(R.id.ivMood4)
        ivMood5 = view.findViewById(R.id.ivMood5)
        ivMood6 = view.findViewById(R.id.ivMood6)

        btnPickFilters = view.findViewById(R.id.btnPickFilters)
        btnPickVideo = view.findViewById(R.id.btnPickVideo)
        btnUpload = view.findViewById(R.id.btnUpload)

        expListView = view.findViewById(R.id.expListView)

        ivMood1.setOnClickListener(this)
        ivMood2.setOnClickListener(this)
        ivMood3.setOnClickListener(this)
        ivMood4.setOnClickListener(this)
        ivMood5.setOnClickListener(this)
        ivMood6.setOnClickListener(this)
        btnPickFilters.setOnClickListener(this)
        btnPickVideo.setOnClickListener(this)
        btnUpload.setOnClickListener(this)



        // Upload stays hidden until a video is picked or an existing video is observed.
        btnUpload.visibility = View.GONE

        val acFilterList: AutoCompleteTextView = view.findViewById(R.id.acFilterList)
        // Picking a suggestion stores its text as the filter and looks up its id. A name absent
        // from groupListMap gives a null id, which uploadVideo sends as empty.
        acFilterList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                Log.e(TAG, "test autocomplete")
                Log.e(TAG, "adapterView.getItemAtPosition(i) = ${adapterView.getItemAtPosition(i)}")
                selectedFilter = adapterView.getItemAtPosition(i).toString()

                selectedFilterId = groupListMap[selectedFilter]

                Log.e(TAG, "selectedFilterId = $selectedFilterId")
            }
        }

        // A child tap records the entry as mood or filter according to mType, collapses the sheet
        // and returns true to consume the click. A null adapter makes the String cast throw. For
        // example, a mood child stored as "like happy" is shown as "happy", so selectedMood
        // becomes "happy" and selectedMoodId its sub-mood key.
        view.findViewById<ExpandableListView>(R.id.expListView).setOnChildClickListener { parent, v, groupPosition, childPosition, id ->

            val selected = expListAdapter?.getChild(groupPosition, childPosition) as String

            Toast.makeText(
                activity, selected,
                Toast.LENGTH_LONG
            ).show()

            if (mType == TYPE_MOOD) {
                selectedMood = selected
                selectedMoodId = groupListMap[selectedMood]
                Log.e(TAG, "selectedMood = $selectedMood")
                Log.e(TAG, "selectedMoodId = $selectedMoodId")
            }
            else if (mType == TYPE_FILTER) {
                selectedFilter = selected

                this@AddVideoFragment.view!!.findViewById<AutoCompleteTextView>(R.id.acFilterList).setText(selected)

                selectedFilterId = groupListMap[selectedFilter]
                Log.e(TAG, "selectedFilter = $selectedFilter")
                Log.e(TAG, "selectedFilterId = $selectedFilterId")
            }

            behavior.state = BottomSheetBehavior.STATE_COLLAPSED

            return@setOnChildClickListener true

        }


        // A group tap in mood mode clears the mood choice and returns false, so the list still
        // expands or collapses the group. In filter mode the group itself becomes the filter, the
        // sheet collapses and true consumes the click.
        view.findViewById<ExpandableListView>(R.id.expListView).setOnGroupClickListener { parent, v, groupPosition, id ->

            val groupName = expListAdapter?.getGroup(groupPosition) as String

            Toast.makeText(
                activity, groupName,
                Toast.LENGTH_LONG
            ).show()

            if (mType == TYPE_MOOD) {
                selectedMood = "-1"
                selectedMoodId = "-1"

                Log.e(TAG, "selectedMood = $selectedMood")
                Log.e(TAG, "selectedMoodId = $selectedMoodId")
            }
            else if (mType == TYPE_FILTER) {
                selectedFilter = groupName

                this@AddVideoFragment.view!!.findViewById<AutoCompleteTextView>(R.id.acFilterList).setText(groupName)

                selectedFilterId = groupListMap[selectedFilter]
                Log.e(TAG, "selectedFilter = $selectedFilter")
                Log.e(TAG, "selectedFilterId = $selectedFilterId")

                behavior.state = BottomSheetBehavior.STATE_COLLAPSED

                return@setOnGroupClickListener true

            }

            return@setOnGroupClickListener false
        }


        // Highlights the fourth icon on start; selectedMood stays "-1" until the user picks a list
        // entry.
        loadMoods(R.id.ivMood4)

        // Keeps the soft keyboard hidden while this screen is shown, including when it first
        // opens.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // The observers follow the view, so a recreated view does not add to the ones of the view
        // before.
        viewModel.getMoods().observe(viewLifecycleOwner, Observer<List<MoodData>> { moodData ->
            mMoodData = moodData
            Log.e(TAG, "mMoodData = ${mMoodData.toString()}")

            // The cast assumes the view model emits an ArrayList; a null list leaves
            // filterDataList null.
            filterDataList = moodData as ArrayList<MoodData>?

            createFilterGroupList()

            // The video observer is registered only after moods have arrived. A received video
            // hides the picker and shows the upload button with the update text.
            viewModel.video.observe(viewLifecycleOwner, Observer<VideoData> { video ->
                mVideo = video

                btnPickVideo.visibility = View.GONE
                btnUpload.visibility = View.VISIBLE
                btnUpload.text = getString(R.string.update_video)
            })
        })

        // Drives showWorkInProgress and showWorkFinished from the state of the upload work.
        viewModel.outputWorkInfos.observe(viewLifecycleOwner, workInfosObserver())


        return view
    }

    /**
     * Opens the picker only when the first result of the gallery request is a grant. A denial, or
     * an empty result from an interrupted request, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_GALLERY -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLibrary()
                }
                return
            }
        }
    }

    /**
     * Ignores any result other than RESULT_OK. A null data intent leads to a null URI being passed
     * to PathUtil.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_TAKE_GALLERY_VIDEO) {
                var uri: Uri? = null
                if (data != null) {
                    uri = data.data
                }
                // PathUtil turns the content URI into a file path; a null result leaves the screen
                // unchanged.
                selectedImagePath = PathUtil.getRealPathFromURI(context, uri)

                Log.e(TAG, "selectedImagePath = $selectedImagePath")

                // Once a path resolves, the upload button appears and the preview starts playing.
                if (selectedImagePath != null){
                    Log.e(TAG, "selectedImagePath = $selectedImagePath")
                    btnUpload.visibility = View.VISIBLE

                    val size = Point()
                    val display = activity?.windowManager?.defaultDisplay
                    display?.getSize(size)
                    val width = size.x
                    // Preview height is 60% of screen width: a display 1080 pixels wide gives 648.
                    val height = (width*0.6).toInt()
                    Log.e(TAG, "width = $width")
                    Log.e(TAG, "height = $height")

                    val videoView = view!!.findViewById<VideoView>(R.id.videoView)
                    videoView.layoutParams.height = height

                    view!!.findViewById<VideoView>(R.id.videoView).requestLayout()
                    view!!.findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(selectedImagePath))
                    val mediaController = MediaController(context)
                    view!!.findViewById<VideoView>(R.id.videoView).setMediaController(mediaController)
                    view!!.findViewById<VideoView>(R.id.videoView).requestFocus()
                    view!!.findViewById<VideoView>(R.id.videoView).start()

                }

            }
        }
    }

    /**
     * Hides the keyboard before any action, then dispatches by view. Each mood icon both
     * highlights itself and builds the list for the mood with id "1" to "6".
     */
    override fun onClick(v: View?) {
        hideKeyboard()
        if (v == ivMood1) {
            loadMoods(R.id.ivMood1)
            createMoodGroupList("1")
        }
        else if (v == ivMood2) {
            loadMoods(R.id.ivMood2)
            createMoodGroupList("2")
        }
        else if (v == ivMood3) {
            loadMoods(R.id.ivMood3)
            createMoodGroupList("3")
        }
        else if (v == ivMood4) {
            loadMoods(R.id.ivMood4)
            createMoodGroupList("4")
        }
        else if (v == ivMood5) {
            loadMoods(R.id.ivMood5)
            createMoodGroupList("5")
        }
        else if (v == ivMood6) {
            loadMoods(R.id.ivMood6)
            createMoodGroupList("6")
        }
        else if (v == btnPickFilters) {
            mType = TYPE_FILTER
            createFilterGroupList()
            showFilters()
        }
        else if (v == btnPickVideo) {
            showGallery()
        }
        else if (v == btnUpload) {
            // Any letter case of "new" uploads; every other mode goes to updateVideo.
            if (mode.equals("new", true)) {
                uploadVideo()
            }
            else
                updateVideo()
        }
    }

    /**
     * Dims all six icons to imageAlpha, then raises only the one whose view id matches to full
     * opacity. An unknown id leaves all of them dimmed.
     */
    private fun loadMoods(moodId: Int) {

        ivMood1.alpha = imageAlpha
        ivMood2.alpha = imageAlpha
        ivMood3.alpha = imageAlpha
        ivMood4.alpha = imageAlpha
        ivMood5.alpha = imageAlpha
        ivMood6.alpha = imageAlpha

        when (moodId){
            R.id.ivMood1 -> ivMood1.alpha = 1.0f
            R.id.ivMood2 -> ivMood2.alpha = 1.0f
            R.id.ivMood3 -> ivMood3.alpha = 1.0f
            R.id.ivMood4 -> ivMood4.alpha = 1.0f
            R.id.ivMood5 -> ivMood5.alpha = 1.0f
            R.id.ivMood6 -> ivMood6.alpha = 1.0f
        }
    }

    /**
     * Shows only the mood whose id matches ("1" to "6"). Until the moods observer has set
     * mMoodData, a tap shows nothing.
     */
    private fun createMoodGroupList(moodId: String) {
        if (!::mMoodData.isInitialized) return

        mType = TYPE_MOOD

        // groupListMap is not reset here, so names from the last filter build stay resolvable, and
        // loadChildList adds these children's ids to it.
        groupList = ArrayList()
        moodCollection = LinkedHashMap()

        for (moodData in mMoodData) {

            // Only the mood with the matching id becomes a group and has its children loaded.
            if (moodData.id == moodId) {
                groupList.add(moodData.moodName!!)

                val subMoods = moodData.subMoods!!
                loadChildList(subMoods)
            }
            moodCollection[moodData.moodName!!] = childList
        }

        // activity!! throws when the fragment is detached.
        expListAdapter = com.lanvetia.adapters.ExpandableListAdapter(activity!!, groupList, moodCollection)
        expListView?.setAdapter(expListAdapter)

        val count: Int? = expListView?.expandableListAdapter!!.groupCount

        // Every group is expanded so its children show without a tap. showFilters then toggles the
        // sheet, opening it when it was collapsed.
        for (i in 0 until count!!) {
            expListView?.expandGroup(i)
        }

        showFilters()
    }


    /**
     * Rebuilds all list state from filterDataList: the groups, the name-to-id map and the flat
     * suggestion list. It is called by the moods observer and by the filter button, and needs the
     * view to exist because it writes to acFilterList.
     */
    internal fun createFilterGroupList() {

        filterArrayList = ArrayList()
        groupList = ArrayList()
        groupListMap = HashMap()
        moodCollection = LinkedHashMap()

        if (filterDataList != null) {
            for (moodData in filterDataList!!) {

                groupList.add(moodData.moodName!!)

                // Group names map to the mood id; loadChildList adds the children to the map.
                groupListMap[moodData.moodName!!] = moodData.id!!

                val subMoods = moodData.subMoods!!
                loadChildList(subMoods)
                moodCollection[moodData.moodName!!] = childList

                if (filterMap != null) {
                    filterMap!![moodData.id!!] = moodData.moodName!!
                }

                // Suggestions list each group followed by its children, so a group A with children
                // x and y adds A, x, y.
                filterArrayList.add(moodData.moodName!!)
                filterArrayList.addAll(childList)
            }
        }

        expListAdapter = com.lanvetia.adapters.ExpandableListAdapter(activity!!, groupList, moodCollection)
        expListView!!.setAdapter(expListAdapter)

        val adapter = ArrayAdapter(activity!!, android.R.layout.simple_dropdown_item_1line, filterArrayList)
        view!!.findViewById<AutoCompleteTextView>(R.id.acFilterList).setAdapter(adapter)

        if (filterMap != null) {
            Log.e(TAG, "test 15")
            Log.e(TAG, "filterMap = $filterMap")
            view!!.findViewById<AutoCompleteTextView>(R.id.acFilterList).setText(filterMap!![filter])
        }

        val count: Int? = expListView?.expandableListAdapter!!.groupCount

        for (i in 0 until count!!) {
            expListView!!.expandGroup(i)
        }
    }

    /**
     * Replaces childList with the values of subMoods, dropping a leading "like " of five
     * characters, so "like calm" becomes "calm". It records each shown value with its key in
     * groupListMap. HashMap iteration order decides the child order.
     */
    private fun loadChildList(subMoods: HashMap<String, String>) {

        childList = ArrayList()

        for ((key, subValue) in subMoods) {
            var value = subValue
            if (value.startsWith("like ")) {
                value = value.substring(5)
            }
            childList.add(value)

            groupListMap[value] = key

            if (filterMap != null) {
                filterMap!![key] = value
            }

        }
    }

    /**
     * Toggles the sheet: collapsed becomes expanded, and any other state, including hidden,
     * becomes collapsed.
     */
    private fun showFilters() {
        if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        else behavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    /**
     * Opens the picker at once when read storage permission is held. Otherwise it asks for the
     * permission, first explaining in a dialog when the platform says a rationale is due. The
     * answer arrives in onRequestPermissionsResult.
     */
    private fun showGallery() {
        if (ContextCompat.checkSelfPermission(
                activity!!,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) { // Permission is not granted
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            ) {
                // Show an explanation to the user; the permission is requested
                // again once the user confirms.

                val alertDialog = android.app.AlertDialog.Builder(
                    activity!!
                ).create()
                alertDialog.setTitle(getString(R.string.app_name))
                alertDialog.setMessage(getString(R.string.permission_gallery))
                alertDialog.setButton(
                    android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.ok)
                ) { dialog, which ->
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ),
                        MY_PERMISSIONS_REQUEST_GALLERY
                    )
                }
                // The negative button only dismisses the dialog; no permission request is made.
                alertDialog.setButton(
                    android.app.AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.no_thanks)
                ) { dialog, which -> }

                // The dialog can close only through its buttons.
                alertDialog.setCancelable(false)
                alertDialog.setCanceledOnTouchOutside(false)
                alertDialog.show()

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    MY_PERMISSIONS_REQUEST_GALLERY
                )
            }
        } else {
            openLibrary()
        }
    }

    /**
     * Open Gallery to pick video
     */
    private fun openLibrary() {

        // Picks from external video media; the result comes back to onActivityResult under
        // REQUEST_TAKE_GALLERY_VIDEO.
        var pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

        startActivityForResult(pickIntent, REQUEST_TAKE_GALLERY_VIDEO)
    }

    /**
     * Validates the form, then asks the view model for an upload slot. Once a non-null result
     * arrives, the actual upload starts with the form values read again at that moment.
     */
    private fun uploadVideo() {
        Log.e(TAG, "upload video")

        if (!areRequiredFieldsFilled()) {
            val alert = android.app.AlertDialog.Builder(context)
            alert.setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.there_are_missing_fields))
                .setPositiveButton(getString(R.string.ok)) { dialog, which -> }

            val alertDialog = alert.create()
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()

            return
        }


        val etTitle : EditText = view!!.findViewById(R.id.etTitle)
        val title = etTitle.text.toString()

        // The request carries only the title as read at this point.
        val uploadRequest = UploadRequest(title)

        val res = viewModel.requestUpload(mToken, uploadRequest)

        // Observed with the fragment as owner, so the observer lasts until the fragment is
        // destroyed. A null LiveData skips the upload entirely.
        res?.observe(this, object : Observer<RequestVideoUploadResult?> {
            override fun onChanged(result: RequestVideoUploadResult?) {
                if (result != null) {
                    mUploadUrl = result.upload_url
                    mKey = result.key

                    Log.e(TAG, "mToken = $mToken")
                    Log.e(TAG, "mUploadUrl = $mUploadUrl")
                    Log.e(TAG, "mKey = $mKey")
                    Log.e(TAG, "selectedImagePath = $selectedImagePath")

                    val cbNowords : AppCompatCheckBox = view!!.findViewById<AppCompatCheckBox>(R.id.cbNowords)
                    // Checkbox states are sent as "1" or "0".
                    val isNoWords = if (cbNowords.isChecked) "1" else "0"

                    val cbMashup : AppCompatCheckBox = view!!.findViewById<AppCompatCheckBox>(R.id.cbMashup)
                    val isMashup = if (cbMashup.isChecked) "1" else "0"

                    // Null and the "-1" sentinel both become an empty id, so an upload with no
                    // filter chosen sends filterId as "".
                    var moodId= selectedMoodId ?: ""
                    if (moodId == "-1") {
                        moodId = ""
                    }

                    var filterId= selectedFilterId ?: ""
                    if (filterId == "-1") {
                        filterId = ""
                    }

                    // Copied into a local so that the null check and the call see the same value.
                    val pickedImagePath = selectedImagePath

                    if (pickedImagePath != null) {
                        viewModel.uploadVideo(mToken, mUploadUrl!!, pickedImagePath, view!!.findViewById<EditText>(R.id.etTitle).text.toString(), mKey!!, isNoWords, isMashup, moodId, "", filterId, view!!.findViewById<EditText>(R.id.etTags).text.toString())
                    }
                }
            }
        })
    }

    /**
     * Check if required fields are filled
     */
    private fun areRequiredFieldsFilled(): Boolean {
        Log.e(TAG, "title = ${view!!.findViewById<EditText>(R.id.etTitle).text.toString()}")
        Log.e(TAG, "tags = ${view!!.findViewById<EditText>(R.id.etTags).text.toString()}")
        Log.e(TAG, "selectedImagePath = $selectedImagePath")
        Log.e(TAG, "selectedMood = $selectedMood")


        // Title and tags must be non-empty, a video path must be set and a mood chosen; the filter
        // is optional.
        return if (view!!.findViewById<EditText>(R.id.etTitle).text.isEmpty()
            || view!!.findViewById<EditText>(R.id.etTags).text.isEmpty()
            || selectedImagePath == null
            || selectedMood == "-1"
        )
            false
        else true

    }

    private fun hideKeyboard() {
        val inputMethodManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // Nothing to hide when no view has focus
        activity!!.currentFocus?.let {
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * Reads only the first WorkInfo of the list. A finished state (succeeded, failed or cancelled)
     * reads the "upload_video_result" string from the output data; any other state counts as in
     * progress.
     */
    private fun workInfosObserver(): Observer<List<WorkInfo>> {
        return Observer { listOfWorkInfo ->

            // If there are no matching work info, do nothing
            if (listOfWorkInfo == null || listOfWorkInfo.isEmpty()) {
                return@Observer
            }

            // Only the first work info is inspected
            val workInfo = listOfWorkInfo[0]
            Log.e(TAG, "workInfo = $workInfo")
            val finished = workInfo.state.isFinished
            if (!finished) {
                showWorkInProgress()

            } else {

                showWorkFinished()
                Log.e(TAG, "workInfo.state.isFinished")
                val outputData = workInfo.outputData
                // Returns null when the work set no value under this key.
                val uploadResult = outputData.getString("upload_video_result")

                Log.e(TAG, "workInfo.outputData = ${workInfo.outputData}")
                Log.e(TAG, "uploadResult = $uploadResult")

                if (!uploadResult.isNullOrEmpty()) {
                    Log.e(TAG, "uploadResult = $uploadResult")
                }
            }
        }
    }

    private fun showWorkFinished() {
    }

    private fun showWorkInProgress() {

    }



    private fun updateVideo() {

    }




    fun getPath(uri: Uri): String? {
        return ""
    }
}
