/*
 * Wraps a list of suggestion entries with an error flag and an HTTP status code.
 */
package com.lanvetia.data.model.suggestions

data class SuggestionsResponse(
    var error: Boolean,
    var http_response: Int,
    var result: List<SuggestionResponse>,
)
