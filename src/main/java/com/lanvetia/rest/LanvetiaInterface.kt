/*
 * Declares the REST endpoints that Retrofit turns into calls, covering moods, popular, searched
 * and related videos, blocking and reporting, profiles, video upload, login and registration. Each
 * method only builds a Call, and nothing is sent until the caller executes or enqueues it.
 * Relative paths resolve against the base URL of the Retrofit instance that creates the
 * implementation. Bodies and replies go through that instance's converter. Endpoints that take a
 * token pass it as the Authorization header, and the others send none of their own.
 */
package com.lanvetia.rest

import com.lanvetia.data.model.blockUser.BlockUser
import com.lanvetia.data.model.blockUser.BlockUserByVideo
import com.lanvetia.data.model.blockUser.BlockUserResponse
import com.lanvetia.data.model.blockUser.BlockedUsersResponse
import com.lanvetia.data.model.general.GeneralResponse
import com.lanvetia.data.model.mood.MoodsResponse
import com.lanvetia.data.model.report.ReportResponse
import com.lanvetia.data.model.report.ReportVideo
import com.lanvetia.data.model.report.ReportVideoResponse
import com.lanvetia.data.model.suggestions.SuggestionsResponse
import com.lanvetia.data.model.user.LoginResponse
import com.lanvetia.data.model.user.LoginUser
import com.lanvetia.data.model.user.RegisterResponse
import com.lanvetia.data.model.user.RegisterUser
import com.lanvetia.data.model.user.UserProfileResponse
import com.lanvetia.data.model.user.UserProfileResult
import com.lanvetia.data.model.video.RelatedVideosResponse
import com.lanvetia.data.model.video.RequestVideoUploadResponse
import com.lanvetia.data.model.video.UploadConfirm
import com.lanvetia.data.model.video.UploadRequest
import com.lanvetia.data.model.video.VideoDeepResponse
import com.lanvetia.data.model.video.VideoUploadResponse
import com.lanvetia.data.model.video.VideosResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface LanvetiaInterface {

    @GET("moods")
    fun getMoods(): Call<MoodsResponse>

    /**
     * A null token leaves out the Authorization header and a null page leaves out the page query,
     * so getVideos() with its defaults requests plain videos/popular with no query string.
     */
    @GET("videos/popular")
    fun getVideos(@Header("Authorization") token: String? = null, @Query("page") page: Int? = null): Call<VideosResponse>

    /**
     * The mood ids go in URL-encoded as one path segment. This path differs from
     * getPopularByVideoIdAndMoodId only by its number of segments, one versus two after popular.
     */
    @GET("videos/popular/{moodIds}")
    fun getVideosByMoodIds(@Header("Authorization") token: String?, @Path("moodIds") moodIds: String, @Query("page") page: Int? = null): Call<VideosResponse>

    @GET("videos/popular/{videoId}/{moodId}")
    fun getPopularByVideoIdAndMoodId(@Header("Authorization") token: String?, @Path("videoId") videoId: String, @Path("moodId") moodId: String, @Query("page") page: Int? = null): Call<VideosResponse>

    @GET("videos/myvideos")
    fun getMyVideos(@Header("Authorization") token: String?, @Query("page") page: Int? = null): Call<VideosResponse>

    /**
     * The search text is URL-encoded into the path, so a query such as "cat dog" is sent as
     * videos/search/cat%20dog.
     */
    @GET("videos/search/{search}")
    fun getVideosBySearch(@Header("Authorization") token: String?, @Path("search") search: String, @Query("page") page: Int? = null): Call<VideosResponse>

    @GET("videos/related/{videoId}/{moodId}")
    fun getRelatedVideos(@Header("Authorization") token: String?, @Path("videoId") videoId: String, @Path("moodId") moodId: String, @Query("page") page: Int? = null): Call<RelatedVideosResponse>

    @POST("usersblocked/{userId}")
    fun blockUser(@Header("Authorization") token: String, @Path("userId") userId: String, @Body user: BlockUser): Call<BlockUserResponse>

    @POST("usersblocked/byvideo/{videoId}")
    fun blockUserByVideo(@Header("Authorization") token: String, @Path("videoId") videoId: String, @Body video: BlockUserByVideo): Call<BlockUserResponse>

    @GET("usersblocked")
    fun getBlockedUsers(@Header("Authorization") token: String): Call<BlockedUsersResponse>

    @GET("report/get")
    fun getReport(): Call<ReportResponse>

    @POST("report/submit")
    fun reportVideo(@Header("Authorization") token: String, @Body user: ReportVideo): Call<ReportVideoResponse>

    @GET("videos/suggestions/{search}")
    fun getSuggestions(@Path("search") search: String): Call<SuggestionsResponse>

    @GET("profiles")
    fun getUserProfile(@Header("Authorization") token: String): Call<UserProfileResponse>

    @POST("profiles")
    fun updateUserProfile(@Header("Authorization") token: String, @Body user: UserProfileResult): Call<GeneralResponse>

    @GET
    fun getVideo(@Url videoUrl: String): Call<ResponseBody>

    /**
     * The absolute URL in the annotation is used as it stands, so this call keeps that host even
     * when the Retrofit instance has a different base URL.
     */
    @GET("https://api.moodclips.example/v1/videosURL/{hash}")
    fun getDeepVideo(@Path("hash") hash: String): Call<VideoDeepResponse>

    @POST("videos/upload_request")
    fun uploadRequest(@Header("Authorization") token: String, @Body uploadRequest: UploadRequest): Call<RequestVideoUploadResponse>

    @POST
    fun uploadVideo(@Header("Authorization") token: String, @Url url: String, @Body file: RequestBody): Call<VideoUploadResponse>

    /**
     * Same endpoint as uploadRequest; the body is the UploadConfirm of the uploaded file, with its
     * key and metadata.
     */
    @POST("videos/upload_request")
    fun confirmRequest(@Header("Authorization") token: String, @Body uploadConfirm: UploadConfirm): Call<RequestVideoUploadResponse>

    /**
     * This method and registerUser take no token, and the converted body is their only input.
     */
    @POST("auth/login")
    fun loginUser(@Body user: LoginUser): Call<LoginResponse>

    @POST("auth/register")
    fun registerUser(@Body user: RegisterUser): Call<RegisterResponse>

}
