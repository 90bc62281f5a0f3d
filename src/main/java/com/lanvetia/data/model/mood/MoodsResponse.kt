/*
 * Carries an error flag, an HTTP status code and a result held as an untyped Gson JSON object.
 */
package com.lanvetia.data.model.mood

import com.google.gson.JsonObject

data class MoodsResponse(var error : Boolean,
                         var http_response : Int,
                         var result  : JsonObject
)
