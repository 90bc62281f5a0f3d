/*
 * Fills a list with video rows, each showing a title, the duration in seconds, a coloured mood
 * label and a thumbnail, and passes taps on the thumbnail to a listener. The first row uses one
 * layout and every other row uses a second layout. getItemViewType picks the layout and
 * onCreateViewHolder inflates it. Each row's mood id is checked against the moods list: an id that
 * is not top-level is looked up as a sub-mood key, which gives its label and its parent mood, and
 * that parent's id picks the colour.
 */
package com.lanvetia.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.lanvetia.R
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.video.VideoData

class VideoListAdapter(
    private var context: Context,
    val items: List<VideoData>,
    val moods: List<MoodData>

) :
    RecyclerView.Adapter<VideoListAdapter.ViewHolder>() {

    /**
     * This is lateinit, so tapping a thumbnail before setOnItemClickListener has run throws.
     */
    lateinit var itemClickListener: OnItemClickListener
    val TAG = "VideoListAdapter"
    /**
     * These are top-level mood ids. They skip the sub-mood lookup, so their label stays empty and
     * the id picks the colour directly.
     */
    private val topMoods = arrayListOf("1","2","3","4","5")


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Both layouts need tvTitle, tvDuration, v_mood and ivPic views, because binding and the
        // ViewHolder look these up by id.
        val view = LayoutInflater.from(parent.context)
            .inflate(if(viewType==0)R.layout.row_video else R.layout.row_video_2, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var item = items[position]
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = item.title
        val duration = item.duration.toString() + "s"
        holder.itemView.findViewById<TextView>(R.id.tvDuration).text = duration
        holder.itemView.findViewById<TextView>(R.id.v_mood).setBackgroundColor(ContextCompat.getColor(context, colorForMoodID(item.mood_id)))

        holder.itemView.findViewById<TextView>(R.id.v_mood).text = stringForMoodID(item.mood_id)



        if (item.image != "") {
            Glide.with(context)
                .load(item.image)
                .apply(RequestOptions.centerCropTransform()) // crop the image to fill the view
                .transition(DrawableTransitionOptions.withCrossFade()) // set transition effect when show image
                .into(holder.itemView.findViewById<ImageView>(R.id.ivPic))
        } else {
            // A recycled row drops the picture (and any pending load) of the video it showed before.
            Glide.with(context).clear(holder.itemView.findViewById<ImageView>(R.id.ivPic))
        }

    }

    /**
     * Scans every mood's subMoods map for a key equal to mood_id, ignoring case, and returns that
     * key's value. The last match wins, and an id with no match gives an empty label. Every mood's
     * subMoods must be non-null when this lookup runs.
     */
    private fun stringForMoodID(mood_id: String): String {
        var str = ""
        if (!topMoods.contains(mood_id)){
            moods.forEach() {
                val dict = it.subMoods!!
                for (entry in dict) {
                    val key = entry.key
                    if (key.equals(mood_id, ignoreCase = true)) {
                        it.id!!
                        str = dict[key]!!
                    }
                }
            }
        }
        return str
    }

    private fun colorForMoodID(mood_id: String): Int {
        // For example, mood_id "12" found as a sub-mood key under the mood with id "3" becomes "3"
        // and gives mood_no. An id found nowhere keeps its own value, so "6" with no matching key
        // still gives mood_hyper.
        var id = mood_id
        if (!topMoods.contains(mood_id)){
            moods.forEach() {
                val dict = it.subMoods!!
                for (entry in dict) {
                    val key = entry.key
                    if (key.equals(id, ignoreCase = true)) {
                        id = it.id!!
                    }
                }
            }
        }

        // Any id outside "1" to "6" after the lookup falls back to white.
        var color = R.color.whiteColor
        when {


            id.equals("1", ignoreCase = true) -> {
                color = R.color.mood_good
            }

            id.equals("2", ignoreCase = true) -> {
                color = R.color.mood_bad
            }

            id.equals("3", ignoreCase = true) -> {
                color = R.color.mood_no
            }

            id.equals("4", ignoreCase = true) -> {
                color = R.color.mood_personal
            }

            id.equals("5", ignoreCase = true) -> {
                color = R.color.mood_action
            }

            id.equals("6", ignoreCase = true) -> {
                color = R.color.mood_hyper
            }
        }

        return color
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ), View.OnClickListener {
        init {
            // Only the thumbnail responds to taps. The listener gets the whole row view and the
            // row's current adapter position.
            itemView.findViewById<ImageView>(R.id.ivPic).setOnClickListener(this)
        }

        override fun onClick(view: View) {
            itemClickListener.onItemClick(itemView, adapterPosition)
        }
    }

    //setter
    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun getItemViewType(position: Int): Int {
        // Only the first item gets view type 0, which is row_video; every other item gets 1, which
        // is row_video_2.
        if(position == 0){
            return 0
        }
        return 1
    }

    //the listener interface
    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
