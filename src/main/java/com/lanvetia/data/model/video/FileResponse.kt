/*
 * Pairs an md5 value with a size, both held as strings.
 */
package com.lanvetia.data.model.video

data class FileResponse(
    var md5: String,
    var size: String
)
