/*
 * Carries only a title, as a mutable non-null string.
 */
package com.lanvetia.data.model.video

data class UploadRequest(
    var title: String
)
