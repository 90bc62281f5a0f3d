/*
 * Pages the videos related to one video and one set of moods. Every load goes through the single
 * getRelatedVideos endpoint, with page numbers as keys. loadInitial requests page 1 and hands on
 * key 2, loadAfter requests its key and hands on key + 1, and loadBefore requests key − 1 and
 * reports that same number as the previous key. The response wraps its pages in a list, of which
 * only the first entry's related.data is used. Failures deliver an empty page with a null key,
 * which stops paging in that direction.
 */
package com.lanvetia.data

import android.util.Log
import androidx.paging.PageKeyedDataSource
import com.lanvetia.data.model.video.RelatedVideosResponse
import com.lanvetia.data.model.video.VideoData
import com.lanvetia.rest.LanvetiaClient
import com.lanvetia.rest.LanvetiaInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both moodIds and videoId are non-null, so every request is fully specified without any
 * branching.
 */
class LanvetiaDataSourceRelated(val token: String? = "", val moodIds : String, val videoId : String) : PageKeyedDataSource<Int, VideoData>() {

    val TAG = "LanvetiaDataSource"
    private var apiServices: LanvetiaInterface = LanvetiaClient.client.create(LanvetiaInterface::class.java)

    /**
     * Token "abc" gives "Bearer abc", and a null token gives a null header argument.
     */
    private val authToken: String? = if (token != null) "Bearer $token" else null


    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, VideoData>
    ) {
        Log.e(TAG, "loadInitial")
        Log.e(TAG, "params = ${params}")

        // The first load always asks for page 1, whatever params holds.
        val call = apiServices.getRelatedVideos(authToken, videoId, moodIds, 1)

        call.enqueue(object : Callback<RelatedVideosResponse> {
            override fun onResponse(
                call: Call<RelatedVideosResponse>,
                response: Response<RelatedVideosResponse>
            ) {
                Log.e(TAG, "getVideos response = ${response.body()}")
                // Only the first element of result is read, and its related.data forms the page;
                // an empty result gives an empty page. Null previous key, next key 2.
                callback.onResult(response.body()?.result?.firstOrNull()?.related?.data.orEmpty(), null, 2)

            }
            override fun onFailure(call: Call<RelatedVideosResponse>?, t: Throwable?) {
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

        val call = apiServices.getRelatedVideos(authToken, videoId, moodIds, nextPage)

        call.enqueue(object : Callback<RelatedVideosResponse> {
            override fun onResponse(
                call: Call<RelatedVideosResponse>,
                response: Response<RelatedVideosResponse>
            ) {
                Log.e(TAG, "getVideos response = ${response.body()}")
                // Key 2 requests page 2 and hands on key 3; an empty result still advances the
                // key.
                callback.onResult(response.body()?.result?.firstOrNull()?.related?.data.orEmpty(), nextPage + 1)
            }
            override fun onFailure(call: Call<RelatedVideosResponse>?, t: Throwable?) {
                Log.e(TAG, "LanvetiaClient onFailure = $t")
                // A null next key ends appending after a failed request.
                callback.onResult(emptyList(), null)
            }
        })

    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, VideoData>) {
        // Key 3 requests page 2, and that 2 is then handed on, so the next loadBefore asks for
        // page 1.
        val prevPage = params.key - 1

        val call = apiServices.getRelatedVideos(authToken, videoId, moodIds, prevPage)
        call.enqueue(object : Callback<RelatedVideosResponse> {
            override fun onResponse(
                call: Call<RelatedVideosResponse>,
                response: Response<RelatedVideosResponse>
            ) {
                Log.e(TAG, "getVideos response = ${response.body()}")
                // The previous key is the page just fetched, which keeps requests and keys in step
                // going backwards.
                callback.onResult(response.body()?.result?.firstOrNull()?.related?.data.orEmpty(), prevPage)
            }
            override fun onFailure(call: Call<RelatedVideosResponse>?, t: Throwable?) {
                Log.e(TAG, "LanvetiaClient onFailure = $t")
                // A null previous key stops further prepending.
                callback.onResult(emptyList(), null)
            }
        })
    }

}
