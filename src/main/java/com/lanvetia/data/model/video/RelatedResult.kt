/*
 * Groups one Video with the VideosResult of videos related to it.
 */
package com.lanvetia.data.model.video

data class RelatedResult(
    var video: Video,
    var related: VideosResult
)
