/*
 * Drives MainActivity under Robolectric through the My videos menu, the add-video screen and the
 * upload flow, checking navigation destinations, dialogs, the mood sheet and notifications. Each
 * menu click is followed by idling the main looper so that navigation runs before the assertions.
 * The upload test then checks the result against the API server replacement itself, polling the
 * user's video list and comparing the served file with the bytes it picked.
 */
package com.lanvetia

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.lifecycle.MutableLiveData
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.lanvetia.adapters.VideoPagedListAdapter
import com.lanvetia.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

class VideosTest : AppTest() {

    private fun myVideos(main: MainActivity) {
        shadowOf(main).clickMenuItem(R.id.action_my_videos)
        // Runs the work posted by the menu click, navigation included, before the caller checks
        // the destination.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun destination(main: MainActivity) = main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id

    @Test
    fun myVideosAsksSignedOutUsersToLogInAndListsTheUploads() {
        val signedOut = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        myVideos(signedOut)
        dialogWith(app.getString(R.string.to_upload_a_video_you_need_to_register_with_moodgems))
        // A signed-out user gets the registration dialog and stays on main_dest.
        assertEquals(R.id.main_dest, destination(signedOut))

        signIn("cat@example.com", "secret3")
        // This activity is built after signIn, unlike the first, so My videos now opens the list.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        myVideos(main)
        assertEquals(R.id.myVideos_dest, destination(main))
        waitFor("cat's videos") { main.findViewById<RecyclerView>(R.id.rvMyVideos).adapter?.itemCount == 8 }
        val list = main.findViewById<RecyclerView>(R.id.rvMyVideos)
        assertTrue((list.adapter as VideoPagedListAdapter).currentList!!.all { it.user_name == "catkim" })
        screenshot(main, "J15-my-videos")
    }

    @Test
    fun aMoodTappedBeforeTheMoodsArriveShowsNothingYet() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // An empty LiveData stands for moods that have not arrived yet.
        main.viewModel.mMoods = MutableLiveData()
        main.findNavController(R.id.my_nav_host_fragment).navigate(R.id.addVideo_dest)
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.ivMood1).performClick()
        // No adapter is set, so tapping a mood before the data exists shows no sheet.
        assertNull(main.findViewById<ExpandableListView>(R.id.expListView).expandableListAdapter)
    }

    @Test
    fun uploadPostsThePickedFileWithANotification() {
        val token = signIn()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        myVideos(main)
        shadowOf(main).clickMenuItem(R.id.action_add_video)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.addVideo_dest, destination(main))
        val upload = main.findViewById<Button>(R.id.btnUpload)
        upload.performClick()
        // Uploading with nothing filled in shows the missing-fields dialog, which is dismissed
        // before continuing.
        dialogWith(app.getString(R.string.there_are_missing_fields)).press(DialogInterface.BUTTON_POSITIVE)

        main.findViewById<Button>(R.id.btnPickVideo).performClick()
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // 3000 bytes repeating 0..250 give known, varied content for the byte-for-byte comparison
        // after the upload.
        val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(3000) { (it % 251).toByte() }) }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The upload button becomes visible only once a video has been picked.
        waitFor("the picked video") { upload.visibility == View.VISIBLE }

        // Mood 4 is tapped again on every poll until the moods have arrived and the sheet holds
        // one group.
        waitFor("the moods") { main.findViewById<View>(R.id.ivMood4).also { it.performClick() } != null &&
            main.findViewById<ExpandableListView>(R.id.expListView).expandableListAdapter?.groupCount == 1 }
        val sheet = main.findViewById<ExpandableListView>(R.id.expListView)
        assertEquals("Personal", sheet.expandableListAdapter.getGroup(0))
        // Clicks flat row 1, the one after the group row at 0.
        sheet.performItemClick(sheet.adapter.getView(1, null, sheet), 1, sheet.adapter.getItemId(1))
        main.findViewById<EditText>(R.id.etTitle).setText("My upload")
        main.findViewById<EditText>(R.id.etTags).setText("first")
        main.findViewById<AppCompatCheckBox>(R.id.cbNowords).isChecked = true
        screenshot(main, "J16-upload")
        upload.performClick()

        // The upload finishes asynchronously, so the server's list is polled until it holds the
        // new video.
        waitFor("the upload") {
            api("videos/myvideos", token = token)["result"].asJsonObject["data"].asJsonArray.size() == 1
        }
        val video = api("videos/myvideos", token = token)["result"].asJsonObject["data"].asJsonArray[0].asJsonObject
        assertEquals("My upload", video["title"].asString)
        // The file served at video_url must equal the picked bytes, so the whole round trip is
        // checked.
        assertTrue(file.readBytes().contentEquals(URL(video["video_url"].asString).readBytes()))
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // single() also requires exactly one notification to have been posted.
        assertEquals(app.getString(R.string.starting_upload_of_video), shadowOf(notifications.single()).contentText)
    }
}
