/*
 * Wraps the service's REST endpoints as methods that each return a LiveData right away and fill it
 * later from a Retrofit callback. A method builds the request, adding "Bearer " in front of a raw
 * token where one is needed, and enqueues it on the shared service proxy. When the reply arrives,
 * it publishes either the whole body or its result field, so observers get one value per call, or
 * null when the reply has no body. Network failures are only logged and leave the LiveData without
 * a value. getMoods parses a JSON string result a second time into MoodData objects, and getVideo
 * writes a downloaded body to a given file and then publishes its canonical path.
 */
package com.lanvetia.data

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.lanvetia.data.model.blockUser.BlockUser
import com.lanvetia.data.model.blockUser.BlockUserByVideo
import com.lanvetia.data.model.blockUser.BlockUserResponse
import com.lanvetia.data.model.blockUser.BlockedUser
import com.lanvetia.data.model.blockUser.BlockedUsersResponse
import com.lanvetia.data.model.general.GeneralResponse
import com.lanvetia.data.model.general.SimpleObject
import com.lanvetia.data.model.mood.MoodData
import com.lanvetia.data.model.mood.MoodsResponse
import com.lanvetia.data.model.report.ReportResponse
import com.lanvetia.data.model.report.ReportVideo
import com.lanvetia.data.model.report.ReportVideoResponse
import com.lanvetia.data.model.suggestions.SuggestionResponse
import com.lanvetia.data.model.suggestions.SuggestionsResponse
import com.lanvetia.data.model.user.LoginResponse
import com.lanvetia.data.model.user.LoginUser
import com.lanvetia.data.model.user.RegisterResponse
import com.lanvetia.data.model.user.RegisterUser
import com.lanvetia.data.model.user.UserProfileResponse
import com.lanvetia.data.model.user.UserProfileResult
import com.lanvetia.data.model.video.RequestVideoUploadResponse
import com.lanvetia.data.model.video.RequestVideoUploadResult
import com.lanvetia.data.model.video.UploadRequest
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.data.model.video.VideoDeepResponse
import com.lanvetia.rest.LanvetiaClient
import com.lanvetia.rest.LanvetiaInterface
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Every public method stands alone: calling one twice sends two requests and returns two separate
 * LiveData objects, with no caching or shared result state between them.
 */
class LanvetiaRepository(application: Application) {

    /**
     * Log tag used from getReports onward; the earlier methods log under their own literal tag.
     */
    val TAG = "LanvetiaRepository"

    /**
     * Built once per repository from the shared client; every method below enqueues its Call on
     * this proxy, so requests run off the caller's thread.
     */
    private var apiServices: LanvetiaInterface = LanvetiaClient.client.create(LanvetiaInterface::class.java)

