/*
 * Holds one user identifier, kept as a String, in a mutable class with no value equality.
 */
package com.lanvetia.data.model.blockUser

class BlockUser (
        var user_id:String
)
