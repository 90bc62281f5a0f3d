/*
 * Hosts the login and registration screen: a tabbed pager showing a register and a login fragment,
 * plus a Facebook sign-in path that ends in the app's own login call. onCreate wires the toolbar,
 * preferences, pager adapter, view model and tab listener, but the adapter's fragment list stays
 * empty until onResume fills it. Tab selections are posted to the view model's currentTab and
 * copied back into selectedTab by an observer. On a successful Facebook login, the Graph profile
 * gives an email and a password derived from the Facebook id. After a successful login these are
 * exchanged for a token, which is saved to shared preferences and returned to the caller before
 * the activity finishes.
 */
package com.lanvetia.ui.loginregister

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.material.tabs.TabLayout
import com.lanvetia.R
import com.lanvetia.adapters.LoginRegisterPagerAdapter
import com.lanvetia.data.model.user.LoginResponse
import com.lanvetia.data.model.user.LoginUser
import com.lanvetia.util.Utilities

import kotlinx.android.synthetic.main.login_register_activity.*

import org.json.JSONException

import java.util.Arrays

/**
 * Activity owning both auth fragments; the fields below it hold Facebook profile data gathered
 * across asynchronous callbacks before the login request is made.
 */
class LoginRegisterActivity : AppCompatActivity() {

    val TAG = "LoginRegisterActivity"

    /**
     * The same list instance is handed to the pager adapter, so changes to it show only after
     * notifyDataSetChanged.
     */
    private val fragments = ArrayList<Fragment>()
    var loginFragment = LoginFragment()
    var registerFragment = RegisterFragment()
    private lateinit var fragmentAdapter: LoginRegisterPagerAdapter

    private lateinit var viewModel: LoginRegisterViewModel
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Mirrors viewModel.currentTab through the observer set up in onCreate.
     */
    private var selectedTab: Int = 0

    /**
     * Null until onCreateOptionsMenu has run.
     */
    private var menu: Menu? = null
    private var emptyItems: Int = 0

