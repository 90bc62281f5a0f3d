/*
 * Holds an email and password pair as two mutable strings.
 */
package com.lanvetia.data.model.user

class LoginUser(
    var email: String,
    var password: String
)
