/*
 * Shows one video's details (title, duration, description, uploader, mood and thumbnail) above a
 * paged two-column grid of related videos. It also offers actions to share or copy a link, share
 * the video file, report the video or block its uploader. The screen follows MainViewModel's video
 * LiveData, which is shared through the activity. A video_id argument or a tap on a related item
 * posts a VideoData, and the video observer redraws the view, loads moods and then calls
 * getRelated. The token starts from shared preferences and is replaced by the view model's token
 * and by a successful login result. Report and block first check for a token, and each request
 * shows the activity's iv_loader until its LiveData answers.
 */
package com.lanvetia.ui.main

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Html
import android.text.method.LinkMovementMethod
import android.transition.TransitionInflater
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.longtailvideo.jwplayer.events.FullscreenEvent
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents
import com.longtailvideo.jwplayer.media.playlists.PlaylistItem
import com.lanvetia.R
import com.lanvetia.adapters.VideoPagedListAdapter
import com.lanvetia.data.LanvetiaDataSourceRelated
import com.lanvetia.data.model.blockUser.BlockUserResponse
import com.lanvetia.data.model.general.SimpleObject
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.report.ReportVideo
import com.lanvetia.data.model.report.ReportVideoResponse
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.ui.loginregister.LoginRegisterActivity
import com.lanvetia.util.AUTH_REQUEST
import com.lanvetia.util.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS
import com.lanvetia.util.checkConnectivity
import com.lanvetia.util.showAlret