    /**
     * Created in onCreate, so onActivityResult can forward to it only after onCreate has run.
     */
    lateinit var callbackManager: CallbackManager
    var RC_FB_SIGN_IN = 0
    /**
     * email, password, firstname and lastname are filled from the Graph response and keep their
     * values from earlier callbacks if a field is absent.
     */
    internal var email: String? = null
    internal var password: String? = null
    /**
     * Switched to 2 only when the Facebook path reaches the login call.
     */
    internal var registrationType = 1 //1 - email, 2-facebook
    internal var firstname: String? = null
    internal var lastname: String? = null
    internal var username: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_register_activity)
        setToolbar()


        val ibLogo = findViewById<ImageButton>(R.id.ibLogo)
        ibLogo.visibility = View.VISIBLE

        val llToolbar = findViewById<LinearLayout>(R.id.llToolbar)
        llToolbar.visibility = View.GONE

        // Private preferences file that receives user id, uuid and token after a successful login.
        sharedPrefs = this.getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)

        Glide.with(this).load(R.drawable.loader_colorful).into(findViewById<ImageView>(R.id.ivLoader))

        // The adapter starts over an empty list; pages appear once onResume adds the fragments.
        fragmentAdapter = LoginRegisterPagerAdapter(supportFragmentManager, fragments)
        viewpager_main.adapter = fragmentAdapter

        // The view model is scoped to this activity, but init is still called on every onCreate.
        viewModel = ViewModelProviders.of(this).get(LoginRegisterViewModel::class.java)
        viewModel.init()

        // Keeps the tab indicator in step with swipes; the tab listener below then reports the new
        // position.
        viewpager_main.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs_main))
        tabs_main.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {}
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab?.position) {
                    0 -> {
                        Log.e(TAG, "Login")
                    }
                    1 -> {
                        Log.e(TAG, "Register")
                    }
                    else -> {
                        Log.e(TAG, "what tab?")
                    }
                }

                Log.e(TAG, "tab.position = " + tab.position)

                // postValue delivers on the main thread later, so selectedTab updates after this
                // method returns.
                viewModel.currentTab?.postValue(tab.position)
            }
        })

        viewModel.currentTab.observe(this, Observer {
            Log.e(TAG, "currentTab = " + it)
            // The !! throws if currentTab ever holds null.
            selectedTab = it!!

        })


        // LoginManager sends its results to the callback registered with this manager once
        // onActivityResult forwards them.
        callbackManager = CallbackManager.Factory.create()

        LoginManager.getInstance().registerCallback(
            callbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onCancel() {
                }

                override fun onError(exception: FacebookException) {
                }

                override fun onSuccess(loginResult: LoginResult) {
                }
            })

        // Checked only at creation; the dialog is informational and the screen stays usable.
        if (!isNetworkConnected()) {
            AlertDialog.Builder(this)
                .setTitle("No Internet Connection")
                .setMessage("Please check your internet connection and try again")
                .setPositiveButton(android.R.string.ok) { dialog, which ->
                }
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }

    }

    override fun onResume() {
        super.onResume()
        // Clearing first stops each resume from appending duplicate fragments; the order gives
        // register at index 0 and login at index 1.
        fragments.clear()
        fragments.add(registerFragment)
        fragments.add(loginFragment)
        fragmentAdapter.notifyDataSetChanged()
        // Run after the adapter refresh so the tabs are built from the filled pager.
        tabs_main.setupWithViewPager(viewpager_main)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e(TAG, "onActivityResult")
        // Only successful results whose code equals RC_FB_SIGN_IN (0) reach the Facebook manager;
        // all others go only to the superclass.
        if (resultCode == RESULT_OK) {
            if (requestCode == RC_FB_SIGN_IN) {
                Log.e(TAG, "onActivityResult Facebook")
                callbackManager.onActivityResult(requestCode, resultCode, data)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    //Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_empty, menu)
        // Kept so the menu can be reached after inflation.
        this.menu = menu
        return true
    }

    /**
     * Drives the Facebook login: it either asks again for the email permission or fetches the
     * profile and logs in.
     */
    var facebookCallback: FacebookCallback<*> = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            Log.e(TAG, "facebook onSuccess")
            Log.e(TAG, "Profile.getCurrentProfile() = " + Profile.getCurrentProfile())
            Log.e(TAG, "AccessToken.getCurrentAccessToken().getPermissions() = " + AccessToken.getCurrentAccessToken().permissions)
            Log.e(TAG, "AccessToken.getCurrentAccessToken().getDeclinedPermissions() = " + AccessToken.getCurrentAccessToken().declinedPermissions)

            // When email was declined, no profile request is made; the login dialog opens again
            // asking only for email.
            if (AccessToken.getCurrentAccessToken().declinedPermissions.contains("email")) {
                Log.e(TAG, "email has been declined")
                // Ask again for the e-mail permission the user declined
                LoginManager.getInstance().logInWithReadPermissions(this@LoginRegisterActivity, Arrays.asList("email"))
            } else {
                // The lambda runs when the asynchronous request started by executeAsync completes.
                val request = GraphRequest.newMeRequest(
                    loginResult.accessToken
                ) { jsonObject, response ->
                    Log.e(TAG, "GraphResponse object = " + jsonObject)
                    Log.e(TAG, "GraphResponse response = " + response)

                    try {
                        if (jsonObject.has("id")) {
                            val id = jsonObject.getString("id")
                            Log.e(TAG, "id = ${id!!}")

                            // The password sent to the backend is Utilities.md5 of the Facebook
                            // id, so the same account always yields the same value.
                            password = Utilities.md5(id)
                        }

                        if (jsonObject.has("email")) {
                            email = jsonObject.getString("email")
                            Log.e(TAG, "email = $email")

                        }

                        if (jsonObject.has("name")) {
                            val name = jsonObject.getString("name")
                            Log.e(TAG, "name = ${name!!}")

                            // Trailing empty parts are dropped: "Ana Lopez" gives Ana and Lopez,
                            // "Ana " gives Ana with an empty last name, and "Ana Maria Lopez" has
                            // three parts, matches neither branch and leaves both names unchanged.
                            var nameSplit = name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (nameSplit.size == 2) {
                                firstname = nameSplit[0]
                                lastname = nameSplit[1]
                            } else if (nameSplit.size == 1) {
                                firstname = nameSplit[0]
                                lastname = ""
                            }

                        }

                        // The birthday is only logged, never stored.
                        if (jsonObject.has("birthday")) {
                            val birthday = jsonObject.getString("birthday")
                            Log.e(TAG, "birthday = ${birthday!!}")
                        }

                        // Without an email, or without an id to derive the password, no login is
                        // attempted and nothing is shown.
                        if (email != null && password != null) {
                            registrationType = 2

                            val user = LoginUser(email!!, password!!)

                            // The returned LiveData may be null, in which case nothing is observed
                            // and the loader stays visible.
                            val data = viewModel.loginUser(user)

                            if (data != null) {
                                data.observe(this@LoginRegisterActivity, Observer<LoginResponse> {
                                    Log.e(TAG, "user = $it")
                                    // The loader is hidden on every emission, whether the login
                                    // worked or failed.
                                    findViewById<ImageView>(R.id.ivLoader).visibility = View.GONE

                                    // A failed login (no response, or the error flag set) saves
                                    // nothing and shows the error.
                                    if (it != null && !it.error) {
                                        val error = it.error
                                        val httpResponse = it.http_response
                                        val result = it.result
                                        val token = it.result.token
                                        val user_id = it.result.user_id
                                        val uuid = it.result.uuid

                                        Log.e(TAG, "error = $error")
                                        Log.e(TAG, "http_response = $httpResponse")
                                        Log.e(TAG, "result = $result")
                                        Log.e(TAG, "user_id = $user_id")
                                        Log.e(TAG, "uuid = $uuid")

                                        val editor = sharedPrefs.edit()
                                        editor.putString(getString(R.string.pref_user_id), user_id)
                                        editor.putString(getString(R.string.pref_uuid), uuid)
                                        editor.putString(getString(R.string.pref_token), token)

                                        // apply writes in the background, and the token is also
                                        // passed back in the result intent.
                                        editor.apply()

                                        val returnIntent = Intent()
                                        // The extra key reuses the preference key string, so the
                                        // caller reads the token under the same name.
                                        returnIntent.putExtra(getString(R.string.pref_token), token)
                                        setResult(Activity.RESULT_OK, returnIntent)
                                        finish()
                                    } else {
                                        showAlert(
                                            getString(R.string.error),
                                            getString(R.string.error_login),
                                            getString(R.string.ok)
                                        )
                                    }
                                })
                            }
                        }


                    } catch (e: JSONException) {
                        // Fields parsed before the failing one stay set in the activity's fields.
                        e.printStackTrace()
                    }

                }
                val parameters = Bundle()
                // Requests a 100 by 100 profile picture and several extra fields; only id, email,
                // name and birthday are read.
                parameters.putString(
                    "fields",
                    "id, name, first_name, last_name, email, picture.width(100).height(100), birthday, website," +
                            "work"
                )
                request.parameters = parameters
                // Returns at once; the lambda above handles the response.
                request.executeAsync()
            }
        }

        override fun onCancel() {
            Log.e(TAG, "facebook onCancel")
        }

        override fun onError(error: FacebookException) {
            Log.e(TAG, "facebook onError")
        }
    }

    /**
     * Shows a dialog that can be closed only with its confirm button, which simply dismisses it.
     */
    fun showAlert(
        title: String,
        message: String,
        confirmBtn: String,
        cancelBtn: String? = null
    ) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(message)
        alertDialogBuilder.setPositiveButton(confirmBtn) { dialog, which ->

        }

        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    /**
     * Returns false when there is no active network or when it is not connected.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = cm.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }


    /**
     * Set Toolbar
     */
    fun setToolbar() {

        // Must run before supportActionBar is read, or it would be null.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }

        // Set title, subtitle
        val actionBar = supportActionBar!!
        actionBar.title = "Hello APP"
        actionBar.subtitle = "App subtitle"

    }

    // Back button
    override fun onSupportNavigateUp(): Boolean {
        // Treats the toolbar's up arrow the same as the back key.
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Closes the activity after the default back handling.
        finish()
    }


}
