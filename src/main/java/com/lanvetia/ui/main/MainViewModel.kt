/*
 * Gives the UI access to user, video, report, suggestion and block data, turns mood ids into
 * drawable and colour resources, finds or downloads a shared MP4 for a video, queues uploads in
 * WorkManager, and supplies a contraction table. Most methods hand back the repository's LiveData
 * unchanged. getVideo and getImageForMoodID instead write into shared MutableLiveData fields, so
 * every caller observes the same objects. Kotlin runs property initializers and init blocks in
 * textual order: the first init block sets the repository, and the second one, which reads it,
 * must stay below it. uploadVideo enqueues work tagged "OUTPUT", and outputWorkInfos watches that
 * same tag.
 */
package com.lanvetia.ui.main

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.lanvetia.R
import com.lanvetia.application.LanvetiaApplication
import com.lanvetia.data.LanvetiaRepository
import com.lanvetia.data.model.blockUser.BlockUserResponse
import com.lanvetia.data.model.blockUser.BlockedUser
import com.lanvetia.data.model.general.GeneralResponse
import com.lanvetia.data.model.general.SimpleObject
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.report.ReportVideo
import com.lanvetia.data.model.report.ReportVideoResponse
import com.lanvetia.data.model.suggestions.SuggestionResponse
import com.lanvetia.data.model.user.UserProfileResult
import com.lanvetia.data.model.video.RequestVideoUploadResult
import com.lanvetia.data.model.video.UploadRequest
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.workers.UploadVideo
import java.io.File
import java.io.IOException

