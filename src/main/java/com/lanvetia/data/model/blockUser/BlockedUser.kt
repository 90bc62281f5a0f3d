/*
 * Pairs a numeric blocked id with a username; the id is an Int here, unlike the String user_id in
 * BlockUser.
 */
package com.lanvetia.data.model.blockUser

data class BlockedUser(var blocked_user_id: Int, var username: String)
