/*
 * Holds one suggestion text with a fractional rank and an integer sort value.
 */
package com.lanvetia.data.model.suggestions

data class SuggestionResponse(
    var suggest: String,
    var rank: Double,
    var sort: Int,
)
