/*
 * Uploads a local video file to a URL given in the worker's input data as a multipart form POST,
 * using the input's bearer token and device-identifying headers. A status notification is posted
 * first, before any input is read. If no "files" path is supplied, the work ends at once as a
 * success with no output data. Otherwise the request is executed synchronously on the worker
 * thread; any error status or exception inside the try becomes Result.failure, while a completed
 * upload logs the response body and returns output data under "upload_video_result".
 */
package com.lanvetia.workers

import android.content.Context
import android.os.Build
import android.util.Log

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.lanvetia.R
import com.lanvetia.application.LanvetiaApplication
import com.lanvetia.data.LanvetiaRepository
import com.lanvetia.rest.LanvetiaClient
import com.lanvetia.rest.LanvetiaInterface
import com.lanvetia.util.makeStatusNotification

import java.io.File
import java.io.IOException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * WorkManager calls doWork on a background executor, so the blocking network call inside it does
 * not run on the main thread.
 */
class UploadVideo(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

	private val TAG by lazy { UploadVideo::class.java.simpleName }

	override fun doWork(): Result {

		// The cast requires the application context to be a LanvetiaApplication; it sits outside
		// the try, so a mismatch throws instead of returning failure.
		val application = applicationContext as LanvetiaApplication
		val repository = LanvetiaRepository(application)

		val uploadVideoStarted = applicationContext.getString(R.string.starting_upload_of_video)
		makeStatusNotification(uploadVideoStarted, applicationContext)

		return try {

			val token: String? = inputData.getString("token")
			val url = inputData.getString("url")
			val titleStr = inputData.getString("title")
			val key = inputData.getString("key")
			val nowords = inputData.getString("nowords")
			val mashup = inputData.getString("mashup")
			val mood_id = inputData.getString("mood_id")
			val description = inputData.getString("description")
			val filter_id = inputData.getString("filter_id")
			val tags = inputData.getString("tags")

			var file:String? = null
			var filePart:MultipartBody.Part? = null

			// "files" holds one filesystem path; when it is null nothing is sent.
			file = inputData.getString("files")
			val lanvetiaApi = LanvetiaClient.client.create(LanvetiaInterface::class.java)

			if(file != null){
				val client = OkHttpClient()
				Log.e(TAG, "url=$url")

				val fileKt = File(file)
				Log.e(TAG, "filePath=$file")
				Log.e(TAG, "file.length()=${fileKt.length()}")

				filePart = MultipartBody.Part.createFormData("file", "vidar.mp4", RequestBody.create(MediaType.parse("video/mp4"), fileKt ))

				//creating a formdata file to upload
				val sendFormDataBuilder = MultipartBody.Builder()
				// FORM gives the body a multipart/form-data type; the single part is named "file"
				// and always carries the filename "vidar.mp4", whatever the source path is.
				sendFormDataBuilder.setType(MultipartBody.FORM)
				sendFormDataBuilder.addFormDataPart("file", "vidar.mp4",
												RequestBody.create(MediaType.parse("video/mp4"), File(file)))
				val sendRequestBody = sendFormDataBuilder.build()

				val request = Request.Builder()
						.header("Authorization", "Bearer $token")
						.header("mxtype", "android")
						.header("mxdevice", "${Build.BRAND} ${Build.MODEL}")
						.header("mxos","Android ${Build.VERSION.RELEASE}")
						.post(sendRequestBody)
						.url(url)
						.build()
				// execute blocks until the file has been sent and the response headers have
				// arrived.
				val sendResponse:Response = client.newCall(request).execute()
				// Any non-2xx status is thrown so the catch below reports failure; the response is
				// closed first.
				if (!sendResponse.isSuccessful) {
					sendResponse.close()
					throw IOException("Unexpected code $sendResponse")
				}
				// string() reads the whole response body into memory and closes it.
				val videoJsonStr = sendResponse.body()!!.string()
				Log.e(TAG, "videoJsonStr = $videoJsonStr")
			}
			else {
				// Returning here skips the output data built below.
				return Result.success()
			}

			val outputData = Data.Builder()
					.putString("upload_video_result","this is a test")
					.build()
			Result.success(outputData)
		}
		catch (throwable: Throwable) {
			Log.e(TAG, "Error uploading", throwable)
			Log.e(TAG,"throwable.message"+throwable.message)
			Result.failure()
		}
	}

}
