/*
 * Binds paged video items to recycler rows, picking a row layout from the list type and the row's
 * position, and painting each row's mood badge from a mood id. getItemViewType marks only position
 * 0 as type 0, and onCreateViewHolder turns that into a distinct first row for main and search
 * lists. While binding, a sub mood id is resolved against the supplied moods list: colorForMoodID
 * maps it to its parent mood's color and stringForMoodID looks up its label. Paged updates are
 * diffed by video id first, then by full equality.
 */
package com.lanvetia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.lanvetia.R
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.video.VideoData

/**
 * moods supplies the sub mood maps used to resolve badge text and color; a null listType falls
 * back to the plain row layout for every position.
 */
class VideoPagedListAdapter(private var context: Context, val moods: List<MoodData>, val listType: ListType? = ListType.MAIN) : PagedListAdapter<VideoData, VideoPagedListAdapter.ViewHolder>(diff_callback) {

    val TAG: String = "VideoPagedListAdapter"

    inner class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview)

    interface OnItemClickListener {
        fun onItemClick(item: VideoData)
    }

    /**
     * Stays uninitialised until setOnItemClickListener runs; a tap before that throws when the
     * row's click handler reads it.
     */
    lateinit var itemClickListener: OnItemClickListener

    /**
     * Ids of top-level moods; these get a color directly and an empty badge label. Id 6 is absent,
     * so it is still searched among sub moods.
     */
    private val topMoods = arrayListOf("1", "2", "3", "4", "5")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = if (listType != null) {
            when (listType) {
                ListType.MAIN -> {
                    when (viewType) {
                        0 -> LayoutInflater.from(parent.context).inflate(R.layout.row_video, parent, false)
                        else -> LayoutInflater.from(parent.context).inflate(R.layout.row_video_2, parent, false)
                    }
                }
                ListType.SEARCH -> {
                    when (viewType) {
                        0 -> LayoutInflater.from(parent.context).inflate(R.layout.row_video_search, parent, false)
                        else -> LayoutInflater.from(parent.context).inflate(R.layout.row_video_2, parent, false)
                    }
                }
                ListType.VIDEOS -> {
                    LayoutInflater.from(parent.context).inflate(R.layout.row_video_2, parent, false)
                }
            }
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.row_video_2, parent, false)
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // getItem can return null for a not-yet-loaded placeholder; the mood lookups below assert
        // a non-null item and mood id with !!, which throws otherwise.
        val item = getItem(position)
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = item?.title
        val timeStr = "${item?.duration.toString()}s"
        // Shows 42s for a duration of 42; the safe call skips the text when the inflated layout
        // has no duration view.
        holder.itemView.findViewById<TextView>(R.id.tvDuration)?.text = timeStr

        // colorForMoodID returns a color resource id, which ContextCompat.getColor turns into an
        // actual color value.
        holder.itemView.findViewById<TextView>(R.id.v_mood).setBackgroundColor(ContextCompat.getColor(context, colorForMoodID(item?.mood_id!!)))

        holder.itemView.findViewById<TextView>(R.id.v_mood).text = stringForMoodID(item.mood_id!!)

        // Glide loads only a non-empty image string; without one, a recycled row drops the
        // picture (and any pending load) of the video it showed before.
        if (item.image != "") {
            // pass image url to Glide
            Glide.with(context)
                    .load(item.image)
                    .apply(RequestOptions.centerCropTransform())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivPic))

        } else {
            Glide.with(context).clear(holder.itemView.findViewById<ImageView>(R.id.ivPic))
        }

        holder.itemView.setOnClickListener { itemClickListener.onItemClick(item) }
    }

    /**
     * Scans every sub mood map with a case-insensitive key match; if several match, the last one
     * in list order wins, and no match leaves an empty string.
     */
    private fun stringForMoodID(mood_id: String): String {
        var moodName = ""
        if (!topMoods.contains(mood_id)) {
            moods.forEach {
                val subMoodMap = it.subMoods!!
                subMoodMap.forEach { subMood ->
                    if (subMood.key.equals(mood_id, true)) {
                        // a matching sub mood must belong to a mood with an id
                        it.id!!
                        moodName = subMoodMap[subMood.key]!!
                    }
                }
            }
        }
        return moodName
    }

    /**
     * Sub mood ids are swapped for their parent mood id before picking a color: if mood 2 owns sub
     * mood key "21", "21" becomes "2" and yields mood_bad. Unknown ids fall through to white.
     */
    private fun colorForMoodID(moodId: String): Int {
        var mood_id: String? = moodId
        if (!topMoods.contains(mood_id)) {

            moods.forEach {
                it.subMoods!!.forEach { subMood ->
                    if (subMood.key.equals(mood_id, true)) {
                        mood_id = it.id!!
                    }
                }
            }
        }

        when {
            mood_id.equals("1", true) -> return R.color.mood_good
            mood_id.equals("2", true) -> return R.color.mood_bad
            mood_id.equals("3", true) -> return R.color.mood_no
            mood_id.equals("4", true) -> return R.color.mood_personal
            mood_id.equals("5", true) -> return R.color.mood_action
            mood_id.equals("6", true) -> return R.color.mood_hyper
            else -> return R.color.whiteColor
        }
    }


    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }
        return 1
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    companion object {
        val diff_callback = object : DiffUtil.ItemCallback<VideoData>() {
            override fun areItemsTheSame(oldItem: VideoData, newItem: VideoData): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: VideoData, newItem: VideoData): Boolean {
                return oldItem == newItem
            }
        }
    }

    enum class ListType(val type: String) {
        MAIN("main"),
        SEARCH("search"),
        VIDEOS("videos")
    }
}
