/*
 * Keeps result as an untyped Gson JsonElement so any JSON shape fits, and callers convert it
 * themselves.
 */
package com.lanvetia.data.model.user

import com.google.gson.JsonElement

data class RegisterResponse(
    var error: Boolean,
    var http_response: Int,
    var result: JsonElement,
    var code: String
)
