/*
 * Holds one mood: a nullable id, a name and a string-keyed map of sub-moods.
 */
package com.lanvetia.data.model.mood

import java.util.HashMap

data class MoodData (
    var id : String?,
    var moodName : String?,
    var subMoods : HashMap<String,String>?
)
