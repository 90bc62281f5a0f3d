/*
 * Wraps an error flag, an integer http_response and a list of VideoData results.
 */
package com.lanvetia.data.model.video

data class VideoDeepResponse (var error:Boolean,
                              var http_response:Int,
                              var result:List<VideoData>)
