/*
 * Carries an integer is_blocked flag and the user as an untyped Gson JsonElement, so this class
 * does not fix that user's shape.
 */
package com.lanvetia.data.model.blockUser

import com.google.gson.JsonElement

class BlockUserResult (
        var is_blocked : Int,
        var user : JsonElement
)
