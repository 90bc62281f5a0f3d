/*
 * Holds an error flag, a string code, an integer http_response and a plain String result in place
 * of a typed payload.
 */
package com.lanvetia.data.model.general

data class GeneralResponse(
        var error: Boolean,
        var code: String,
        var http_response: Int,
        var result: String
)
