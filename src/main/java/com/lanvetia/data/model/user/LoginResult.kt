/*
 * Carries three strings: a token, a user id and a uuid.
 */
package com.lanvetia.data.model.user

class LoginResult(
    var token: String,
    var user_id: String,
    var uuid: String
)
