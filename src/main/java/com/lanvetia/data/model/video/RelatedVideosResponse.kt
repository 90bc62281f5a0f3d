/*
 * Carries an error flag, HTTP status code and a list of RelatedResult entries.
 */
package com.lanvetia.data.model.video

data class RelatedVideosResponse(
    var error: Boolean,
    var http_response: Int,
    var result: List<RelatedResult>
)
