/*
 * Shows the email and password login form and a Facebook login button. A click on the login button
 * checks the fields, sends the credentials through the activity-scoped LoginRegisterViewModel and
 * observes the LiveData it returns. A good response is saved to shared preferences and handed back
 * to the host activity, which then finishes. Facebook results go to the host
 * LoginRegisterActivity's callback manager and callback, which this fragment registers with
 * LoginManager.
 */
package com.lanvetia.ui.loginregister

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton
import com.lanvetia.R
import com.lanvetia.data.model.user.LoginResponse
import com.lanvetia.data.model.user.LoginUser

class LoginFragment : Fragment() {

    private lateinit var viewModel: LoginRegisterViewModel

    private lateinit var sharedPrefs: SharedPreferences

    val TAG = "LoginFragment"


    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_login, container, false)

        // The same preferences file and keys from string resources receive the user id, uuid and
        // token after a good login.
        sharedPrefs = context!!.getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)

        // Hides the keyboard as soon as the form is created, and again on each click.
        val manager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(view.windowToken, 0)

        view.findViewById<Button>(R.id.btnLogin)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The loader lives in the activity layout, not the fragment's; it is shown
                    // here and hidden on each exit path: missing fields, bad email, or a response
                    // arriving.
                    val iv = activity!!.findViewById<ImageView>(R.id.ivLoader)
                    iv.visibility = View.VISIBLE

                    manager.hideSoftInputFromWindow(view.windowToken, 0)

                    // If the email or the password is empty, the missing-fields alert in the last
                    // else branch is shown.
                    if (view!!.findViewById<EditText>(R.id.etEmail).text!!.length > 0
                        && view!!.findViewById<EditText>(R.id.etPassword).text!!.length > 0) {

                        // An invalid address hides the loader and shows the email alert
                        if (isValidEmail(view!!.findViewById<EditText>(R.id.etEmail).text.toString())) {

                            val email = view!!.findViewById<EditText>(R.id.etEmail).text.toString()
                            val password = view!!.findViewById<EditText>(R.id.etPassword).text.toString()

                            val loginUser = LoginUser(email, password)
                            // Each click makes a new request and attaches a new observer; when the
                            // view model returns null, no observer is attached and nothing further
                            // happens.
                            var user = viewModel.loginUser(loginUser)

                            if (user != null) {
                                // Observing with the fragment as lifecycle owner means the
                                // callback only runs while the fragment is at least started.
                                user.observe(this@LoginFragment, Observer<LoginResponse> {
                                    Log.e(TAG, "user = ${it}")
                                    val iv = activity!!.findViewById<ImageView>(R.id.ivLoader)
                                    // The loader is hidden on every response, whatever its
                                    // outcome.
                                    iv.visibility = View.GONE

                                    // A null response or one with the error flag set counts as a
                                    // failed login and shows the error alert in place of saving
                                    // anything.
                                    if (it != null && !it.error) {
                                        val error = it.error
                                        val httpResponse = it.http_response
                                        val result = it.result
                                        val token = result.token
                                        val userId = result.user_id
                                        val uuid = result.uuid

                                        Log.e(TAG, "error = $error")
                                        Log.e(TAG, "http_response = $httpResponse")
                                        Log.e(TAG, "result = $result")
                                        Log.e(TAG, "user_id = $userId")
                                        Log.e(TAG, "uuid = $uuid")

                                        // The three values are written under keys taken from
                                        // string resources; apply stores them in memory at once
                                        // and writes to disk in the background.
                                        val editor = sharedPrefs.edit()
                                        editor.putString(getString(R.string.pref_user_id), userId)
                                        editor.putString(getString(R.string.pref_uuid), uuid)
                                        editor.putString(getString(R.string.pref_token), token)
                                        editor.apply()

                                        // The token also goes back in the result intent under the
                                        // pref_token key string, so the caller that started this
                                        // activity receives it with RESULT_OK.
                                        val returnIntent = Intent()
                                        returnIntent.putExtra(getString(R.string.pref_token), token)
                                        activity?.setResult(Activity.RESULT_OK, returnIntent)
                                        activity?.finish()
                                    } else {
                                        // Only the OK button closes this alert; the form stays
                                        // filled so the user can retry.
                                        showAlert(getString(R.string.error), getString(R.string.error_login), getString(R.string.ok))
                                    }
                                })
                            }
                        } else {
                            iv.visibility = View.GONE
                            showAlert(getString(R.string.error), getString(R.string.email_not_valid), getString(R.string.ok))
                        }
                    } else {
                        iv.visibility = View.GONE
                        showAlert(getString(R.string.error), getString(R.string.there_are_missing_fields), getString(R.string.ok))
                    }
                }
            })

        // The Facebook button asks for the public_profile and email permissions; the calls after
        // it restyle the stock button, with padding given in pixels.
        view.findViewById<LoginButton>(R.id.login_button).setReadPermissions("public_profile", "email")
        view.findViewById<LoginButton>(R.id.login_button).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_facebook, 0, 0, 0)
        view.findViewById<LoginButton>(R.id.login_button).setBackgroundResource(R.color.facebook)
        view.findViewById<LoginButton>(R.id.login_button).setCompoundDrawablePadding(0)
        view.findViewById<LoginButton>(R.id.login_button).setPadding(20, 40, 20, 40)
        view.findViewById<LoginButton>(R.id.login_button).setTextSize(16f)

        // The casts throw ClassCastException unless the host is a LoginRegisterActivity; the
        // activity also keeps the button's request code so it can recognise the Facebook result.
        LoginManager.getInstance().registerCallback((activity as LoginRegisterActivity).callbackManager, (activity as LoginRegisterActivity).facebookCallback)
        (activity as LoginRegisterActivity).RC_FB_SIGN_IN = view.findViewById<LoginButton>(R.id.login_button).requestCode


        return view
    }

    /**
     * The view model is looked up here rather than in onCreateView and stored in a lateinit field
     * that the click listener reads later. Scoping it to the activity gives every fragment of that
     * activity the same LoginRegisterViewModel instance.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel = activity?.let {
            ViewModelProviders.of(it).get(LoginRegisterViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    fun isValidEmail(email: String) : Boolean {
        return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so the positive button is the
     * only way out; its empty handler just lets the default dismiss happen.
     */
    fun showAlert(title: String, message: String, confirmBtn: String, cancelBtn: String? = null) {
        AlertDialog.Builder(context!!)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirmBtn, { _, _ ->
            }).create().apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
    }
}
