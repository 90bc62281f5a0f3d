package com.lanvetia.ui.main

/**
 * Top-level private, so these keys are visible only in this file and cannot clash with same-named
 * constants elsewhere in the package.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
