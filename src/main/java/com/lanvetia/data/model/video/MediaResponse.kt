/*
 * Pairs a media type with a key, both held as strings.
 */
package com.lanvetia.data.model.video

data class MediaResponse(
    var type: String,
    var key: String
)
