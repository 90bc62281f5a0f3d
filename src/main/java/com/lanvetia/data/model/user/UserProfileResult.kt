/*
 * Holds four profile strings, and the email property is named email1, unlike the other models'
 * email.
 */
package com.lanvetia.data.model.user

data class UserProfileResult(
    var email1: String,
    var name: String,
    var surname: String,
    var username: String
)