import java.io.File

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ItemFragment : Fragment(), View.OnClickListener, VideoPlayerEvents.OnFullscreenListener, VideoPagedListAdapter.OnItemClickListener {
    private lateinit var viewModel: MainViewModel
    /**
     * descVisible tracks whether llDescription is showing. descShownOnce makes only the first show
     * read the panel's height as its slide offset.
     */
    private var descVisible = false
    private var descShownOnce = false
    private lateinit var itemPagedAdapter: VideoPagedListAdapter
    private var playlistItem: PlaylistItem? = null
    /**
     * Set by the video observer. The link, download, report and block actions read it and throw if
     * no video has arrived yet.
     */
    private lateinit var mVideo: VideoData
    /**
     * videoId and moodId are copied from each new video; related videos load only when both are
     * non-null.
     */
    var videoId: String? = null
    var moodId: String? = null
    private lateinit var mMoodData: List<MoodData>
    private var glmRelated: GridLayoutManager? = null
    val TAG = "ItemFragment"
    var mToken: String = ""
    var mMoodValue: String? = null
    /**
     * Holds the server id of the chosen reason, not its position in the dialog list.
     */
    var reportReasonId: Int = 0
    /**
     * reportLabels and reportIndexes are filled together in one loop, so position i in one matches
     * position i in the other.
     */
    private var reportLabels = ArrayList<String>()
    private var reportIndexes = ArrayList<Int>()

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // A missing activity ends view creation with an exception.
        val activity = activity ?: throw Exception("Invalid Activity")

        viewModel = ViewModelProviders.of(activity).get(MainViewModel::class.java) ?: throw Exception("Invalid Activity")

        val sharedPref = context?.getSharedPreferences(
                getString(R.string.prefs), Context.MODE_PRIVATE
        )
        // The stored token lets actions work before the view model's token LiveData delivers; the
        // token observer below overwrites it.
        mToken = sharedPref?.getString(getString(R.string.pref_token), "") ?: ""
        Log.e(TAG, "mToken set ==== " + mToken.isNotEmpty())

        // A video_id argument fetches that video and posts the first result as the current video,
        // which the video observer below then shows. An empty result changes nothing.
        val videoIdArg = arguments?.getString("video_id")
        Log.e(TAG, "videoIdArg ==== " + videoIdArg)
        if (videoIdArg != null) {
            viewModel.getDeepVideo(videoIdArg).observe(this, object : Observer<List<VideoData>> {
                override fun onChanged(deepList: List<VideoData>) {
                    Log.e(TAG, "deepList ==== " + deepList)
                    if (deepList.isNotEmpty()) {
                        val deepVideo = deepList[0]
                        // postValue delivers later on the main thread, so the video observer
                        // registered further down still receives this value.
                        viewModel.video.postValue(deepVideo)
                    }
                }
            })
        }

        val view = inflater.inflate(
                R.layout.fragment_item, container, false
        )

        // The logo and toolbar views belong to the activity layout, not this fragment's view.
        val ibLogo = activity.findViewById<ImageButton>(R.id.ibLogo)
        ibLogo.visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.llToolbar).visibility = View.VISIBLE

        activity.findViewById<ImageButton>(R.id.ibLogo).visibility = View.GONE

        view.findViewById<ImageButton>(R.id.ibShowDetails).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.ibHideDetails).setOnClickListener(this)
        // The description starts hidden; infoButton toggles it.
        view.findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE

        view.findViewById<ImageButton>(R.id.infoButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.shareLinkButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.shareVideoButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.copyLinkButton).setOnClickListener(this)
        view.findViewById<ImageButton>(R.id.moreButton).setOnClickListener(this)

        // Related videos are shown as a vertical grid with two columns.
        glmRelated = GridLayoutManager(context, 2)
        glmRelated?.orientation = GridLayoutManager.VERTICAL
        view.findViewById<RecyclerView>(R.id.rvRelated).layoutManager = glmRelated
        view.findViewById<ImageView>(R.id.ivMood).visibility = View.GONE

        // This observer replaces the token read from preferences. Report reasons are only observed
        // once a non-empty token arrives. This and the video observer follow the view, so a
        // recreated view does not add to the ones of the view before.
        viewModel.token.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(token: String) {
                mToken = token
                Log.e(TAG, "mToken set ==== " + mToken.isNotEmpty())
                if (mToken.isNotEmpty()) {
                    viewModel.getReports().observe(this@ItemFragment, object : Observer<List<SimpleObject>> {
                        override fun onChanged(reports: List<SimpleObject>?) {
                            Log.e(TAG, "reports ==== " + reports)
                            // Both lists are cleared before refilling, so repeated emissions
                            // neither duplicate entries nor misalign them. Example: reports (3,
                            // Spam) and (7, Abuse) give labels [Spam, Abuse] and indexes [3, 7].
                            reportIndexes.clear()
                            reportLabels.clear()
                            reports?.let {
                                for (report in reports) {
                                    reportIndexes.add(report.id)
                                    reportLabels.add(report.name)
                                }
                            }
                        }
                    })
                }
            }
        })

        viewModel.video.observe(viewLifecycleOwner, object : Observer<VideoData> {
            override fun onChanged(video: VideoData) {
                Log.e(TAG, "video ==== " + video)
                mVideo = video
                videoId = video.id.toString()
                moodId = video.mood_id
                // Example: title Sunset and duration 15 give Sunset, then four tab characters,
                // then 15s.
                val videoTitle = video.title + "\t\t\t\t" + video.duration + "s"
                view.findViewById<TextView>(R.id.tvTitle).text = videoTitle

                val activity = requireActivity()
                activity.findViewById<TextView>(R.id.tvToolbarTitle).text = video.title

                activity.findViewById<TextView>(R.id.tvSeconds).text = video.duration.toString() + "s"

                if (video.description.isNotEmpty()) {
                    // Html.fromHtml with FROM_HTML_MODE_LEGACY exists only from API 24 (N); older
                    // devices use the one-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        view.findViewById<TextView>(R.id.tvDescription).text = Html.fromHtml(video.description, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        view.findViewById<TextView>(R.id.tvDescription).text = Html.fromHtml(video.description)
                    }
                    view.findViewById<TextView>(R.id.tvDescription).movementMethod = LinkMovementMethod.getInstance() // without LinkMovementMethod, link can not click
                } else {
                    // An empty value clears what the video shown before left here.
                    view.findViewById<TextView>(R.id.tvDescription).text = ""
                }

                // With no user name, only the avatar text is cleared; tvMood is not touched here.
                if (video.user_name.isNotEmpty()) {
                    view.findViewById<TextView>(R.id.tvAvatar).text = video.user_name
                    view.findViewById<TextView>(R.id.tvMood).text = " feels "
                } else {
                    view.findViewById<TextView>(R.id.tvAvatar).text = ""
                }

                Log.e(TAG, "video.mood_id ==== " + video.mood_id)
                // The icon, the color and the related list all need the mood list, so those steps
                // run inside this observer.
                viewModel.getMoods().observe(viewLifecycleOwner, object : Observer<List<MoodData>> {
                    override fun onChanged(moodData: List<MoodData>) {
                        Log.e(TAG, "moodData ==== " + moodData)
                        mMoodData = moodData

                        // Looks up the drawable resource for this video's mood. A null result
                        // leaves the image that was already there.
                        viewModel.getImageForMoodID(moodData, video.mood_id).observe(viewLifecycleOwner, object : Observer<Int> {
                            override fun onChanged(moodImage: Int?) {
                                Log.e(TAG, "moodImage ==== " + moodImage)
                                moodImage?.let {
                                    view.findViewById<ImageView>(R.id.ivMood).setImageDrawable(ContextCompat.getDrawable(requireActivity(), it))
                                }
                            }

                        })

                        // colorForMoodID gives a color resource id, which ContextCompat.getColor
                        // resolves to an actual color.
                        val textColor = viewModel.colorForMoodID(video.mood_id, moodData).also { Log.e(TAG, "textColor ==== " + it) }
                        view.findViewById<TextView>(R.id.tvMood).setTextColor(ContextCompat.getColor(requireActivity(), textColor))

                        // The related adapter needs mMoodData, so getRelated is called only here,
                        // after it is set and once both ids are known. The loader is also hidden
                        // here.
                        if (videoId != null && moodId != null) {
                            Log.e(TAG, "videoId  $videoId")
                            Log.e(TAG, "moodId  $moodId")
                            requireActivity().findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE
                            getRelated()
                        }
                    }
                })
                // An empty URL clears the image view, so the previous video's picture does not
                // remain.
                if (video.avatar.isNotEmpty()) {
                    Glide.with(requireActivity())
                            .load(video.avatar)
                            .apply(RequestOptions.centerCropTransform())
                            .into(view.findViewById<ImageView>(R.id.ivAvatar))
                } else {
                    Glide.with(requireActivity()).clear(view.findViewById<ImageView>(R.id.ivAvatar))
                }

                if (video.image.isNotEmpty()) {
                    Glide.with(requireActivity())
                            .load(video.image)
                            .apply(RequestOptions.centerCropTransform())
                            .into(view.findViewById<ImageView>(R.id.ivVideoThumb))
                } else {
                    Glide.with(requireActivity()).clear(view.findViewById<ImageView>(R.id.ivVideoThumb))
                }


                // Each mood value replaces tvMood's text and is kept in mMoodValue for the share
                // subject in downloadVideo.
                viewModel.moodValue.observe(viewLifecycleOwner, object : Observer<String> {
                    override fun onChanged(moodValue: String?) {
                        Log.e(TAG, "moodValue ==== " + moodValue + " ss")
                        mMoodValue = moodValue
                        view.findViewById<TextView>(R.id.tvMood).text = (" feels $moodValue")
                    }
                })

                Log.e(TAG, "videoData.manifest_url = ${video.m3u8}")

            }
        })

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the platform move transition for shared elements on enter.
        sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS -> {
                // An empty grantResults array means the request was interrupted, and it is treated
                // like a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadVideo()
                } else {
                    // A denial hides the loader that shareVideoButton turned on.
                    requireActivity().findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE
                    Toast.makeText(requireActivity(), "Permission was not granted", Toast.LENGTH_SHORT).show()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")
        // Only a successful AUTH_REQUEST result, started from showAlert's login button, updates
        // the token. A missing extra leaves an empty token.
        if (resultCode == Activity.RESULT_OK && requestCode == AUTH_REQUEST) {
            mToken = data?.getStringExtra(getString(R.string.pref_token)) ?: ""
        }
    }

    override fun onClick(view: View?) {

        // when compares the clicked view with each button in turn, so the first match wins; views
        // not listed here do nothing.
        when (view) {
            requireView().findViewById<ImageButton>(R.id.infoButton) -> {
                Log.e(TAG, "infoButton")
                var height = 0
                // Only the first show reads llDescription's current height as the slide offset.
                // Every later show animates translationY to 0, and every show fades alpha from 0
                // to 1.
                if (!descVisible) {
                    if (!descShownOnce) {
                        descShownOnce = true
                        height = requireView().findViewById<LinearLayout>(R.id.llDescription).height
                    }

                    descVisible = true
                    requireView().findViewById<LinearLayout>(R.id.llDescription).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llDescription).alpha = 0F
                    requireView().findViewById<LinearLayout>(R.id.llDescription).animate()
                            .translationY(height.toFloat())
                            .alpha(1.0f)
                } else {
                    // Hiding happens at once with no animation. Alpha is reset so that the next
                    // show fades in again.
                    descVisible = false
                    requireView().findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.llDescription).alpha = 0F
                }
            }
            requireView().findViewById<ImageButton>(R.id.shareLinkButton) -> {
                Log.e(TAG, "shareLinkButton")
                // Example: share_url S and moodId 4 give the link S/4.
                val videoLink = "${mVideo.share_url}/$moodId"
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, videoLink)
                    type = "text/plain"
                }
                // A chooser is always shown, so the user picks the target app.
                val shareIntent = Intent.createChooser(sendIntent, resources.getText(R.string.send_to))
                startActivity(shareIntent)
            }
            requireView().findViewById<ImageButton>(R.id.copyLinkButton) -> {
                Log.e(TAG, "copyLinkButton")
                val videoLink = "${mVideo.share_url}/$moodId"
                val activity = requireActivity()
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("lanvetia", videoLink)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(context, "you can now paste your video URL!", Toast.LENGTH_LONG)
                        .show()

            }
            requireView().findViewById<ImageButton>(R.id.shareVideoButton) -> {
                Log.e(TAG, "shareVideoButton")
                // The loader is hidden again when there is no connection, when permission is
                // denied, or when a video URL arrives.
                requireActivity().findViewById<ImageView>(R.id.iv_loader).visibility = View.VISIBLE
                shareVideo()
            }
            requireView().findViewById<ImageButton>(R.id.moreButton) -> {
                showMoreOptions()
            }
            requireView().findViewById<ImageButton>(R.id.ibShowDetails) -> {
                requireView().findViewById<LinearLayout>(R.id.llDetails).visibility = View.VISIBLE
                requireView().findViewById<ImageButton>(R.id.ibShowDetails).visibility = View.GONE
            }
            requireView().findViewById<ImageButton>(R.id.ibHideDetails) -> {
                // Hides the description and the details block and resets descVisible, so the next
                // infoButton tap shows the description again.
                descVisible = false
                requireView().findViewById<LinearLayout>(R.id.llDescription).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.llDescription).alpha = 0F
                requireView().findViewById<LinearLayout>(R.id.llDetails).visibility = View.GONE
                requireView().findViewById<ImageButton>(R.id.ibShowDetails).visibility = View.VISIBLE
            }
        }

    }

    override fun onFullscreen(fullscreenEvent: FullscreenEvent?) {
        // Hides the activity toolbar while the player is fullscreen and shows it again otherwise.
        if (fullscreenEvent?.fullscreen ?: throw NullPointerException()) {
            requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        } else {
            requireActivity().findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
        }
    }

    override fun onItemClick(item: VideoData) {
        Log.e(TAG, "item = $item")
        Log.e(TAG, "item.id = ${item.id}")
        // Posting the tapped item makes the video observer redraw this same screen with it and
        // reload related videos; no new screen opens.
        viewModel.video.postValue(item)
    }

    internal fun getRelated() {
        Log.e(TAG, "getRelated()")
        Log.e(TAG, "videoId = $videoId")
        Log.e(TAG, "moodId = $moodId")
        // A new adapter is built on each call, using the mood list that is current at that moment.
        itemPagedAdapter = VideoPagedListAdapter(requireActivity(), mMoodData, VideoPagedListAdapter.ListType.VIDEOS)
        itemPagedAdapter.setOnItemClickListener(this@ItemFragment)
        val rvRelated = requireView().findViewById<RecyclerView>(R.id.rvRelated)
        rvRelated.adapter = itemPagedAdapter
        // With nested scrolling off, the grid scrolls with its parent instead of on its own.
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById(R.id.rvRelated), false)
        initializeList(mToken, videoId, moodId)
    }

    private fun initializeList(token: String = "", moodIds: String? = null, videoId: String? = null) {

        // Uses pages of 20 items with an initial load of 20. Placeholders let the list show its
        // full size before all items load, when the data source reports a count.
        val config = PagedList.Config.Builder()
                .setInitialLoadSizeHint(20)
                .setPageSize(20)
                .setEnablePlaceholders(true)
                .build()

        // Both ids are force-unwrapped; getRelated runs only after the video observer has checked
        // that both are non-null.
        val moodsPagedList = initializedPagedListBuilder(config, token, moodIds!!, videoId!!).build()
        // Each new PagedList replaces the adapter's current list, with the fragment as lifecycle
        // owner.
        moodsPagedList.observe(this@ItemFragment, object : Observer<PagedList<VideoData>> {
            override fun onChanged(pagedList: PagedList<VideoData>?) {
                itemPagedAdapter.submitList(pagedList)
            }
        })
    }


    private fun initializedPagedListBuilder(
            config: PagedList.Config, token: String = "", moodIds: String, videoId: String,
    ): LivePagedListBuilder<Int, VideoData> {

        // Each create call returns a fresh LanvetiaDataSourceRelated with the same token and ids,
        // which paging needs whenever a source is invalidated.
        val dataSourceFactory = (object : DataSource.Factory<Int, VideoData>() {
            override fun create(): DataSource<Int, VideoData> {
                return LanvetiaDataSourceRelated(token, videoId, moodIds)
            }
        })

        return LivePagedListBuilder<Int, VideoData>(dataSourceFactory, config)
    }

    private fun shareVideo() {

        val activity = requireActivity()

        // With no connection, the loader is hidden and an alert is shown.
        if (!activity.checkConnectivity(activity)) {
            val title = getString(R.string.app_name)
            val message = getString(R.string.you_are_not_connected)
            val ok = getString(R.string.ok)
            activity.findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE
            activity.showAlret(title, message, ok)
        }
        // Without the permission, the download only starts later from onRequestPermissionsResult,
        // and only if it is granted; the fragment asks for it, so the answer comes back here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(activity, "File permission is needed to download the video", Toast.LENGTH_SHORT).show()
            }
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS)

        } else {
            Log.e(TAG, "downloadVideo")
            downloadVideo()
        }
    }

    private fun downloadVideo() {
        val m3u8 = mVideo.m3u8

        // The file name is the text between the last slash and the last dot of the m3u8 URL; a
        // path ending in /abc123.m3u8 gives abc123. There must be a dot after the last slash, or
        // substring throws.
        val startIndex: Int = mVideo.m3u8.lastIndexOf("/") + 1
        val lastIndex: Int = mVideo.m3u8.lastIndexOf(".")
        var m3u8Name = m3u8.substring(startIndex, lastIndex)

        // The returned URL is only logged. Any non-null value leads to sharing the file named
        // after the m3u8 with an .mp4 extension, in the external storage root.
        viewModel.getVideo(mVideo).observe(this, object : Observer<String> {
            override fun onChanged(videoUrl: String?) {
                Log.e(TAG, "videoUrl ==== " + videoUrl)
                if (videoUrl != null) {

                    val activity = requireActivity()
                    activity.findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE
                    val videoToShare = File(Environment.getExternalStorageDirectory(), m3u8Name + ".mp4")

                    // FileProvider turns the file into a content URI under the authority
                    // com.lanvetia, so the receiving app can read it through EXTRA_STREAM. The
                    // authority has to match a provider declared for the app.
                    val uri: Uri = FileProvider.getUriForFile(activity, "com.lanvetia", videoToShare)
                    val shareIntent = Intent(Intent.ACTION_SEND).apply {
                        type = "video/mp4"
                        // The subject and chooser title use the last mood value; if none has
                        // arrived yet, the template prints null.
                        putExtra(Intent.EXTRA_SUBJECT, "I feel $mMoodValue")
                        putExtra(Intent.EXTRA_STREAM, uri)
                    }

                    startActivity(Intent.createChooser(shareIntent, "I feel $mMoodValue"))
                }
            }
        })
    }

    fun showMoreOptions() {
        val context: Context = requireActivity()
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)

        // The position in this array decides the action: 0 reports the video, 1 blocks the user.
        val options = arrayOf("Report Video", "Block user")
        builder.setItems(options, object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, selectedItemId: Int) {
                when (selectedItemId) {
                    0 -> {
                        showReportAlert()
                    }
                    1 -> {
                        showBlockUserAlert()
                    }
                }
            }
        })
        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        // Unlike the other dialogs here, this menu can be closed with back or an outside tap.
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    fun showReportAlert() {
        Log.e(TAG, "showReportAlert")
        // An empty token counts as not signed in, so a dialog offers login instead of the reason
        // list.
        if (mToken == "") {
            val title = getString(R.string.authentication_required)
            val message = getString(R.string.to_report_a_video_you_need_to_register_with_moodgems)
            val positiveText = getString(R.string.ok)
            val negativeText = getString(R.string.no_thanks)
            this.showAlert(title, message, positiveText, negativeText)
        } else {
            // The reasons come from the token observer; if none have arrived, the list is empty.
            showDialog(getString(R.string.report_reason),
                    reportLabels.toTypedArray())
        }
    }

    fun showBlockUserAlert() {
        Log.e(TAG, "showBlockUserAlert")
        if (mToken == "") {
            val title = getString(R.string.authentication_required)
            val message = getString(R.string.to_block_a_user_you_need_to_register_with_moodgems)
            val positiveText = getString(R.string.ok)
            val negativeText = getString(R.string.no_thanks)
            this.showAlert(title, message, positiveText, negativeText)
        } else {
            // The uploader's name fills the block_user_msg format.
            val message = String.format(getString(R.string.block_user_msg), mVideo.user_name)
            val positiveText = getString(R.string.confirm)
            val negativeText = getString(R.string.cancel)
            val title = getString(R.string.block_user)
            this.showAlert(title, message, positiveText, negativeText)
        }
    }

    private fun showAlert(
            title: String,
            message: String,
            btnPositive: String,
            btnNegative: String? = null,
    ) {
        val context = requireContext()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
                .setMessage(message)

                .setPositiveButton(btnPositive, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, which: Int) {
                        // The title decides the action. The authentication title opens login for a
                        // result, the block title sends the block request, and any other title,
                        // such as the result notices, just closes the dialog.
                        when (title) {
                            getString(R.string.authentication_required) -> {
                                val intent: Intent = Intent(context, LoginRegisterActivity::class.java).apply {
                                    putExtra("fromMenu", false)
                                }
                                // The result comes back to onActivityResult, which stores the new
                                // token.
                                startActivityForResult(intent, AUTH_REQUEST)
                                //open login
                            }
                            getString(R.string.block_user) -> {
                                blockUserByVideo()
                            }
                        }

                    }
                })
                .setNegativeButton(btnNegative, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface?, which: Int) {
                        //close dialog
                    }
                })

        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        // The dialog ignores back and outside taps, so the user has to press a button.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    fun showDialog(title: String, items: Array<String>) {

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(R.string.report_reason)
                .setItems(
                        items,
                        object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface?, which: Int) {
                                // which is the tapped row; the aligned lists turn it into the
                                // server's reason id (row 1 gives 7 in the example above).
                                reportReasonId = (reportIndexes[which])
                                Log.e(TAG, "reportReasonId = $reportReasonId")
                                reportVideo()
                            }
                        }
                )
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    fun blockUserByVideo() {
        requireActivity().findViewById<ImageView>(R.id.iv_loader).visibility = View.VISIBLE
        // The block request is made with the video's id, not a user id, along with the current
        // token.
        val blockUserData = viewModel.blockUserByVideoId(mToken, mVideo.id.toString())

        if (blockUserData != null) {
            blockUserData.observe(this, object : Observer<BlockUserResponse> {
                override fun onChanged(blockedUserResponse: BlockUserResponse?) {
                    Log.e(TAG, "blockedUserResponse ==== " + blockedUserResponse)
                    requireActivity().findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE
                    blockedUserResponse!!.let {
                        // Only a response without an error shows the notice. With an error, only
                        // the loader is hidden.
                        if (!it.error) {
                            val title = getString(R.string.user_blocked)
                            val message = getString(R.string.user_blocked)
                            val ok = getString(R.string.ok)
                            showAlert(title, message, ok)
                        }
                    }
                }
            })
        }
    }


    fun reportVideo() {
        requireActivity().findViewById<ImageView>(R.id.iv_loader).visibility = View.VISIBLE

        // The report pairs the video id with the chosen reason id, both as strings.
        val video = ReportVideo(mVideo.id.toString(), reportReasonId.toString())
        val responseData = viewModel.reportVideo(mToken, video)

        if (responseData != null) {
            responseData.observe(this, object : Observer<ReportVideoResponse> {
                override fun onChanged(reportResponse: ReportVideoResponse?) {
                    Log.e(TAG, "reportVideoResponse ==== " + reportResponse)
                    requireActivity().findViewById<ImageView>(R.id.iv_loader).visibility = View.GONE

                    reportResponse!!.let {
                        // As with blocking, only a response without an error shows a confirmation.
                        if (!it.error) {
                            val title = getString(R.string.video_reported)
                            val message = getString(R.string.video_reported_message)
                            val ok = getString(R.string.ok)
                            showAlert(title, message, ok)
                        }
                    }
                }
            })
        }
    }

}
