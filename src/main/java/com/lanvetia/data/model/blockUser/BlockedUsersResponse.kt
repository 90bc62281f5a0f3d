/*
 * Wraps a list of BlockedUser entries with the same error flag and http_response fields as
 * BlockUserResponse.
 */
package com.lanvetia.data.model.blockUser

data class BlockedUsersResponse(var error: Boolean, var http_response: Int, var result: List<BlockedUser>)
