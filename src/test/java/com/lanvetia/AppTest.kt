package com.lanvetia

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.impl.WorkManagerImpl
import apiserver.ApiServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Runs the app against the API server replacement, started once on a free port. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {

    companion object {
        val server: ApiServer by lazy { ApiServer.start().also { System.setProperty("lanvetia.api.url", it.url) } }
    }

    @Before
    fun startServer() {
        // Retrofit hands its callbacks to the main thread only on Android's VM, as on a device.
        System.setProperty("java.vm.name", "Dalvik")
        server
    }

    /** WorkManager keeps its instance in static fields; each test's application makes its own. */
    @After
    fun resetWorkManager() {
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until the condition holds, while the app's calls are answered. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun dialog(): AlertDialog = waitForDialog { ShadowDialog.getLatestDialog() as? AlertDialog }

    private fun <T> waitForDialog(find: () -> T?): T {
        var found: T? = null
        waitFor("a dialog") { find()?.takeIf { (it as android.app.Dialog).isShowing }.also { found = it } != null }
        return found!!
    }

    fun AlertDialog.message(): String = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Writes what the activity shows to target/screenshots/<name>.png. */
    fun screenshot(activity: Activity, name: String) {
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
