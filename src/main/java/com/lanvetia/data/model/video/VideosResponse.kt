/*
 * Wraps a video list reply with an error flag, HTTP code and paged result.
 */
package com.lanvetia.data.model.video

data class VideosResponse(
    var error: Boolean,
    var http_response: Int,
    var result: VideosResult,
)
