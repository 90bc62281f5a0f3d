/*
 * Pairs an error flag and an HTTP status with one login result object.
 */
package com.lanvetia.data.model.user

class LoginResponse(
    var error: Boolean,
    var http_response: Int,
    var result: LoginResult,
)
