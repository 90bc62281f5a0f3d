/*
 * Pairs an upload URL with a key, both held as strings.
 */
package com.lanvetia.data.model.video

data class RequestVideoUploadResult(
    var upload_url: String,
    var key: String
)
