/*
 * Holds one page of videos with page numbers, item range and page links; the next and previous
 * links may be null.
 */
package com.lanvetia.data.model.video

data class VideosResult(
    var current_page: Int,
    var data: List<VideoData>,
    var first_page_url: String,
    var from: Int,
    var last_page: Int,
    var last_page_url: String,
    var next_page_url: String?,
    var path: String,
    var per_page: String,
    var prev_page_url: String?,
    var to: Int,
    var total: Int
)