    /**
     * Sends the credentials without any token and publishes the whole LoginResponse body, so
     * observers read success or error details from that object.
     */
    fun loginUser(loginUser: LoginUser): LiveData<LoginResponse> {
        Log.e("LTORepository", "loginUser")
        val data = MutableLiveData<LoginResponse>()
        // enqueue returns at once, so the LiveData is handed back empty and set later in the
        // callback; setting value needs the main thread, which is where Retrofit delivers
        // callbacks by default on Android.
        apiServices.loginUser(loginUser).enqueue(
            object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    Log.e("LTORepository", "loginUser response = ${response.body()}")
                    // For a non-2xx status body() is null, so observers receive null rather than
                    // an error object; the error body is never read.
                    data.value = response.body()
                }

                // Only logs: on a connection or conversion failure the LiveData never gets a
                // value, so an observer waiting on it sees nothing at all.
                override fun onFailure(call: Call<LoginResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Unwraps the reply so that observers get only its result, which is null when the body is
     * missing or carries no result.
     */
    fun uploadRequest(token: String, uploadRequest: UploadRequest): LiveData<RequestVideoUploadResult> {
        Log.e("LTORepository", "loginUser")
        val data = MutableLiveData<RequestVideoUploadResult>()
        // Callers pass the bare token and the prefix is added here; for example, token abc123
        // becomes the header value "Bearer abc123".
        val bearer = "Bearer $token"
        apiServices.uploadRequest(bearer, uploadRequest).enqueue(
            object : Callback<RequestVideoUploadResponse> {
                override fun onResponse(call: Call<RequestVideoUploadResponse>, response: Response<RequestVideoUploadResponse>) {
                    Log.e("LTORepository", "loginUser response = ${response.body()}")
                    data.value = response.body()?.result
                }

                override fun onFailure(call: Call<RequestVideoUploadResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Works like loginUser: no token is sent and the whole RegisterResponse is published, or null
     * on a non-2xx reply.
     */
    fun registerUser(registerUser: RegisterUser): LiveData<RegisterResponse> {
        Log.e("LTORepository", "registerUser")
        val data = MutableLiveData<RegisterResponse>()
        apiServices.registerUser(registerUser).enqueue(
            object : Callback<RegisterResponse> {
                override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                    Log.e("LTORepository", "registerUser response = ${response.body()}")
                    data.value = response.body()
                }

                override fun onFailure(call: Call<RegisterResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Publishes only the result of the profile reply, so a missing body and a body without a
     * result look the same to observers, since both give null.
     */
    fun getUserProfile(token: String): LiveData<UserProfileResult> {
        Log.e("LTORepository", "getUserProfile")
        val data = MutableLiveData<UserProfileResult>()
        val bearer = "Bearer $token"
        apiServices.getUserProfile(bearer).enqueue(
            object : Callback<UserProfileResponse> {
                override fun onResponse(call: Call<UserProfileResponse>, response: Response<UserProfileResponse>) {
                    Log.e("LTORepository", "getUserProfile response = ${response.body()}")
                    data.value = response.body()?.result
                }

                override fun onFailure(call: Call<UserProfileResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Sends the same UserProfileResult type that getUserProfile publishes, so a fetched profile
     * can be edited and sent back; the reply is published whole.
     */
    fun updateUserProfile(token: String, userProfile: UserProfileResult): LiveData<GeneralResponse> {
        Log.e("LTORepository", "updateUserProfile")
        val data = MutableLiveData<GeneralResponse>()
        val bearer = "Bearer $token"
        apiServices.updateUserProfile(bearer, userProfile).enqueue(
            object : Callback<GeneralResponse> {
                override fun onResponse(call: Call<GeneralResponse>, response: Response<GeneralResponse>) {
                    Log.e("LTORepository", "updateUserProfile response = ${response.body()}")
                    data.value = response.body()
                }

                override fun onFailure(call: Call<GeneralResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Publishes the result list; null, not an empty list, marks a reply without a body, so
     * observers must tell null apart from an empty list.
     */
    fun getBlockedUsers(token: String): LiveData<List<BlockedUser>> {
        Log.e("LTORepository", "getBlockedUsers")
        val data = MutableLiveData<List<BlockedUser>>()
        val bearer = "Bearer $token"
        apiServices.getBlockedUsers(bearer).enqueue(
            object : Callback<BlockedUsersResponse> {
                override fun onResponse(call: Call<BlockedUsersResponse>, response: Response<BlockedUsersResponse>) {
                    Log.e("LTORepository", "getBlockedUsers response = ${response.body()}")
                    data.value = response.body()?.result
                }

                override fun onFailure(call: Call<BlockedUsersResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Publishes the whole BlockUserResponse for the given user id, or null when the reply has no
     * body.
     */
    fun blockUser(token: String, userId: String): LiveData<BlockUserResponse> {
        Log.e("LTORepository", "blockUser")
        val data = MutableLiveData<BlockUserResponse>()
        val user = BlockUser(userId)
        val bearer = "Bearer $token"
        // The id reaches the service twice, once as its own argument and once wrapped in the
        // BlockUser body, and both copies come from the same userId.
        apiServices.blockUser(bearer, userId, user).enqueue(
            object : Callback<BlockUserResponse> {
                override fun onResponse(call: Call<BlockUserResponse>, response: Response<BlockUserResponse>) {
                    Log.e("LTORepository", "blockUser response = ${response.body()}")
                    data.value = response.body()
                }

                override fun onFailure(call: Call<BlockUserResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Same flow as blockUser, but the target is named by a video id wrapped in BlockUserByVideo,
     * and the whole Response is logged as well as its body.
     */
    fun blockUserByVideo(token: String, videoId: String): LiveData<BlockUserResponse> {
        Log.e("LTORepository", "blockUserByVideo")
        val data = MutableLiveData<BlockUserResponse>()
        val user = BlockUserByVideo(videoId)
        val bearer = "Bearer $token"
        apiServices.blockUserByVideo(bearer, videoId, user).enqueue(
            object : Callback<BlockUserResponse> {
                override fun onResponse(call: Call<BlockUserResponse>, response: Response<BlockUserResponse>) {
                    Log.e("LTORepository", "blockUserByVideo response = $response")
                    Log.e("LTORepository", "blockUserByVideo response.body() = ${response.body()}")
                    data.value = response.body()
                }

                override fun onFailure(call: Call<BlockUserResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Sends the caller-built ReportVideo with the bearer token and publishes the whole reply, or
     * null on a non-2xx status.
     */
    fun reportVideo(token: String, reportVideo: ReportVideo): LiveData<ReportVideoResponse> {
        Log.e("LTORepository", "blockUser")
        val data = MutableLiveData<ReportVideoResponse>()
        val bearer = "Bearer $token"
        apiServices.reportVideo(bearer, reportVideo).enqueue(
            object : Callback<ReportVideoResponse> {
                override fun onResponse(call: Call<ReportVideoResponse>, response: Response<ReportVideoResponse>) {
                    Log.e("LTORepository", "blockUser response = ${response.body()}")
                    data.value = response.body()
                }

                override fun onFailure(call: Call<ReportVideoResponse>?, t: Throwable?) {
                    Log.e("LTORepository", "ToorbeeClient onFailure = $t")
                }
            }
        )
        return data
    }

    /**
     * Fetches without a token and publishes the result list of SimpleObject entries, or null when
     * the reply has no body.
     */
    fun getReports(): LiveData<List<SimpleObject>> {
        Log.e(TAG, "getReports")
        val reports = MutableLiveData<List<SimpleObject>>()
        apiServices.getReport().enqueue(
            object : Callback<ReportResponse> {
                override fun onResponse(call: Call<ReportResponse>, response: Response<ReportResponse>) {
                    Log.e(TAG, "getReports response = ${response.body()}")
                    reports.value = response.body()?.result
                }

                override fun onFailure(call: Call<ReportResponse>?, t: Throwable?) {
                    Log.e(TAG, "LanvetiaClient onFailure = $t")
                }
            }
        )
        return reports
    }

    /**
     * The search text goes to the service unchanged; each call is a new request, so calls made in
     * quick succession each get their own LiveData and their replies may arrive in any order.
     */
    fun getSuggestions(search: String): LiveData<List<SuggestionResponse>> {
        Log.e(TAG, "getReports")
        val suggestions = MutableLiveData<List<SuggestionResponse>>()
        apiServices.getSuggestions(search).enqueue(
            object : Callback<SuggestionsResponse> {
                override fun onResponse(call: Call<SuggestionsResponse>, response: Response<SuggestionsResponse>) {
                    Log.e(TAG, "getReports response = ${response.body()}")
                    suggestions.value = response.body()?.result
                }

                override fun onFailure(call: Call<SuggestionsResponse>?, t: Throwable?) {
                    Log.e(TAG, "LanvetiaClient onFailure = $t")
                }
            }
        )
        return suggestions
    }

    /**
     * Looks up videos by the hash string without a token and publishes the result list, or null
     * when the body or its result is missing.
     */
    fun getDeepVideo(hash: String): LiveData<List<VideoData>> {
        Log.e(TAG, "getReports")
        val videoData = MutableLiveData<List<VideoData>>()
        apiServices.getDeepVideo(hash).enqueue(
            object : Callback<VideoDeepResponse> {
                override fun onResponse(call: Call<VideoDeepResponse>, response: Response<VideoDeepResponse>) {
                    Log.e(TAG, "getReports response = ${response.body()}")
                    videoData.value = response.body()?.result
                }

                override fun onFailure(call: Call<VideoDeepResponse>?, t: Throwable?) {
                    Log.e(TAG, "LanvetiaClient onFailure = $t")
                }
            }
        )
        return videoData
    }

    /**
     * Unlike the other methods, this one does not publish the reply's result directly: it parses
     * that JSON string into MoodData objects first.
     */
    fun getMoods(): LiveData<List<MoodData>> {
        Log.e(TAG, "getMoods")
        val moodData = MutableLiveData<List<MoodData>>()
        apiServices.getMoods().enqueue(
            object : Callback<MoodsResponse> {
                override fun onResponse(call: Call<MoodsResponse>, response: Response<MoodsResponse>) {
                    Log.e(TAG, "response = $response")
                    Log.e(TAG, "response.body() = ${response.body()}")

                    val result = response.body()?.result
                    // Pretty printing only changes Gson's output; this instance is used here only
                    // to parse.
                    val gsonPretty = GsonBuilder().setPrettyPrinting().create()
                    val moodList = ArrayList<MoodData>()
                    // The mood result is a JSON string that is parsed a second time here. Each
                    // top-level value must be an object whose fields are all strings, because each
                    // one is read as a String below. A reply without a result (a non-2xx status or
                    // an empty body) sets nothing, as a failed request does.
                    val moodMap: Map<String, Any> = gsonPretty.fromJson(result, object : TypeToken<Map<String, Any>>() {
                    }.type) ?: return

                    //iterate through the moods
                    for ((moodId, moodValue) in moodMap) {
                        // take the key-value pair, and iterate through them as well.
                        val moodFields = moodValue as Map<String, String>
                        // A new map for each mood, so fields from one mood never end up in the
                        // next.
                        val subMoods = HashMap<String, String>()
                        // Stays empty when a mood has no mood_name field, so that mood is still
                        // listed, with an empty name.
                        var moodName = ""
                        // "mood_name" becomes the name and every other field goes into subMoods.
                        // For example, {"3":{"mood_name":"Calm","color":"#fff"}} gives
                        // MoodData("3", "Calm", {color=#fff}).
                        for ((field, value) in moodFields) {
                            if (field == "mood_name") {
                                moodName = value
                            } else {
                                subMoods[field] = value
                            }
                        }
                        // Moods are appended in the order the parsed map yields them, and each map
                        // key becomes that MoodData's id.
                        moodList.add(MoodData(moodId, moodName, subMoods))
                    }
                    // Published once, after every mood is built; an empty JSON object publishes an
                    // empty list.
                    moodData.value = moodList
                }

                override fun onFailure(call: Call<MoodsResponse>?, t: Throwable?) {
                    Log.e(TAG, "LanvetiaClient onFailure = $t")
                }
            }
        )
        return moodData
    }

    /**
     * Downloads videoUrl into the caller's mediaFile; on success observers get the file's
     * canonical path, and on any failure they get no value.
     */
    fun getVideo(videoUrl: String, mediaFile: File): LiveData<String> {
        Log.e(TAG, "getMoods")
        val filePath = MutableLiveData<String>()
        apiServices.getVideo(videoUrl).enqueue(
            object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    Log.e(TAG, "onResponse")
                    try {
                        // A non-2xx reply is thrown inside the try, so its catch handles it and no
                        // file is written.
                        if (!response.isSuccessful) {
                            throw IOException("Unexpected code $response")
                        }
                        Log.e(TAG, "try")
                        // The whole body is read into memory and written in one go.
                        // FileOutputStream truncates any existing content of mediaFile, and is
                        // closed even when the read or the write fails.
                        FileOutputStream(mediaFile).use {
                            // A missing body makes !! throw, and that exception is caught below in
                            // the same way as the non-2xx case.
                            it.write(response.body()!!.bytes())
                        }

                        // Set only after use has closed the stream; canonicalPath gives the
                        // absolute, resolved path and can throw IOException, which the catch below
                        // also takes.
                        filePath.value = mediaFile.canonicalPath
                    } catch (e: Exception) {
                        // Every failure in the try is only logged here, so filePath stays without
                        // a value even if part of the file was already written.
                        e.printStackTrace()
                        Log.e(TAG, "Exception e = ${e.message}")
                    }
                }

                // A transport failure, such as having no network, also leaves filePath without a
                // value, and mediaFile is never opened.
                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    Log.e(TAG, "LanvetiaClient onFailure = $t")
                }
            }
        )
        return filePath
    }

}
