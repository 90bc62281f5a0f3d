package com.lanvetia

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import apiserver.ApiServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Runs the app against the API server replacement, started once on a free port. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {

    companion object {
        val server: ApiServer by lazy { ApiServer.start().also { System.setProperty("lanvetia.api.url", it.url) } }
        private val users = AtomicInteger()
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Calls the server as the app would and gives the `result` of its answer. */
    fun api(path: String, body: String? = null, token: String? = null): JsonObject {
        val connection = URL(server.url + "/v1/" + path).openConnection() as HttpURLConnection
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        return JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
    }

    /** Logs in (a new user when no e-mail is given) and stores the token as the app's login does. */
    fun signIn(email: String? = null, password: String = "pw"): String {
        val login = email ?: register("user" + users.incrementAndGet(), password)
        val token = api("auth/login", """{"email":"$login","password":"$password"}""")["result"].asJsonObject["token"].asString
        app.getSharedPreferences(app.getString(R.string.prefs), 0).edit().putString(app.getString(R.string.pref_token), token).commit()
        return token
    }

    fun register(name: String, password: String): String {
        api("auth/register", """{"email":"$name@example.com","password":"$password","name":"N","surname":"S","username":"$name"}""")
        return "$name@example.com"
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

    /** FileProvider keeps the roots it resolved in a static cache; each test has its own storage folder. */
    @After
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Runs the main looper until the condition holds, while the app's calls are answered. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for a showing dialog with the text in its title, message or list, and gives it. */
    fun dialogWith(text: String): Dialog {
        var found: Dialog? = null
        waitFor("a dialog with \"$text\"") {
            found = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && text in texts(it.window!!.decorView) }
            found != null
        }
        return found!!
    }

    fun texts(view: View): String = when (view) {
        is ListView -> (0 until view.adapter.count).joinToString("\n") { view.adapter.getItem(it).toString() }
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).joinToString("\n") { texts(view.getChildAt(it)) }
        else -> ""
    }

    fun Dialog.press(button: Int) {
        val view = when (this) {
            is AlertDialog -> getButton(button)
            is android.app.AlertDialog -> getButton(button)
            else -> null
        }
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Dialog.pick(position: Int) {
        val list = (this as? AlertDialog)?.listView ?: (this as android.app.AlertDialog).listView
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Writes what the activity shows to target/screenshots/<name>.png. */
    fun screenshot(activity: Activity, name: String) {
        val root: View = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // a first draw starts the pictures' fade-in, which is over a second later
        root.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        root.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
