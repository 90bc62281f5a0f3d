/*
 * Same shape as BlockUser, but it holds a video identifier in place of a user identifier.
 */
package com.lanvetia.data.model.blockUser

class BlockUserByVideo (
        var video_id:String
)
