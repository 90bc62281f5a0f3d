/*
 * Pairs an integer id with a name; as a data class it compares and hashes by both fields.
 */
package com.lanvetia.data.model.general

data class SimpleObject(var id: Int, var name: String)
