package com.lanvetia.ui.main

/**
 * File-private keys; const makes them compile-time constants.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
