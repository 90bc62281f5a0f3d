/*
 * Holds an error flag, an HTTP status code and a Gson JsonElement result, which can take any JSON
 * shape.
 */
package com.lanvetia.data.model.report

import com.google.gson.JsonElement

data class ReportVideoResponse(var error : Boolean,
                               var http_response : Int,
                               var result  : JsonElement
                               )
