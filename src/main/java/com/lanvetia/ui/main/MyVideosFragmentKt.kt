@file:JvmName("MyVideosFragmentKt")

package com.lanvetia.ui.main

/**
 * Argument keys that are private to this file.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
