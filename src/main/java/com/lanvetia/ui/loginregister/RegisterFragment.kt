/*
 * Runs the sign-up screen: it checks the form locally, sends a registration request through a view
 * model shared with the host activity, and waits for the user to confirm the verification notice
 * before logging in with the same email and password. A button click leads to the local checks,
 * then registerUser and its observer, then showAlert, and on OK of the verification dialog to
 * loginUser, which saves session values and returns a result to the activity. The activity's
 * loader image is shown on click and hidden on every failure path and after a successful login.
 * viewModel is set in onActivityCreated and sharedPrefs in onCreateView, so both must exist before
 * the button is used.
 */
package com.lanvetia.ui.loginregister

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.lanvetia.R
import com.lanvetia.data.model.user.LoginResponse
import com.lanvetia.data.model.user.LoginUser
import com.lanvetia.data.model.user.RegisterResponse
import com.lanvetia.data.model.user.RegisterResult
import com.lanvetia.data.model.user.RegisterUser
import com.lanvetia.util.REF_ID

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class RegisterFragment : Fragment() {
    /**
     * Obtained from the activity scope, so other fragments of the same activity get the same
     * instance.
     */
    private lateinit var viewModel: LoginRegisterViewModel
    /**
     * Written only by loginUser, which stores the session values there.
     */
    private lateinit var sharedPrefs: SharedPreferences
    /**
     * Stored under pref_registration_type on a successful login; nothing in this class changes it
     * from 1.
     */
    var mRegistrationType: Int = 1
    val TAG = "RegisterFragment"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_register, container, false)

        // hide keyboard
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)

        // The preferences file name comes from a string resource, so every screen reading it must
        // use the same resource.
        sharedPrefs = context!!.getSharedPreferences(getString(R.string.prefs), Context.MODE_PRIVATE)
        view.findViewById<Button>(R.id.btnRegister).setOnClickListener { btnRegister ->
            Log.e(TAG, "btnRegister")
            // The loader is hidden again in the terms, missing-field, register error, invalid-email
            // and login paths.
            activity!!.findViewById<ImageView>(R.id.ivLoader).visibility = View.VISIBLE
            imm.hideSoftInputFromWindow(view.windowToken, 0)
            // Checks run in order and the first failing one wins; the terms check and each empty
            // field show a message.
            if (!view.findViewById<CheckBox>(R.id.cbTerms).isChecked) {
                activity!!.findViewById<ImageView>(R.id.ivLoader).visibility = View.GONE
                // This dialog uses the framework builder, unlike showAlert, and its OK button only
                // dismisses it, so no login can follow from it.
                val builder = AlertDialog.Builder(getActivity())
                builder.setTitle(getString(R.string.warning))
                    .setMessage(getString(R.string.accept_terms))
                    .setPositiveButton(getString(R.string.ok),
                        DialogInterface.OnClickListener { dialog, id ->
                        })
                val dialog = builder.create()
                dialog.show()


            } else if (view.findViewById<EditText>(R.id.etName).text.length <= 0) {
                showMissingFields()
            } else if (view.findViewById<EditText>(R.id.etSurname).text.length <= 0) {
                showMissingFields()
            } else if (view.findViewById<EditText>(R.id.etUsername).text.length <= 0) {
                showMissingFields()
            } else if (view.findViewById<EditText>(R.id.etEmail).text.length <= 0) {
                showMissingFields()
            } else if (view.findViewById<EditText>(R.id.etPassword).text.length <= 0) {
                showMissingFields()
            } else {
                // All five fields are filled at this point; the email format is checked inside
                // registerUser.
                registerUser()
            }
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.apply {
            // Passing the activity rather than the fragment shares the view model across the
            // activity's fragments; without an activity the fragment cannot work, so it throws.
            viewModel = ViewModelProviders.of(this).get(LoginRegisterViewModel::class.java)
        } ?: throw Exception("Invalid Activity")
    }

    fun registerUser() {
        val email = view!!.findViewById<EditText>(R.id.etEmail).text.toString()
        val password = view!!.findViewById<EditText>(R.id.etPassword).text.toString()
        val name = view!!.findViewById<EditText>(R.id.etName).text.toString()
        val surname = view!!.findViewById<EditText>(R.id.etSurname).text.toString()
        val username = view!!.findViewById<EditText>(R.id.etUsername).text.toString()
        val refid = REF_ID(context!!)

        // Arguments are passed by position, so their order must match the RegisterUser
        // constructor.
        val user = RegisterUser(email, password, name, surname, username, "email", "", refid)
        // An invalid email never reaches the view model; it only shows an alert and hides the
        // loader.
        if (view!!.findViewById<EditText>(R.id.etEmail).text.toString().isValidEmail()) {
            // The ?. call skips observing when the view model returns null; observing with the
            // fragment as owner stops updates once the fragment is destroyed.
            viewModel.registerUser(user)?.observe(this, Observer<RegisterResponse> { response ->
                Log.e(TAG, "user = " + response)
                val error = response.error
                val http_response = response.http_response
                val result = response.result

                if (error) {
                    // On error the result is read as a JSON array of messages and joined with ",
                    // ", so ["a","b"] is shown as "a, b".
                    val resultErr = Gson().fromJson(result, Array<String>::class.java)

                    showAlert(
                        getString(R.string.error),
                        resultErr.toMutableList().joinToString(),
                        getString(R.string.ok)
                    )
                    activity!!.findViewById<ImageView>(R.id.ivLoader).visibility = View.GONE

                } else {
                    // Success keeps the loader visible; the OK button of the verification dialog
                    // starts loginUser, which hides it.
                    var registerResult = Gson().fromJson(result, RegisterResult::class.java)

                    val user_id = registerResult.user_id
                    val uuid = registerResult.uuid

                    showAlert(
                        getString(R.string.verification_title),
                        getString(R.string.verification_mail),
                        getString(R.string.ok)
                    )
                }
            })
        } else {
            showAlert(
                getString(R.string.error),
                getString(R.string.email_not_valid),
                getString(R.string.ok)
            )
            activity!!.findViewById<ImageView>(R.id.ivLoader).visibility = View.GONE

        }
    }

    /**
     * Logs in with whatever the email and password fields hold at that moment, so it relies on
     * them being unchanged since registration.
     */
    fun loginUser() {
        val email = view!!.findViewById<EditText>(R.id.etEmail).text.toString()
        val password = view!!.findViewById<EditText>(R.id.etPassword).text.toString()

        val user = LoginUser(email, password)
        viewModel.loginUser(user)?.observe(this, Observer<LoginResponse> { response ->
            Log.e(TAG, "user = " + response)
            // A failed login (no response, or the error flag set) saves nothing and shows the error.
            if (response == null || response.error) {
                activity!!.findViewById<ImageView>(R.id.ivLoader).visibility = View.GONE
                showAlert(getString(R.string.error), getString(R.string.error_login), getString(R.string.ok))
                return@Observer
            }
            val error = response.error
            val http_response = response.http_response
            val result = response.result
            val token = result.token
            val user_id = result.user_id
            val uuid = result.uuid
            Log.e(TAG, "error = " + error)
            Log.e(TAG, "http_response = " + http_response)
            Log.e(TAG, "result = " + result)
            Log.e(TAG, "user_id = " + user_id)
            Log.e(TAG, "uuid = " + uuid)

            /** Shared prefs */
            val editor = sharedPrefs.edit()
            editor.putString(getString(R.string.pref_user_id), user_id)
            editor.putString(getString(R.string.pref_uuid), uuid)
            editor.putString(getString(R.string.pref_token), token)
            editor.putInt(getString(R.string.pref_registration_type), mRegistrationType)
            editor.apply()
            activity!!.findViewById<ImageView>(R.id.ivLoader).visibility = View.GONE

            val returnIntent = Intent().apply {
                // The token goes back to the caller as an extra named after the same preference
                // key string.
                putExtra(getString(R.string.pref_token), token)
            }
            activity?.apply {
                // The result must be set before finish so the calling activity receives RESULT_OK
                // with the token.
                setResult(Activity.RESULT_OK, returnIntent)
            }
            activity?.apply {
                finish()
            }
        })
    }

    private fun showMissingFields() {
        // Hides the loader that the click handler showed, since no request will follow.
        activity!!.findViewById<ImageView>(R.id.ivLoader).visibility = View.GONE
        showAlert(getString(R.string.error), getString(R.string.there_are_missing_fields), getString(R.string.ok))
    }

    fun String.isValidEmail(): Boolean {
        return this.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(this).matches()
    }

    fun showAlert(
        title: String, message: String, confirmBtn: String, cancelBtn: String? = null
    ) {
        // The dialog cannot be cancelled by back or by touching outside, so the positive button is
        // the only way to close it.
        val builder = androidx.appcompat.app.AlertDialog.Builder(context!!)
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(confirmBtn, DialogInterface.OnClickListener { dialog, id ->
                // After the verification notice, sign the new user in
                if (title == getString(R.string.verification_title)) {
                    loginUser()
                }
            })
        val alert = builder.create()
        alert.setCancelable(false)
        alert.setCanceledOnTouchOutside(false)
        alert.show()
    }
}
