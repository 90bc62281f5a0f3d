/*
 * Exercises the video detail screen opened from the main feed: playback, the mood label, related
 * picks, search hand-off, link and file sharing, download failure, reporting and blocking.
 * openFirstVideo is the common start. It stores main and detailIntent so a test can pass the
 * detail screen's result back to MainActivity. Results are checked through the UI and also
 * directly on the server through api and server.reports.
 */
package com.lanvetia

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.lanvetia.rest.LanvetiaClient
import com.lanvetia.ui.detail.DetailActivity
import com.lanvetia.ui.loginregister.LoginRegisterActivity
import com.lanvetia.ui.main.MainActivity
import com.longtailvideo.jwplayer.JWPlayerView
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

class DetailTest : AppTest() {

    /**
     * Both fields are set by openFirstVideo, and the search test needs both to hand the detail
     * result to main.
     */
    private lateinit var main: MainActivity
    private lateinit var detailIntent: Intent

    /** Taps the first video of the feed and opens the detail screen it starts. */
    private fun openFirstVideo(): DetailActivity {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.list)
        waitFor("the feed") { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        detailIntent = shadowOf(main).nextStartedActivity
        val detail = Robolectric.buildActivity(DetailActivity::class.java, detailIntent).setup().get()
        // Returning only after related videos have arrived means the screen's first loads are over
        // before a test taps anything.
        waitFor("related videos") { (detail.findViewById<RecyclerView>(R.id.rvRelated).adapter?.itemCount ?: 0) > 0 }
        return detail
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Sharing starts a chooser, and the real send intent is carried in its EXTRA_INTENT extra.
     */
    private fun chosen(activity: Activity): Intent =
        shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun detailPlaysTheVideoShowsItsMoodAndReloadsRelatedPicksInPlace() {
        val detail = openFirstVideo()
        val video = detail.mVideo
        val player = detail.findViewById<JWPlayerView>(R.id.jwplayer)
        assertEquals(video.m3u8, player.playlistItem!!.file)
        assertEquals(video.image, player.playlistItem!!.image)
        assertTrue(player.isPlaying)
        // The title view holds the title, four tabs and the duration on one line.
        assertEquals("Sunset over the bay\t\t\t\t10s", text(detail, R.id.tvTitle))
        assertEquals("10s", text(detail, R.id.tvSeconds))
        assertEquals("Sunset over the bay clip", text(detail, R.id.tvDescription))
        // The mood text arrives after the rest, so the test waits for it; its colour is the one
        // for the Personal group.
        waitFor("the mood") { text(detail, R.id.tv_mood) == " feels like nostalgic" }
        assertEquals(ContextCompat.getColor(detail, R.color.mood_personal), detail.findViewById<TextView>(R.id.tv_mood).currentTextColor)
        val related = detail.findViewById<RecyclerView>(R.id.rvRelated)
        waitFor("six related videos") { related.adapter!!.itemCount == 6 }
        screenshot(detail, "J4-detail")

        // Picking a related video replaces mVideo in the same activity, so the toolbar and the
        // player follow it.
        related.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor("the related pick") { detail.mVideo.id != video.id }
        assertEquals(detail.mVideo.title, text(detail, R.id.tvToolbarTitle))
        assertEquals(detail.mVideo.m3u8, player.playlistItem!!.file)

        detail.findViewById<AutoCompleteTextView>(R.id.et_search).setText("rain")
        detail.findViewById<ImageView>(R.id.iv_search).performClick()
        // Searching from the detail screen finishes it with a result. Robolectric does not deliver
        // that result to main by itself, so the test passes it on with receiveResult.
        assertTrue(detail.isFinishing)
        shadowOf(main).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        waitFor("the main screen's search") { main.findNavController(R.id.my_nav_host_fragment).currentDestination?.id == R.id.search_dest }
        waitFor("its results") { text(main, R.id.tvSearch) == "Videos found for rain" }
    }

    @Test
    fun shareAndCopyTheLinkWithTheMoodId() {
        val detail = openFirstVideo()
        // The expected link is the video's share_url with its mood id, 41, appended after a slash.
        val link = detail.mVideo.share_url + "/41"
        detail.findViewById<ImageButton>(R.id.shareLinkButton).performClick()
        assertEquals(link, chosen(detail).getStringExtra(Intent.EXTRA_TEXT))

        detail.findViewById<ImageButton>(R.id.copyLinkButton).performClick()
        val clipboard = detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareTheVideoFileDownloadedToExternalStorageOnceThePermissionIsGranted() {
        val detail = openFirstVideo()
        detail.findViewById<ImageButton>(R.id.shareVideoButton).performClick()
        val asked = shadowOf(detail).lastRequestedPermission
        // Only WRITE_EXTERNAL_STORAGE is requested. The grant is made on the application and then
        // reported to the activity by calling onRequestPermissionsResult directly.
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        detail.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        var shared: Intent? = null
        // Other activities may be started first, so started intents are read until the chooser
        // appears.
        waitFor("the share") { shadowOf(detail).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { shared = it } != null }
        val send = shared!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.lanvetia", uri.authority)
        val file = File(Environment.getExternalStorageDirectory(), "v19133.mp4")
        // The downloaded file must hold exactly the bytes the server serves for this video.
        assertArrayEquals("\u0000\u0000\u0000\u0018ftypisomv19133".toByteArray(), file.readBytes())

        // a file the server does not have: the download fails and writes nothing
        val path = detail.viewModel.getVideo(detail.mVideo.copy(m3u8 = detail.mVideo.m3u8.replace("v19133", "gone")))
        val http = (LanvetiaClient.client.callFactory() as OkHttpClient).dispatcher()
        waitFor("the download's answer") { http.runningCallsCount() == 0 }
        // The failed download leaves the value null and creates no file.
        assertNull(path.value)
        assertFalse(File(Environment.getExternalStorageDirectory(), "gone.mp4").exists())
    }

    @Test
    fun reportSignedInSendsTheReasonAndSignedOutReportOrBlockAsksForLogin() {
        val signedOut = openFirstVideo()
        signedOut.findViewById<ImageButton>(R.id.moreButton).performClick()
        // Item 0 of the more menu reports and item 1 blocks, and both ask a signed-out user to log
        // in.
        dialogWith("Report Video").pick(0)
        dialogWith(app.getString(R.string.to_report_a_video_you_need_to_register_with_moodgems)).press(android.content.DialogInterface.BUTTON_POSITIVE)
        // Confirming the prompt starts LoginRegisterActivity.
        assertEquals(LoginRegisterActivity::class.java.name, shadowOf(signedOut).nextStartedActivity.component!!.className)
        signedOut.findViewById<ImageButton>(R.id.moreButton).performClick()
        dialogWith("Block user").pick(1)
        dialogWith(app.getString(R.string.to_block_a_user_you_need_to_register_with_moodgems))

        // A new detail screen is opened after signIn, so it starts with the stored token.
        signIn()
        val detail = openFirstVideo()
        // The report reasons come from the server, and the menu is opened only once they are
        // there.
        waitFor("report reasons") { detail.reportLabels.isNotEmpty() }
        detail.findViewById<ImageButton>(R.id.moreButton).performClick()
        dialogWith("Report Video").pick(0)
        dialogWith("Copyright").pick(2)
        dialogWith(app.getString(R.string.video_reported_message))
        val report = server.reports.last()
        // The server's last report must carry this video's id, and the reason picked at position 2
        // must arrive as 3.
        assertEquals(19133 to 3, report.second to report.third)
    }

    @Test
    fun blockTheUploaderOfTheVideo() {
        val token = signIn()
        val detail = openFirstVideo()
        detail.findViewById<ImageButton>(R.id.moreButton).performClick()
        dialogWith("Block user").pick(1)
        dialogWith("Do you want to block annlee?").press(android.content.DialogInterface.BUTTON_POSITIVE)
        dialogWith(app.getString(R.string.user_blocked))
        // After blocking, the uploader heads the server's blocked list and none of their videos
        // remain in the popular list for this token.
        assertEquals("annlee", api("usersblocked", token = token)["result"].asJsonArray[0].asJsonObject["username"].asString)
        val listed = api("videos/popular", token = token)["result"].asJsonObject["data"].asJsonArray
        assertTrue(listed.none { it.asJsonObject["user_name"].asString == "annlee" })
    }
}
