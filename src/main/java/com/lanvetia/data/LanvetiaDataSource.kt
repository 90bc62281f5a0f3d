/*
 * Pages video lists from a REST service into the paging library, choosing one endpoint per request
 * from the constructor arguments by a fixed priority. loadInitial fetches page 1 and hands on key
 * 2; loadAfter fetches the page named by its key and hands on key + 1; loadBefore reports key − 1
 * as the previous key. Every request carries authToken, which is built once at construction.
 * Retrofit delivers responses asynchronously through enqueue. A missing body or data field becomes
 * an empty page, and a failure passes a null key, which stops paging in that direction.
 */
package com.lanvetia.data

import android.util.Log
import androidx.paging.PageKeyedDataSource
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.data.model.video.VideosResponse
import com.lanvetia.rest.LanvetiaClient
import com.lanvetia.rest.LanvetiaInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LanvetiaDataSource(val token: String? = "", val moodIds : String?, val videoId : String?,
                         val searchQuery : String?, val myVideos : Boolean = false) : PageKeyedDataSource<Int, VideoData>() {

    val TAG = "LanvetiaDataSource"
    /**
     * One service proxy per data source, created from the shared client and used by all three load
     * methods.
     */
    private var apiServices: LanvetiaInterface = LanvetiaClient.client.create(LanvetiaInterface::class.java)

    /**
     * A null token sends a null header argument; any other token is prefixed, so "abc" becomes
     * "Bearer abc".
     */
    private val authToken: String? = if (token != null) "Bearer $token" else null


    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, VideoData>
    ) {
        Log.e(TAG, "loadInitial")
        Log.e(TAG, "params = ${params}")

        val call: Call<VideosResponse>

        // The first matching case wins. For example, with myVideos false and both moodIds and
        // searchQuery set, the mood query is used and the search text is ignored.
        call = if(myVideos)
            apiServices.getMyVideos(authToken)
        else if(moodIds != null && videoId != null)
            apiServices.getPopularByVideoIdAndMoodId(authToken, videoId, moodIds, 1)
        else if(moodIds != null)
            apiServices.getVideosByMoodIds(authToken, moodIds, 1)
        else if(searchQuery != null)
            apiServices.getVideosBySearch(authToken, searchQuery, 1)
        else
            apiServices.getVideos(authToken, 1)

        call.enqueue(object : Callback<VideosResponse> {
            override fun onResponse(
                call: Call<VideosResponse>,
                response: Response<VideosResponse>
            ) {
                Log.e(TAG, "getVideos response = ${response.body()}")
                // A null body, as Retrofit gives for an unsuccessful status, yields an empty first
                // page that still offers key 2.
                callback.onResult(response.body()?.result?.data.orEmpty(), null, 2)

            }
            override fun onFailure(call: Call<VideosResponse>?, t: Throwable?) {
                Log.e(TAG, "LanvetiaClient onFailure = $t")
                // An empty page with no keys ends the list instead of leaving it loading.
                callback.onResult(emptyList(), null, null)
            }
        })

    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, VideoData>) {
        Log.e(TAG, "loadAfter")
        Log.e(TAG, "params.key = ${params.key}")
        // Key k requests page k, so key 2 (handed on by loadInitial) requests page 2.
        val nextPage = params.key

        val call: Call<VideosResponse>

        // The branch order mirrors loadInitial, so later pages continue the same query that
        // produced page 1.
        call = if(myVideos)
            apiServices.getMyVideos(authToken, nextPage)
        else if(moodIds != null && videoId != null)
            apiServices.getPopularByVideoIdAndMoodId(authToken, videoId, moodIds, nextPage)
        else if(moodIds != null)
            apiServices.getVideosByMoodIds(authToken, moodIds, nextPage)
        else if(searchQuery != null)
            apiServices.getVideosBySearch(authToken, searchQuery, nextPage)
        else
            apiServices.getVideos(authToken, nextPage)

        call.enqueue(object : Callback<VideosResponse> {
            override fun onResponse(
                call: Call<VideosResponse>,
                response: Response<VideosResponse>
            ) {
                Log.e(TAG, "getVideos response = ${response.body()}")
                // nextPage + 1 becomes params.key for the following loadAfter.
                callback.onResult(response.body()?.result?.data.orEmpty(), nextPage + 1)
            }
            override fun onFailure(call: Call<VideosResponse>?, t: Throwable?) {
                Log.e(TAG, "LanvetiaClient onFailure = $t")
                // Passing a null next key tells the paging library there is nothing more to
                // append.
                callback.onResult(emptyList(), null)
            }
        })

    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, VideoData>) {
        // Key 3 gives prevPage 2, which becomes the key of the next loadBefore call.
        val prevPage = params.key - 1

        val call: Call<VideosResponse>

        // This chain has four cases, myVideos, mood plus video, mood alone, and the plain list,
        // and it requests params.key rather than prevPage.
        call = if(myVideos)
            apiServices.getMyVideos(authToken)
        else if(moodIds != null && videoId != null)
            apiServices.getPopularByVideoIdAndMoodId(authToken, videoId, moodIds, params.key)
        else if(moodIds != null)
            apiServices.getVideosByMoodIds(authToken, moodIds, params.key)
        else
            apiServices.getVideos(authToken, params.key)

        call.enqueue(object : Callback<VideosResponse> {
            override fun onResponse(
                call: Call<VideosResponse>,
                response: Response<VideosResponse>
            ) {
                Log.e(TAG, "getVideos response = ${response.body()}")
                // Hands prevPage on as the previous key, so each loadBefore moves one page
                // earlier.
                callback.onResult(response.body()?.result?.data.orEmpty(), prevPage)
            }
            override fun onFailure(call: Call<VideosResponse>?, t: Throwable?) {
                Log.e(TAG, "LanvetiaClient onFailure = $t")
                callback.onResult(emptyList(), null)
            }
        })
    }

}
