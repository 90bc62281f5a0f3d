/*
 * Shows one video. It plays the video's stream in a JWPlayer view, fills in the title,
 * description, avatar and mood, lists related videos in a two-column paged grid, and offers link
 * sharing, link copying, video sharing, reporting and blocking. Data moves through MainViewModel
 * LiveData: onCreate posts the intent's video into viewModel.video, and the observer on it fills
 * the screen and loads the moods, then starts the related list once the moods arrive. Tapping a
 * related item posts it to the same LiveData, so the screen rebinds in place. Report and block
 * need a non-empty token; without one the user is offered LoginRegisterActivity.
 */
package com.lanvetia.ui.detail

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Build
import android.os.Environment
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.longtailvideo.jwplayer.JWPlayerView
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem
import com.lanvetia.R
import com.lanvetia.adapters.VideoPagedListAdapter
import com.lanvetia.data.LanvetiaDataSourceRelated
import com.lanvetia.data.model.general.SimpleObject
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.report.ReportVideo
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.ui.BaseActivity
import com.lanvetia.ui.loginregister.LoginRegisterActivity
import com.lanvetia.ui.main.MainViewModel
import com.lanvetia.util.AUTH_REQUEST
import com.lanvetia.util.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS
import com.lanvetia.util.showAlret

import java.io.File

/**
 * Acts as the click listener for every toolbar button, mood icon and detail toggle, and as the
 * item listener of the related-videos adapter, so all taps end in onClick or onItemClick.
 */
class DetailActivity : BaseActivity(), View.OnClickListener, VideoPagedListAdapter.OnItemClickListener {

    override val TAG = "DetailActivity"

    /**
     * The video passed in the intent extra "videoData"; it is used only to seed viewModel.video.
     */
    private lateinit var videoData: VideoData

    private lateinit var sharedPrefs: SharedPreferences

    private var videoDataList: ArrayList<VideoData>? = null
    /**
     * Replaced by each getRelated call; the paged-list observer submits pages to the adapter that
     * is current when it runs.
     */
    private lateinit var itemPagedAdapter: VideoPagedListAdapter

    private var glmRelated: GridLayoutManager? = null

    /**
     * Rebuilt from the m3u8 stream and the image of each video the observer receives.
     */
    var playlistItem: PlaylistItem? = null

    /**
     * The video now on screen, set by the video observer. Share, copy, download, report and block
     * all read it, so they depend on at least one emission having arrived, or the lateinit access
     * throws.
     */
    lateinit var mVideo: VideoData

    /**
     * videoId and moodId come from the current video; both must be non-null before the related
     * list is requested.
     */
    var videoId: String? = null
    var moodId: String? = null
    var mMoodValue: String? = null

    // Details /////////////
    private var descShownOnce = false
    /**
     * Tracks whether llDescription is shown, so that infoButton toggles it; descShownOnce limits
     * the height offset to the first show.
     */
    private var descVisible = false

    private var scrollDy2 = 0

    // REPORT ///////
    var reportLabels = ArrayList<String>()
    /**
     * Parallel to reportLabels: the label at position i in the report dialog maps to the reason id
     * at position i.
     */
    var reportIndexes = ArrayList<Int>()
    /**
     * Reason id picked in showDialog and sent by reportVideo.
     */
    var reportReasonId = 0

