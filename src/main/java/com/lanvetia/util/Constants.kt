/*
 * Holds shared intent and bundle keys, request codes, notification channel settings and output
 * names used across the app. It also defines REF_ID, which gives each installation a persistent
 * random identifier. REF_ID reads PREF_UNIQUE_ID from the app's private preferences file. If
 * nothing is stored, it generates a UUID, saves it with apply() and returns it. Later calls return
 * the stored value unchanged.
 */
package com.lanvetia.util

import android.content.Context

import com.lanvetia.R

import java.util.UUID

import kotlin.jvm.JvmField

const val FILES: String = "files"
const val DESCRIPTION: String = "description"
const val NOWORDS: String = "nowords"
const val SEARCH: String = "search"
val REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSIONS = 2
val MY_PERMISSIONS_REQUEST_GALLERY = 3
val REQUEST_TAKE_GALLERY_VIDEO = 4
const val KEY: String = "key"
const val VIDEO: String = "mVideo"
const val VIDEO_DATA: String = "videoData"
const val TAGS: String = "tags"
val DETAIL_ACTIVITY: Int = 5
val AUTH_REQUEST = 1
val EXTERNAL_URL: String =
    "https://content-site.example/content/%s"
const val JSON: String = "json"
const val MASHUP: String = "mashup"
val TYPE_FILTER: String = "type_filter"
val TYPE_MOOD: String = "type_mood"
const val FILTER_ID: String = "filter_id"
const val MOOD_ID: String = "mood_id"
const val TITLE: String = "title"
const val URL: String = "url"
const val TOKEN: String = "token"
const val UPLOAD_VIDEO_RESULT: String = "upload_video_result"

const val DELAY_TIME_MILLIS: Long = 3000

const val NOTIFICATION_ID = 1
const val CHANNEL_ID = "VERBOSE_NOTIFICATION"
val PREF_UNIQUE_ID = "PREF_UNIQUE_ID"

@JvmField
val VERBOSE_NOTIFICATION_CHANNEL_NAME: CharSequence = "Verbose WorkManager Notifications"


@JvmField
val NOTIFICATION_TITLE: CharSequence = "Uploading files"


const val VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION =
    "Shows notifications whenever work starts"

const val TAG_OUTPUT: String = "OUTPUT"

const val OUTPUT_PATH: String = "blur_filter_outputs"
@Synchronized
fun REF_ID(context: Context): String {
    val sharedPrefs = context.getSharedPreferences(
        context.getString(R.string.prefs), Context.MODE_PRIVATE
    )
    var uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null)
    if (uniqueID == null) {
        uniqueID = UUID.randomUUID().toString()
        val editor = sharedPrefs.edit()
        editor.putString(PREF_UNIQUE_ID, uniqueID)
        editor.apply()
    }
    return uniqueID
}
