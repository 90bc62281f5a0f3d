/*
 * Describes one page of VideoData results with its page numbers, item range, total count and page
 * URLs.
 */
package com.lanvetia.data.model.mood

import com.lanvetia.data.model.video.VideoData

/**
 * Only the next and previous page URLs may be null, and per_page is a String unlike the other
 * counts.
 */
class MoodsResult (
    var current_page : Int,
    var data  : List<VideoData>,
    var first_page_url  : String,
    var from    : Int,
    var last_page   : Int,
    var last_page_url    : String,
    var next_page_url : String?,
    var path   : String,
    var per_page : String,
    var prev_page_url  : String?,
    var to   : Int,
    var total   : Int
)