    /**
     * The order matters here: views are bound and the view model exists before any observer that
     * uses them is registered, and the intent video is posted last so its observer is already in
     * place.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detail_activity)

        // Binds the shared view fields such as tvMood and ivLoader, which the observers below use;
        // it must run first.
        initializeValues()

        setToolbar()

        findViewById<ImageButton>(R.id.ibLogo).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llToolbar).visibility = View.GONE
        sharedPrefs = getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)
        // Reads the token from the same preferences file. A missing key yields the empty string,
        // which the rest of the class treats as signed out.
        mToken = getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)?.getString(
            getString(R.string.pref_token),
            ""
        ) ?: ""
        // Logs only whether the token is empty, never its value.
        Log.e(TAG, "mToken ==== ${if (mToken.isEmpty()) "empty" else "set"}")
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // postValue delivers on the main thread later, so the token observer registered below
        // still receives this value.
        viewModel.token.postValue(mToken)
        // This reverses the earlier logo and toolbar toggle, so after onCreate the logo is hidden
        // and the toolbar row is shown.
        findViewById<ImageButton>(R.id.ibLogo).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llToolbar).visibility = View.VISIBLE

        findViewById<ImageButton>(R.id.ibShowDetails).setOnClickListener(this)
        findViewById<ImageButton>(R.id.ibHideDetails).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE
        findViewById<ImageButton>(R.id.infoButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.shareLinkButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.shareVideoButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.copyLinkButton).setOnClickListener(this)
        findViewById<ImageButton>(R.id.moreButton).setOnClickListener(this)

        // Two columns, scrolling vertically, for the related videos.
        glmRelated = GridLayoutManager(this, 2)
        glmRelated?.orientation = GridLayoutManager.VERTICAL

        findViewById<RecyclerView>(R.id.rvRelated).layoutManager = glmRelated

        findViewById<ImageView>(R.id.ivMood).visibility = View.GONE

        // Report reasons load only for a non-empty token. Both lists are cleared before they are
        // refilled, so they stay the same length and in step.
        viewModel.token.observe(this, Observer<String> {
            mToken = it
            Log.e(TAG, "mToken ==== ${if (mToken.isEmpty()) "empty" else "set"}")
            if (mToken.isNotEmpty()) {
                viewModel.getReports().observe(this, Observer<List<SimpleObject>> {
                    Log.e(TAG, "reports ==== $it")
                    reportIndexes.clear()
                    reportLabels.clear()
                    it?.forEach {
                        reportIndexes.add(it.id)
                        reportLabels.add(it.name)
                    }
                })
            }
        })

        // Runs for the intent video and again for each related item posted by onItemClick, so
        // everything here must fully overwrite what the previous video set.
        viewModel.video.observe(this, Observer<VideoData> {
            Log.e(TAG, "video ==== $it")
            mVideo = it
            val currentVideo = it
            videoId = it.id.toString()
            moodId = it.mood_id
            // For example, title "Rain" and duration 12 give "Rain" followed by four tabs and
            // "12s".
            val videoTitle = it.title + "\t\t\t\t" + it.duration + "s"
            findViewById<TextView>(R.id.tvTitle).text = videoTitle
            findViewById<TextView>(R.id.tvToolbarTitle).text = it.title
            val seconds = it.duration.toString() + "s"
            findViewById<TextView>(R.id.tvSeconds).text = seconds
            // On API 24 and later, HTML is parsed in legacy mode; older versions use the
            // one-argument form. LinkMovementMethod makes the parsed links tappable.
            if (it.description.length > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    findViewById<TextView>(R.id.tvDescription).text =
                        Html.fromHtml(it.description, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    findViewById<TextView>(R.id.tvDescription).text = Html.fromHtml(it.description)
                }
                findViewById<TextView>(R.id.tvDescription).movementMethod =
                    LinkMovementMethod.getInstance()
            } else {
                // An empty value clears what the video shown before left here.
                findViewById<TextView>(R.id.tvDescription).text = ""
            }

            if (it.user_name.length > 0) {
                findViewById<TextView>(R.id.tvAvatar).text = it.user_name
                // Placeholder text until moodValue delivers the mood name below.
                tvMood.text = " feels "
            } else {
                findViewById<TextView>(R.id.tvAvatar).text = ""
            }

            Log.e(TAG, "video.mood_id ==== ${it.mood_id}")
            // The moods are needed for the mood image, the text colour and the related adapter
            // (through mMoodData). currentVideo is captured because it is shadowed inside these
            // nested lambdas.
            viewModel.getMoods().observe(this, Observer<List<MoodData>> {
                Log.e(TAG, "moodData ==== $it")
                mMoodData = it

                viewModel.getImageForMoodID(it, currentVideo.mood_id)
                    .observe(this, Observer<Int> {
                        Log.e(TAG, "moodImage ==== $it")
                        // A null resource id leaves whatever image ivMood already shows.
                        if (it != null) {
                            findViewById<ImageView>(R.id.ivMood).setImageDrawable(
                                ContextCompat.getDrawable(this, it)
                            )
                        }
                    })

                // colorForMoodID returns a colour resource id, which ContextCompat resolves to the
                // actual colour.
                val textColor = viewModel.colorForMoodID(currentVideo.mood_id, it)
                Log.e(TAG, "textColor ==== $textColor")
                tvMood.setTextColor(ContextCompat.getColor(this, textColor))

                // The related list is started only once the moods exist, because getRelated hands
                // mMoodData to the adapter; the loader is hidden at the same point.
                if (videoId != null && moodId != null) {
                    Log.e(TAG, "videoId  $videoId")
                    Log.e(TAG, "moodId  $moodId")
                    ivLoader.visibility = View.GONE
                    getRelated()
                }
            })
            // An empty URL clears the Glide target, so the previous video's avatar or thumbnail
            // does not remain.
            if (it.avatar.length > 0) {
                Glide.with(this).load(it.avatar).apply(RequestOptions.centerCropTransform())
                    .into(findViewById<ImageView>(R.id.ivAvatar))
            } else {
                Glide.with(this).clear(findViewById<ImageView>(R.id.ivAvatar))
            }
            if (it.image.length > 0) {
                Glide.with(this).load(it.image).apply(RequestOptions.centerCropTransform())
                    .into(findViewById<ImageView>(R.id.ivVideoThumb))
            } else {
                Glide.with(this).clear(findViewById<ImageView>(R.id.ivVideoThumb))
            }

            // Sets both the " feels X" label and mMoodValue, which the share subject later reads.
            viewModel.moodValue.observe(this, Observer<String> {
                Log.e(TAG, "moodValue ==== $it ss")
                mMoodValue = it
                tvMood.text = " feels $it"
            })

            Log.e(TAG, "videoData.manifest_url = " + it.m3u8)

            playlistItem = PlaylistItem.Builder()
                .file(it.m3u8)
                .image(it.image)
                .build()

            findViewById<JWPlayerView>(R.id.jwplayer).requestLayout()
            // Starts in fullscreen if the device is already in landscape; onConfigurationChanged
            // keeps this in step afterwards.
            val orientation = resources.configuration.orientation
            findViewById<JWPlayerView>(R.id.jwplayer).setFullscreen(
                orientation == Configuration.ORIENTATION_LANDSCAPE,
                true
            )

            // Stopping before load ends the previous video's playback before the new item starts.
            findViewById<JWPlayerView>(R.id.jwplayer).stop()
            findViewById<JWPlayerView>(R.id.jwplayer).load(playlistItem)
            findViewById<JWPlayerView>(R.id.jwplayer).play()
        })

        // The intent must carry a VideoData under "videoData"; the cast throws if the extra is
        // absent.
        videoData = intent.getParcelableExtra("videoData") as VideoData
        if (videoData != null) {
            viewModel.video.postValue(videoData)
        }

        // getData runs only with a connection; otherwise the dialog's OK button closes the
        // activity.
        if (isNetworkConnected()) {
            getData()
        } else {
            AlertDialog.Builder(this)
                .setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again")
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .setIcon(android.R.drawable.ic_dialog_alert).show()
        }
    }

    /**
     * Binds the search, mood and bottom-sheet views from the layout and routes their taps to
     * onClick.
     */
    fun initializeValues() {
        etSearch = findViewById(R.id.et_search)
        ivAllMoods = findViewById(R.id.iv_all_moods)
        designBottomSheet = findViewById(R.id.design_bottom_sheet)
        ivSearch = findViewById(R.id.iv_search)
        ivMood1 = findViewById(R.id.iv_mood1)
        ivMood2 = findViewById(R.id.iv_mood2)
        ivMood3 = findViewById(R.id.iv_mood3)
        ivMood4 = findViewById(R.id.iv_mood4)
        ivMood5 = findViewById(R.id.iv_mood5)
        ivMood6 = findViewById(R.id.iv_mood6)
        tvFeel = findViewById(R.id.tv_feel)
        tvMood = findViewById(R.id.tv_mood)
        spMood = findViewById(R.id.sp_mood)
        rvSubMoods = findViewById(R.id.rv_sub_moods)
        ibClear = findViewById(R.id.ib_clear)
        llMoodChoice = findViewById(R.id.ll_mood_choice)
        ivLoader = findViewById(R.id.iv_loader)

        designBottomSheet.setOnClickListener(this)
        ivAllMoods.setOnClickListener(this)
        ivSearch.setOnClickListener(this)
        ivMood1.setOnClickListener(this)
        ivMood2.setOnClickListener(this)
        ivMood3.setOnClickListener(this)
        ivMood4.setOnClickListener(this)
        ivMood5.setOnClickListener(this)
        ivMood6.setOnClickListener(this)
        tvFeel.setOnClickListener(this)
        ibClear.setOnClickListener(this)
    }

