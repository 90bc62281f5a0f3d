/*
 * Gathers account fields plus a registration type, social token and ref id, all as non-null
 * strings.
 */
package com.lanvetia.data.model.user

class RegisterUser(
    var email: String,
    var password: String,
    var name: String,
    var surname: String,
    var username: String,
    var registration_type: String,
    var social_token: String,
    var ref_id: String,
)
