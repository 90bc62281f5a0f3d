/*
 * Groups the text fields sent with an upload key; only mood_id, filter_id and tags accept null.
 */
package com.lanvetia.data.model.video

data class UploadConfirm(
    var title: String,
    var key: String,
    var nowords: String,
    var mashup: String,
    var mood_id: String?,
    var description: String,
    var filter_id: String?,
    var tags: String?
)
