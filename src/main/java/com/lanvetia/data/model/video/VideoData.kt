/*
 * Carries one video's details, such as title, links, timing and uploader fields, so they can be
 * passed between Android components as a Parcelable.
 */
package com.lanvetia.data.model.video

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class VideoData(var id:Int,
                     var title:String,
                     var description:String,
                     var image:String,
                     var file_id:String,
                     var library:String,
                     var nowords:String,
                     var start_time:String,
                     var end_time:String,
                     var mashup:String,
                     var featured:String,
                     var views:String,
                     var video_url:String,
                     var user_name:String,
                     var mood_id:String,
                     var m3u8:String,
                     var duration:Int,
                     var share_url:String,
                     var avatar:String): Parcelable
