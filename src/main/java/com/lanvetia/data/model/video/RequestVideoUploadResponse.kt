/*
 * Carries an error flag, HTTP status code and one RequestVideoUploadResult.
 */
package com.lanvetia.data.model.video

data class RequestVideoUploadResponse(
    var error: Boolean,
    var http_response: Int,
    var result: RequestVideoUploadResult
){

}
