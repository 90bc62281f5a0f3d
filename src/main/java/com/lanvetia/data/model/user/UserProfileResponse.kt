/*
 * Wraps one user profile result with an error flag and an HTTP status.
 */
package com.lanvetia.data.model.user

data class UserProfileResponse(
    var error: Boolean,
    var http_response: Int,
    var result: UserProfileResult,
)