    /**
     * Each lifecycle callback is forwarded to the player so that playback follows the activity's
     * state.
     */
    override fun onStart() {
        super.onStart()
        findViewById<JWPlayerView>(R.id.jwplayer).onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<JWPlayerView>(R.id.jwplayer).onResume()
    }

    /**
     * The player is paused and stopped before super is called, and destroyed after it.
     */
    override fun onPause() {
        findViewById<JWPlayerView>(R.id.jwplayer).onPause()
        super.onPause()
    }

    override fun onStop() {
        findViewById<JWPlayerView>(R.id.jwplayer).onStop()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<JWPlayerView>(R.id.jwplayer).onDestroy()
    }

    /**
     * When this callback is delivered, fullscreen follows the new orientation: landscape means
     * fullscreen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        findViewById<JWPlayerView>(R.id.jwplayer).setFullscreen(
            newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE,
            true
        )
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Collapses the bottom sheet and posts the tapped item. The video observer then reloads the
     * player, the details and the related list for it.
     */
    override fun onItemClick(item: VideoData) {
        Log.e(TAG, "item = $item")
        Log.e(TAG, "item.id = " + item.id)
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        viewModel.video.postValue(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * Dispatches on the identity of the tapped view. Mood icons 1 to 6 pass their number as a
     * string to moodFilter.
     */
    override fun onClick(view: View?) {
        if (view == ivAllMoods) {
            // Collapsed becomes expanded; any other state becomes collapsed.
            if (behavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else {
                behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        } else if (view == tvFeel) {
            spMood.performClick()
        } else if (view == ivMood1) {
            moodFilter("1")
        } else if (view == ivMood2) {
            moodFilter("2")
        } else if (view == ivMood3) {
            moodFilter("3")
        } else if (view == ivMood4) {
            moodFilter("4")
        } else if (view == ivMood5) {
            moodFilter("5")
        } else if (view == ivMood6) {
            moodFilter("6")
        } else if (view == findViewById<ImageButton>(R.id.infoButton)) {
            Log.e(TAG, "infoButton")
            // On the first show the panel animates to a Y offset equal to its own height, for
            // example 300 px, and fades in; later shows animate the offset back to 0. Hiding is
            // immediate, with no animation.
            if (!descVisible) {
                var translationY = 0
                if (!descShownOnce) {
                    descShownOnce = true
                    val height = findViewById<LinearLayout>(R.id.llDescription).height
                    translationY = height
                }
                descVisible = true
                findViewById<LinearLayout>(R.id.llDescription).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llDescription).alpha = 0f
                findViewById<LinearLayout>(R.id.llDescription).animate()
                    .translationY(translationY.toFloat())
                    .alpha(1f)
            } else {
                descVisible = false
                findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llDescription).alpha = 0f
            }
        } else if (view == findViewById<ImageButton>(R.id.shareLinkButton)) {
            Log.e(TAG, "shareLinkButton")
            // The link is the share URL plus "/" plus the mood id, for example "S" and "3" give
            // "S/3". A null moodId is inserted as the text "null".
            val shareUrl = "${mVideo.share_url}/${moodId}"
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl)
            shareIntent.type = "text/plain"
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    resources.getText(R.string.send_to)
                )
            )
        } else if (view == findViewById<ImageButton>(R.id.copyLinkButton)) {
            Log.e(TAG, "copyLinkButton")
            // The same link as in shareLinkButton is placed on the clipboard under the label
            // "lanvetia".
            val shareUrl = "${mVideo.share_url}/$moodId"
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("lanvetia", shareUrl)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "you can now paste your video URL!", Toast.LENGTH_LONG).show()
        } else if (view == findViewById<ImageButton>(R.id.shareVideoButton)) {
            Log.e(TAG, "shareVideoButton")
            // The loader stays visible until downloadVideo receives a URL, or is hidden again when
            // there is no connection or the permission is refused.
            ivLoader.visibility = View.VISIBLE
            shareVideo()
        } else if (view == findViewById<ImageButton>(R.id.moreButton)) {
            showMoreOptions()
        } else if(view == findViewById<ImageButton>(R.id.ibShowDetails)) {
            // Shows the details panel and hides its own show button; ibHideDetails does the
            // reverse.
            findViewById<LinearLayout>(R.id.llDetails).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.ibShowDetails).visibility = View.GONE
        } else if(view == findViewById<ImageButton>(R.id.ibHideDetails)) {
            // descVisible is reset together with the description, so the next infoButton tap shows
            // it again.
            descVisible = false
            findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llDescription).alpha = 0f
            findViewById<LinearLayout>(R.id.llDetails).visibility = View.GONE
            findViewById<ImageButton>(R.id.ibShowDetails).visibility = View.VISIBLE
        } else if (view == ivSearch) {
            search()
        }
    }

    /**
     * With non-empty text, returns the query to the caller as RESULT_OK with the extra "search"
     * and closes; with empty text nothing happens.
     */
    override fun search() {
        if(etSearch.text.isNotEmpty()) {
            val intent = Intent()
            intent.putExtra("search", etSearch.text.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun initializeListRelated(token: String = "", moodIds: String? = null, videoId: String? = null) {
        // Pages of 20 items with placeholders, so the grid can reserve rows before the items load.
        val config = PagedList.Config.Builder()
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build()
        val itemPaged: LiveData<PagedList<VideoData>> =
                initializedPagedListBuilderRelated(config, token, moodIds!!, videoId!!).build()
        itemPaged.observe(this, Observer<PagedList<VideoData>> { itemPagedAdapter.submitList(it) })
    }

    /**
     * The factory builds a fresh LanvetiaDataSourceRelated with the same arguments each time the
     * paging library asks for a new source.
     */
    private fun initializedPagedListBuilderRelated(config: PagedList.Config,token: String = "", moodIds: String, videoId: String ): LivePagedListBuilder<Int, VideoData> {
        val dataSourceFactory: DataSource.Factory<Int, VideoData> =
                object : DataSource.Factory<Int, VideoData>() {
                    override fun create(): DataSource<Int, VideoData> {
                        return LanvetiaDataSourceRelated(token, videoId, moodIds)
                    }
                }
        return LivePagedListBuilder(dataSourceFactory, config)
    }

    /**
     * Builds a new adapter for the current moods, then starts the paged query; it is called again
     * for every video shown.
     */
    fun getRelated() {
        Log.e(TAG, "getRelated()")
        Log.e(TAG, "videoId = $videoId")
        Log.e(TAG, "moodId = $moodId")
        itemPagedAdapter = VideoPagedListAdapter(this, mMoodData, VideoPagedListAdapter.ListType.VIDEOS)
        itemPagedAdapter .setOnItemClickListener(this)
        findViewById<RecyclerView>(R.id.rvRelated).adapter = itemPagedAdapter

        // Nested scrolling is switched off for the related grid.
        ViewCompat.setNestedScrollingEnabled(findViewById(R.id.rvRelated), false)

        initializeListRelated(mToken, videoId, moodId)
    }

    /**
     * With a connection, downloads at once if the storage permission is held; otherwise the
     * permission is requested first. With no connection, the loader is hidden and an alert is
     * shown.
     */
    private fun shareVideo() {
        if (isNetworkConnected()) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                // This if has no braces, so only the toast depends on the rationale check. The
                // permission request always follows when permission is missing, and its answer
                // arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
                    Toast.makeText(
                        this,
                        "File permission is needed to download the video",
                        Toast.LENGTH_SHORT
                    ).show()
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS
                )
            } else {
                Log.e(TAG, "downloadVideo")
                downloadVideo()
            }
        } else {
            ivLoader.visibility = View.GONE
            showAlret(
                getString(R.string.app_name),
                getString(R.string.you_are_not_connected),
                getString(
                    R.string.ok
                )
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The download that shareVideo asked the permission for starts once it is granted.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS) {
            // An empty result array, as on a cancelled request, counts as a refusal and hides the
            // loader.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadVideo()
            } else {
                ivLoader.visibility = View.GONE
            }
        }
    }

    /**
     * downloadVideo derives the file name from the stream path: "a/b/clip.m3u8" gives "clip", the
     * text between the last "/" and the last ".".
     */
    private fun downloadVideo() {
        val m3u8Name = mVideo.m3u8.substring(mVideo.m3u8.lastIndexOf("/") + 1, mVideo.m3u8.lastIndexOf("."))
        // A non-null result starts the share; the result itself is only logged, and the file is
        // found by name. A null result leaves the loader visible.
        viewModel.getVideo(mVideo).observe(this, Observer<String> {
            Log.e(TAG, "videoUrl ==== $it")
            if (it != null) {
                ivLoader.visibility = View.GONE
                // The file is expected at the root of external storage as "<name>.mp4". The
                // authority "com.lanvetia" must match the FileProvider declared for the app.
                val videoFile = File(Environment.getExternalStorageDirectory(), "$m3u8Name.mp4")
                val uri = FileProvider.getUriForFile(this, "com.lanvetia", videoFile)
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "video/mp4"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I feel $mMoodValue")
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri)

                val shareIntent = Intent.createChooser(sendIntent, "I feel $mMoodValue")
                startActivity(shareIntent)
            }
        })
    }

    /**
     * Offers two actions: choice 0 reports the video and choice 1 blocks its uploader.
     */
    fun showMoreOptions() {
        val builder = AlertDialog.Builder(this)
        val items = arrayOf("Report Video", "Block user")
        builder.setItems(items) { dialog, which ->
            when (which) {
                0 -> {
                    showReportAlert()
                }
                1 -> {
                    showBlockUserAlert()
                }
            }
        }

        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun showReportAlert() {
        Log.e(TAG, "showReportAlert")
        // An empty token means signed out, so a login prompt is shown instead of the reasons list.
        if (mToken == "") {
            showAlert(getString(R.string.authentication_required), getString(R.string.to_report_a_video_you_need_to_register_with_moodgems), getString(R.string.ok), getString(R.string.no_thanks))
        } else {
            showDialog(getString(R.string.report_reason), reportLabels.toTypedArray())
        }
    }

    fun showBlockUserAlert() {
        Log.e(TAG, "showBlockUserAlert")
        if (mToken == "") {
            showAlert(getString(R.string.authentication_required), getString(R.string.to_block_a_user_you_need_to_register_with_moodgems), getString(R.string.ok), getString(R.string.no_thanks))
        } else {
            // block_user_msg is a format string that takes the uploader's user name.
            var msg  = getString(R.string.block_user_msg)
            msg = String.format(msg, mVideo.user_name)
            showAlert(getString(R.string.block_user), msg, getString(R.string.confirm), getString(R.string.cancel))
        }
    }

    fun showDialog(title: String, items: Array<String>) {
        val builder = AlertDialog.Builder(this)

        // The chosen row index selects the reason id from reportIndexes, which lines up with the
        // labels shown.
        builder.setTitle(R.string.report_reason)
            .setItems(items) { dialog, which ->
                reportReasonId = reportIndexes[which]
                Log.e(TAG, "reportReasonId = $reportReasonId")
                reportVideo()
            }

        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The positive action is chosen by comparing the title with string resources: the
     * authentication title opens LoginRegisterActivity for result AUTH_REQUEST, the block title
     * runs blockUserByVideo, and any other title just closes the dialog. The dialog cannot be
     * cancelled, so the user must press a button.
     */
    private fun showAlert(title: String, message: String, btnPositive: String, btnNegative: String? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                btnPositive
            ) { dialog, id ->
                if (title == getString(R.string.authentication_required)) {
                    val intent = Intent(this, LoginRegisterActivity::class.java)
                    intent.putExtra("fromMenu", false)
                    startActivityForResult(intent, AUTH_REQUEST)
                } else if (title == getString(R.string.block_user)) {
                    blockUserByVideo()
                }
            }
            .setNegativeButton(
                btnNegative
            ) { dialog, id ->
            }
        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * The loader stays visible until the response arrives; only a response without an error shows
     * the confirmation.
     */
    fun blockUserByVideo() {
        ivLoader.visibility = View.VISIBLE
        val blockUserModel = viewModel.blockUserByVideoId(mToken, mVideo.id.toString())
        blockUserModel?.observe(this, Observer {
            Log.e(TAG, "blockedUserResponse ==== $it")
            ivLoader.visibility = View.GONE
            if (!it.error) {
                showAlert(
                    getString(R.string.user_blocked),
                    getString(R.string.user_blocked),
                    getString(R.string.ok)
                )
            }
        })
    }

    /**
     * Sends the current video id with the reason picked in showDialog, both as strings; the
     * confirmation follows only a response without an error.
     */
    fun reportVideo() {
        ivLoader.visibility = View.VISIBLE
        val reportVideo = ReportVideo(mVideo.id.toString(), reportReasonId.toString())
        val reportVideoModel = viewModel.reportVideo(mToken, reportVideo)
        reportVideoModel?.observe(this, Observer {
            Log.e(TAG, "reportVideoResponse ==== $it")
            ivLoader.visibility = View.GONE
            if (!it.error) {
                showAlert(getString(R.string.video_reported), getString(R.string.video_reported_message), getString(R.string.ok))
            }
        })
    }

    /**
     * The toolbar from the layout becomes the action bar, with an up arrow.
     */
    fun setToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = "Hello APP"
        supportActionBar!!.subtitle = "App subtitle"
    }

    /**
     * Up navigation behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
