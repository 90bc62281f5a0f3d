/*
 * Holds a user id and uuid, without the token that LoginResult carries.
 */
package com.lanvetia.data.model.user

class RegisterResult(
    var user_id: String,
    var uuid: String
)
