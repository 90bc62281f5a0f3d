/*
 * Holds the reply to an upload: a status, media and file details, and an optional redirect link.
 */
package com.lanvetia.data.model.video

data class VideoUploadResponse(
    var status: String,
    var media: MediaResponse,
    var file: FileResponse,
    var redirect_link: String? = null,
)
