/*
 * Drives sign-in, registration, profile editing and the blocked-user list end to end against the
 * test API server, and checks the UI, the saved preferences and the server afterwards. The small
 * helpers build the login screen, fill fields by view id and open the app's preference file.
 * assertSignedIn is the shared ending: it waits for the screen to finish and then checks the saved
 * token against the activity result and the server. Tests that need an account call signIn or
 * register before building the activity that should find it.
 */
package com.lanvetia

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.lanvetia.ui.loginregister.LoginRegisterActivity
import com.lanvetia.ui.main.MainActivity
import com.lanvetia.util.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume, so its fragments have views by
     * the time requireView is called.
     */
    private fun loginScreen() = Robolectric.buildActivity(LoginRegisterActivity::class.java).setup().get()

    /**
     * Each pair is a view id and its text, and each id is looked up inside the given form, so it
     * must belong to that fragment's view.
     */
    private fun fill(form: View, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> form.findViewById<EditText>(id).setText(text) }

    /**
     * Mode 0 is MODE_PRIVATE, and the file name is the same prefs string that AppTest.signIn
     * writes to.
     */
    private fun prefs() = app.getSharedPreferences(app.getString(R.string.prefs), 0)

    /** The login screen ended with the token that it saved. */
    private fun assertSignedIn(activity: LoginRegisterActivity) {
        // The result code and result intent checked below are read from the finished activity, so
        // the wait for isFinishing comes first.
        waitFor("the login to finish") { activity.isFinishing }
        val token = prefs().getString(app.getString(R.string.pref_token), null)
        assertNotNull(token)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The token returned to the caller is stored under the same key name as the preference and
        // must equal the saved one.
        assertEquals(token, shadowOf(activity).resultIntent.getStringExtra(app.getString(R.string.pref_token)))
        // the server knows the token
        assertNotNull(api("profiles", token = token)["result"].asJsonObject["email1"])
    }

    @Test
    fun registerFromTheDrawerThenOkSignsIn() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Picking the login item starts LoginRegisterActivity, and that started intent is used to
        // build the screen, so it gets the same extras the drawer sent.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_login))
        val intent = shadowOf(main).nextStartedActivity
        val activity = Robolectric.buildActivity(LoginRegisterActivity::class.java, intent).setup().get()
        val form = activity.registerFragment.requireView()
        fill(form, R.id.etName to "Rita", R.id.etSurname to "Reg", R.id.etUsername to "rita", R.id.etEmail to "rita@example.com",
            R.id.etPassword to "pw9")
        form.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        form.findViewById<Button>(R.id.btnRegister).performClick()
        // The verification-mail dialog has to be confirmed before the login that assertSignedIn
        // checks.
        dialogWith(app.getString(R.string.verification_mail)).press(DialogInterface.BUTTON_POSITIVE)
        assertSignedIn(activity)
        // A UUID in standard text form is 36 characters long: 32 hex digits and 4 hyphens.
        assertEquals(36, prefs().getString(app.getString(R.string.pref_uuid), "")!!.length)
    }

    @Test
    fun registerAsksForTheTermsAndTheFieldsRejectsATakenEmailAndShowsAFailedLogin() {
        val activity = loginScreen()
        val loader = activity.findViewById<View>(R.id.ivLoader)
        val form = activity.registerFragment.requireView()
        fill(form, R.id.etName to "Ann", R.id.etSurname to "Lee", R.id.etUsername to "ann2", R.id.etEmail to "ann@example.com",
            R.id.etPassword to "")
        form.findViewById<Button>(R.id.btnRegister).performClick()
        // With the terms box unticked, the click only shows this dialog, and the loader is still
        // GONE afterwards.
        dialogWith(app.getString(R.string.accept_terms)).press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, loader.visibility)

        form.findViewById<CheckBox>(R.id.cbTerms).isChecked = true
        form.findViewById<Button>(R.id.btnRegister).performClick()
        // Once the terms are ticked, the empty password is the missing field.
        dialogWith(app.getString(R.string.there_are_missing_fields)).press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, loader.visibility)

        fill(form, R.id.etPassword to "pw")
        form.findViewById<Button>(R.id.btnRegister).performClick()
        // The server's refusal text is expected word for word in the dialog.
        dialogWith("The email has already been taken").press(DialogInterface.BUTTON_POSITIVE)

        // the login that follows a registration is refused: nothing is saved, the screen stays
        fill(form, R.id.etEmail to "nobody@example.com")
        // loginUser is called directly with an address that has no account, to reach the failure
        // path of the login that follows a registration.
        activity.registerFragment.loginUser()
        dialogWith(app.getString(R.string.error_login))
        assertEquals(View.GONE, loader.visibility)
        assertNull(prefs().getString(app.getString(R.string.pref_token), null))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun loginWithEmailSavesTheTokenAndAWrongPasswordShowsTheError() {
        val activity = loginScreen()
        // Selecting tab 1 shows the login form before its view is used.
        activity.findViewById<TabLayout>(R.id.tabs_main).getTabAt(1)!!.select()
        val form = activity.loginFragment.requireView()
        fill(form, R.id.etEmail to "bob@example", R.id.etPassword to "wrong")
        form.findViewById<Button>(R.id.btnLogin).performClick()
        // This address fails the form's e-mail check, and the loader stays GONE.
        dialogWith(app.getString(R.string.email_not_valid)).press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivLoader).visibility)

        fill(form, R.id.etEmail to "bob@example.com")
        form.findViewById<Button>(R.id.btnLogin).performClick()
        // With a well-formed address and a wrong password, the server refuses the login; only the
        // error dialog is checked here.
        dialogWith(app.getString(R.string.error_login))

        fill(form, R.id.etPassword to "secret2")
        screenshot(activity, "J10-login")
        form.findViewById<Button>(R.id.btnLogin).performClick()
        assertSignedIn(activity)
        assertEquals("2", prefs().getString(app.getString(R.string.pref_user_id), null))
    }

    @Test
    fun facebookLoginLogsInWithTheMd5OfTheAccountId() {
        // The account's password is the MD5 hex of the account id, which the test name says the
        // Facebook login sends.
        register("fay", Utilities.md5("fb-42"))
        System.setProperty("facebook.account.id", "fb-42")
        System.setProperty("facebook.account.name", "Fay Book")
        System.setProperty("facebook.account.email", "fay@example.com")
        // The finally block clears all three properties, so later tests see no Facebook account.
        try {
            val activity = loginScreen()
            activity.loginFragment.requireView().findViewById<View>(R.id.login_button).performClick()
            assertSignedIn(activity)
            // Only the first word of the full name set above is expected as firstname.
            assertEquals("Fay", activity.firstname)
        } finally {
            listOf("id", "name", "email").forEach { System.clearProperty("facebook.account.$it") }
        }
    }

    @Test
    fun profileLoadsAndSavesTheEdits() {
        // The token is stored before MainActivity is built, and the menu wait below covers the
        // drawer update.
        val token = signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("signed-in menu") { main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile) != null }
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_profile))
        // register gives every account the surname S, so seeing it means the profile came from the
        // server.
        waitFor("the profile") { main.findViewById<EditText>(R.id.etSurname)?.text.toString() == "S" }
        screenshot(main, "J13-profile")
        main.findViewById<EditText>(R.id.etName).setText("Nina")
        main.findViewById<Button>(R.id.btnSave).performClick()
        val navController = main.findNavController(R.id.my_nav_host_fragment)
        // The server is queried only once navigation is back on main_dest, after the save.
        waitFor("back on the main screen") { navController.currentDestination?.id == R.id.main_dest }
        assertEquals("Nina", api("profiles", token = token)["result"].asJsonObject["name"].asString)
    }

    @Test
    fun blockedUsersAreListedAndUnblockedAfterConfirming() {
        val token = signIn()
        // The block is made through the API before the screen opens, so the list holds one row.
        api("usersblocked/2", """{"user_id":"2"}""", token)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("signed-in menu") { main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_blocked_users) != null }
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_blocked_users))
        var row: TextView? = null
        waitFor("the blocked user") {
            row = main.findViewById<RecyclerView>(R.id.rvBlockedUsers)?.findViewHolderForAdapterPosition(0)?.itemView as TextView?
            row != null
        }
        assertEquals("bobray", row!!.text.toString())
        screenshot(main, "J14-blocked")
        row!!.performClick()
        // Unblocking asks for confirmation first, and the success message follows.
        dialogWith("Do you want to unblock bobray?").press(DialogInterface.BUTTON_POSITIVE)
        dialogWith(app.getString(R.string.user_unblocked_msg))
        // The server's blocked list must be empty afterwards.
        assertTrue(api("usersblocked", token = token)["result"].asJsonArray.isEmpty)
    }
}
