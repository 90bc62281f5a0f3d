/*
 * Pairs an error flag and an integer http_response with a BlockUserResult, and compares by value
 * as a data class.
 */
package com.lanvetia.data.model.blockUser

data class BlockUserResponse (
        var error:Boolean,
        var http_response:Int,
        var result: BlockUserResult
)