@Suppress("UNCHECKED_CAST")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Tag used by every Log.e call in this class.
     */
    val TAG = "MainViewModel"
    /**
     * Assigned in the first init block; every repository-backed method and the second init block
     * depend on it.
     */
    private val ltoRepository: LanvetiaRepository

    /**
     * The repository's nullable LiveData is passed through as is, so callers must handle null here
     * and in the other nullable methods.
     */
    fun getUserProfile(token: String): LiveData<UserProfileResult>? {
        return  ltoRepository.getUserProfile(token)
    }

    fun updateUserProfile(token: String, userProfile: UserProfileResult): LiveData<GeneralResponse>? {
        return  ltoRepository.updateUserProfile(token,userProfile)
    }

    fun getDeepVideo(hash: String): LiveData<List<VideoData>> {
        return  ltoRepository.getDeepVideo(hash)
    }

    /**
     * Filled in the second init block with the repository's moods LiveData cast to
     * MutableLiveData; getMoods returns this same instance on every call.
     */
    var mMoods: MutableLiveData<List<MoodData>>
    fun getMoods(): LiveData<List<MoodData>> {
        return mMoods
    }

    fun getReports(): LiveData<List<SimpleObject>> {
        return  ltoRepository.getReports()
    }

    fun getSuggestions(search: String): LiveData<List<SuggestionResponse>> {
        return  ltoRepository.getSuggestions(search)
    }

    /**
     * Only getVideo's local-file branch writes this, so it keeps its last value between calls.
     */
    var videoUrl = MutableLiveData<String>()

    /**
     * The file name is the text between the last '/' and the last '.' of m3u8, so that URL must
     * have a '.' after its last '/' or substring throws. For example, ".../v/clip42.m3u8" gives
     * "clip42", the link ".../share/clip42.mp4" and the local file clip42.mp4 in the external
     * storage root.
     */
    fun getVideo(video: VideoData): LiveData<String> {
        Log.e(TAG, "test getVideo")
        val videoDataUrl = video.m3u8
        val startIndex = videoDataUrl.lastIndexOf("/") + 1
        val endIndex = videoDataUrl.lastIndexOf(".")
        val m3u8Name = videoDataUrl.substring(startIndex, endIndex)
        val videoDownloadLink = "https://videos.app.example/share/$m3u8Name.mp4"
        Log.e(TAG, "videoData.m3u8 = " + video.m3u8)
        Log.e(TAG, "m3u8Name = $m3u8Name")
        Log.e(TAG, "videoDownloadLink = $videoDownloadLink")
        val mediaFile = File(Environment.getExternalStorageDirectory(), m3u8Name + ".mp4")
        // The two branches return different objects: the repository's LiveData when the file must
        // be fetched, and the shared videoUrl when it already exists.
        if (!mediaFile.exists()) {
            /* Not stored locally yet, so the repository downloads the MP4 file */
            return ltoRepository.getVideo(videoDownloadLink, mediaFile)
        } else {
            try {
                Log.e(TAG, "mediaFile.canonicalPath = " + mediaFile.canonicalPath)
                // Setting .value requires the main thread. If canonicalPath throws, videoUrl keeps
                // whatever it held before.
                videoUrl.value = mediaFile.canonicalPath
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return videoUrl
    }

    fun getBlockedUsers(token: String): LiveData<List<BlockedUser>>? {
        return  ltoRepository.getBlockedUsers(token)
    }

    fun blockUser(token: String, userId: String): LiveData<BlockUserResponse>? {
        return  ltoRepository.blockUser(token, userId)
    }

    fun blockUserByVideoId(token: String, videoId: String): LiveData<BlockUserResponse>? {
        return  ltoRepository.blockUserByVideo(token, videoId)
    }

    fun reportVideo(token: String, reportVideo: ReportVideo): LiveData<ReportVideoResponse>?{
        return  ltoRepository.reportVideo(token, reportVideo)
    }

    /**
     * These three fields are written by getImageForMoodID. parentMoodName and moodValue change
     * only when a sub-mood id is resolved, so a top-level id leaves their earlier values in place.
     */
    var moodImage = MutableLiveData<Int>()
    var parentMoodName = MutableLiveData<String>()
    var moodValue = MutableLiveData<String>()

    /**
     * Ids "1" to "6" are treated as top-level moods. Any other id is looked up case-insensitively
     * among every mood's subMoods keys and replaced by the owning mood's id. For example, a
     * sub-mood "17" under mood 3 sets moodValue and parentMoodName and ends as mood_no. The loops
     * don't stop at the first match, so a later match overwrites earlier ones, and a null subMoods
     * throws.
     */
    fun getImageForMoodID(moodDataList: List<MoodData>, mid: String): MutableLiveData<Int> {
        var mood_id = mid
        Log.e(TAG, "getImageForMoodID")
        Log.e(TAG, "mood_id = $mood_id")
        val moodsIDs = ArrayList<String>()
        moodsIDs.add("1")
        moodsIDs.add("2")
        moodsIDs.add("3")
        moodsIDs.add("4")
        moodsIDs.add("5")
        moodsIDs.add("6")
        if (!moodsIDs.contains(mood_id)) {
            for (data in moodDataList) {
                for (subMood in data.subMoods!!.entries) {
                    if (subMood.key.equals(mood_id, ignoreCase = true)) {
                        moodValue.value = subMood.value
                        // A null parent id becomes the string "null", which matches no branch
                        // below.
                        mood_id = data.id.toString()
                        parentMoodName.value = data.moodName
                        Log.e(TAG, "parentMoodName.value = " + parentMoodName.value)
                    }
                }
            }
        }
        // There is no else branch, so an id with no match leaves moodImage unchanged from its last
        // value.
        when (mood_id) {
            "1" -> moodImage.value = R.drawable.mood_good
            "2" -> moodImage.value = R.drawable.mood_bad
            "3" -> moodImage.value = R.drawable.mood_no
            "4" -> moodImage.value = R.drawable.mood_personal
            "5" -> moodImage.value = R.drawable.mood_action
            "6" -> moodImage.value = R.drawable.mood_hyper
        }
        return moodImage
    }

    /**
     * Resolves ids the same way as getImageForMoodID but returns a colour resource id. Only "1" to
     * "5" skip the sub-mood search, so "6" is first checked as a sub-mood key. If no key matches,
     * it stays "6" and maps to mood_hyper.
     */
    fun colorForMoodID(mood_id: String, moods: List<MoodData>): Int {
        var mood_id = mood_id
        val moodsIDs = ArrayList<String?>()
        moodsIDs.add("1")
        moodsIDs.add("2")
        moodsIDs.add("3")
        moodsIDs.add("4")
        moodsIDs.add("5")
        if (!moodsIDs.contains(mood_id)) {
            for (data in moods) {
                for (subMood in data.subMoods!!.entries) {
                    if (subMood.key.equals(mood_id, ignoreCase = true)) {
                        // Throws if the matching parent mood has a null id.
                        mood_id = data.id!!
                    }
                }
            }
        }
        // Any id that doesn't resolve to 1 to 6 falls back to whiteColor.
        var color = R.color.whiteColor
        if (mood_id.equals("1", ignoreCase = true)) {
            color = R.color.mood_good
        } else if (mood_id.equals("2", ignoreCase = true)) {
            color = R.color.mood_bad
        } else if (mood_id.equals("3", ignoreCase = true)) {
            color = R.color.mood_no
        } else if (mood_id.equals("4", ignoreCase = true)) {
            color = R.color.mood_personal
        } else if (mood_id.equals("5", ignoreCase = true)) {
            color = R.color.mood_action
        } else if (mood_id.equals("6", ignoreCase = true)) {
            color = R.color.mood_hyper
        }
        return color
    }

    fun requestUpload(token: String, uploadRequest: UploadRequest): LiveData<RequestVideoUploadResult>? {
        return  ltoRepository.uploadRequest(token, uploadRequest)
    }

    private val workManager: WorkManager
    internal var outputUri : Uri? = null

    /**
     * The string keys below are the contract with the UploadVideo worker, which must read the same
     * names. Note that the file argument is stored under "files".
     */
    internal fun uploadVideo(
        token: String,
        url : String,
        file: String,
        title: String,
        key: String,
        nowords: String,
        mashup: String,
        mood_id: String,
        description: String,
        filter_id: String,
        tags: String
    ) {

        val inputData = Data.Builder()
            .putString("token", token)
            .putString("url", url)
            .putString("files", file)
            .putString("title", title)
            .putString("key", key)
            .putString("nowords", nowords)
            .putString("mashup", mashup)
            .putString("mood_id", mood_id)
            .putString("description", description)
            .putString("filter_id", filter_id)
            .putString("tags", tags)
            .build()

        // The "OUTPUT" tag is what outputWorkInfos observes, so renaming it in one place means
        // renaming it in the other.
        val uploadWorker = OneTimeWorkRequest.Builder(UploadVideo::class.java)
            .addTag("OUTPUT")
            .setInputData(inputData)
            .build()

        // enqueue returns at once, and the request has no constraints. Progress and results are
        // seen only through outputWorkInfos.
        workManager.enqueue(uploadWorker)

    }

    /**
     * Builds a new map on every call. Lookups are exact and case-sensitive, so capitalised and
     * lowercase forms are listed separately: "dont" maps to "don't", while "DONT" has no entry.
     * Some keys, such as "its", "hell" or "Were", are also ordinary words, so a caller that
     * replaces every matching word will change those too.
     */
    fun shortcuts(): HashMap<String, String> {
        val shortcutReplacements = HashMap<String, String>()
        shortcutReplacements["cant"] = "can't"
        shortcutReplacements["aint"] = "ain't"
        shortcutReplacements["Arent"] = "Aren't"
        shortcutReplacements["arent"] = "aren't"
        shortcutReplacements["Cant"] = "Can't"
        shortcutReplacements["couldnt"] = "couldn't"
        shortcutReplacements["couldve"] = "could've"
        shortcutReplacements["Didnt"] = "Didn't"
        shortcutReplacements["didnt"] = "didn't"
        shortcutReplacements["Doesnt"] = "Doesn't"
        shortcutReplacements["doesnt"] = "doesn't"
        shortcutReplacements["Dont"] = "Don't"
        shortcutReplacements["dont"] = "don't"
        shortcutReplacements["everyones"] = "everyone's"
        shortcutReplacements["hadnt"] = "hadn't"
        shortcutReplacements["Hasnt"] = "Hasn't"
        shortcutReplacements["hasnt"] = "hasn't"
        shortcutReplacements["Havent"] = "Haven't"
        shortcutReplacements["havent"] = "haven't"
        shortcutReplacements["hed"] = "he'd"
        shortcutReplacements["hell"] = "he'll"
        shortcutReplacements["hes"] = "he's"
        shortcutReplacements["Id"] = "I'd"
        shortcutReplacements["Ill"] = "I'll"
        shortcutReplacements["Im"] = "I'm"
        shortcutReplacements["Isnt"] = "Isn't"
        shortcutReplacements["isnt"] = "isn't"
        shortcutReplacements["itd"] = "it'd"
        shortcutReplacements["itll"] = "it'll"
        shortcutReplacements["its"] = "it's"
        shortcutReplacements["Ive"] = "I've"
        shortcutReplacements["Lets"] = "Let's"
        shortcutReplacements["lets"] = "let's"
        shortcutReplacements["Mustnt"] = "Mustn't"
        shortcutReplacements["mustnt"] = "mustn't"
        shortcutReplacements["Neednt"] = "Needn't"
        shortcutReplacements["neednt"] = "needn't"
        shortcutReplacements["oclock"] = "o'clock"
        shortcutReplacements["shant"] = "shan't"
        shortcutReplacements["Shed"] = "She'd"
        shortcutReplacements["Shell"] = "She'll"
        shortcutReplacements["Shes"] = "She's"
        shortcutReplacements["Hed"] = "He'd"
        shortcutReplacements["Hell"] = "He'll"
        shortcutReplacements["Hes"] = "He's"
        shortcutReplacements["Shouldnt"] = "Shouldn't"
        shortcutReplacements["shouldnt"] = "shouldn't"
        shortcutReplacements["somebodys"] = "somebody's"
        shortcutReplacements["someones"] = "someone's"
        shortcutReplacements["somethings"] = "something's"
        shortcutReplacements["Thats"] = "That's"
        shortcutReplacements["thats"] = "that's"
        shortcutReplacements["Theres"] = "There's"
        shortcutReplacements["theres"] = "there's"
        shortcutReplacements["Theyd"] = "They'd"
        shortcutReplacements["Theyll"] = "They'll"
        shortcutReplacements["Theyre"] = "They're"
        shortcutReplacements["Wasnt"] = "Wasn't"
        shortcutReplacements["wasnt"] = "wasn't"
        shortcutReplacements["Wed"] = "We'd"
        shortcutReplacements["Well"] = "We'll"
        shortcutReplacements["Were"] = "We're"
        shortcutReplacements["Weve"] = "We've"
        shortcutReplacements["Werent"] = "Weren't"
        shortcutReplacements["werent"] = "weren't"
        shortcutReplacements["whats"] = "what's"
        shortcutReplacements["whens"] = "when's"
        shortcutReplacements["wheres"] = "where's"
        shortcutReplacements["whos"] = "who's"
        shortcutReplacements["Wont"] = "Won't"
        shortcutReplacements["wont"] = "won't"
        shortcutReplacements["Wouldnt"] = "Wouldn't"
        shortcutReplacements["wouldnt"] = "wouldn't"
        shortcutReplacements["yall"] = "y'all"
        shortcutReplacements["Youd"] = "You'd"
        shortcutReplacements["Youll"] = "You'll"
        shortcutReplacements["Youre"] = "You're"
        shortcutReplacements["Youve"] = "You've"
        return shortcutReplacements
    }

    init {
        // Throws ClassCastException if the running Application isn't a LanvetiaApplication.
        ltoRepository = (application as LanvetiaApplication).lanvetiaRepository
    }

    var token = MutableLiveData<String>()
    var offset = MutableLiveData<Int>()
    var moodIds = MutableLiveData<String>()
    var video = MutableLiveData<VideoData>()
    var search = MutableLiveData<String>()
    /**
     * Emits the WorkInfo list for every request tagged "OUTPUT", including finished ones that
     * WorkManager still keeps.
     */
    internal val outputWorkInfos: LiveData<List<WorkInfo>>

    /**
     * Must stay below the first init block, because it reads ltoRepository.
     */
    init {
        // The cast throws if the repository's moods LiveData isn't a MutableLiveData.
        mMoods = ltoRepository.getMoods() as MutableLiveData<List<MoodData>>
        workManager = WorkManager.getInstance()
        outputWorkInfos = workManager.getWorkInfosByTagLiveData("OUTPUT")
    }
}
