/*
 * Extension functions on FragmentActivity for small UI and device-state helpers. They show a short
 * toast on the UI thread, read a string from the app's private preferences file and check
 * connectivity. They also build an alert dialog whose negative and neutral buttons are added only
 * when their labels are non-null. The only state they share is the top-level TAG used for logging.
 */
package com.lanvetia.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity

import com.lanvetia.R

val TAG = "ActivityExtensions"
fun FragmentActivity.showToast(text: String) {
    // Posting through runOnUiThread lets callers on background threads show the toast.
    this.runOnUiThread {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Reads the value stored under the R.string.idfa key in the preferences file named by
 * R.string.prefs. It returns an empty string when the key is missing or its value is null.
 * Resource strings come from the receiver activity, while the preferences come from the passed
 * context.
 */
fun FragmentActivity.idfa(context: Context): String {
    val sharedPref = context.getSharedPreferences(
        getString(R.string.prefs), Context.MODE_PRIVATE
    )
    Log.e(TAG, "sharedPref = $sharedPref")
    var idfa = ""
    if (sharedPref != null) {
        idfa = sharedPref.getString(getString(R.string.idfa), "") ?: ""
        Log.e(TAG, "idfa ==== $idfa")
    }
    return idfa
}

fun FragmentActivity.checkConnectivity(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetworkInfo

    // Returns false when there is no active network; otherwise it reports whether that network is
    // connected.
    return activeNetwork != null && activeNetwork.isConnected
}

fun FragmentActivity.showAlret(
    title: String,
    message: String,
    positive: String,
    negative: String? = null,
    neutral: String? = null
) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(
        title
    )
        .setMessage(
            message
        )
        .setPositiveButton(
            positive
        ) { _, _ ->
            runOnUiThread {

            }

        }
    if (negative != null) {
        builder.setNegativeButton(
            negative
        ) { _, _ ->
            runOnUiThread {

            }

        }
    }
    if (neutral != null) {
        builder.setNeutralButton(
            neutral
        ) { _, _ ->
            runOnUiThread {

            }

        }
    }

    val dialog: AlertDialog = builder.create()
    dialog.show()
    this.runOnUiThread {
        dialog.show()
    }
}
