/*
 * Holds a video id paired with a mood id, both mutable strings.
 */
package com.lanvetia.data.model.video

data class Video(var video_id:String,
                 var mood_id:String)
