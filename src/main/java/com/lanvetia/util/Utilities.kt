package com.lanvetia.util

import java.security.MessageDigest

object Utilities {

    /**
     * Hex MD5 of the text, lower case: the same text always gives the same 32 characters.
     */
    fun md5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
