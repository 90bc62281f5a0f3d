/*
 * Shows and edits the signed-in user's profile through a MainViewModel that the host activity
 * owns. When the view model's token turns non-empty, it requests the profile and copies the name,
 * surname, username and email into the four text fields. Save reads those fields back into a
 * UserProfileResult and sends it with the stored token. It then shows the response text and
 * returns to main_dest. mToken carries the latest token from the observer to the save path, so a
 * save made before any token arrives sends an empty string.
 */
package com.lanvetia.ui.main

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.lanvetia.R
import com.lanvetia.data.model.general.GeneralResponse
import com.lanvetia.data.model.user.UserProfileResult
import de.hdodenhof.circleimageview.CircleImageView

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ProfileFragment : Fragment(), View.OnClickListener {

    val TAG = "ProfileFragment"
    lateinit var viewModel: MainViewModel
    var mToken = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_profile, container, false)
        // The view model is scoped to the activity, so the elvis throws only when the fragment has
        // no activity. The inner let always yields a non-null Unit.
        activity?.let {
            viewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
            viewModel.let {viewModel ->
                // Follows the view, so a recreated view does not add to the observers (and the
                // view) of the one before.
                viewModel.token.observe(viewLifecycleOwner, object : Observer<String> {
                    override fun onChanged(token: String) {
                        mToken = token
                        // An empty token counts as not signed in, so no profile request is made.
                        if (mToken.isNotEmpty()) {
                            // Each new non-empty token starts another request and adds another
                            // observer. A null LiveData skips both.
                            val userProfile = viewModel.getUserProfile(mToken)
                            // Tied to the view's lifecycle, so the observer is removed when the
                            // view is destroyed.
                            userProfile?.observe(viewLifecycleOwner, object : Observer<UserProfileResult> {
                                override fun onChanged(profile: UserProfileResult?) {
                                    Log.e(TAG, "profile ==== $profile")
                                    // A null profile leaves whatever the fields already show.
                                    profile?.let {profileData ->
                                        view.findViewById<EditText>(R.id.etName).setText(profileData.name)
                                        view.findViewById<EditText>(R.id.etSurname).setText(profileData.surname)
                                        view.findViewById<EditText>(R.id.etUsername).setText(profileData.username)
                                        // The model's email1 field feeds the single email input.
                                        view.findViewById<EditText>(R.id.etEmail).setText(profileData.email1)
                                    }
                                }
                            })
                        }
                    }
                })
            }
        }?: throw Exception("Invalid Activity")

        view.findViewById<Button>(R.id.btnSave).setOnClickListener(this)
        view.findViewById<CircleImageView>(R.id.ivPhoto).setOnClickListener(this)
        return view
    }

    override fun onClick(view: View?) {
        // The clicked view is matched by identity against views looked up again from the current
        // layout.
        if (view == requireView().findViewById<Button>(R.id.btnSave)) {
            updateProfile()
        } else if (view == requireView().findViewById<CircleImageView>(R.id.ivPhoto)) {
            showGallery()
        }
    }

    fun updateProfile() {
        val email = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
        val name = requireView().findViewById<EditText>(R.id.etName).text.toString()
        val surname = requireView().findViewById<EditText>(R.id.etSurname).text.toString()
        val username = requireView().findViewById<EditText>(R.id.etUsername).text.toString()
        // Arguments are positional (email, name, surname, username), so this order must match
        // UserProfileResult's constructor.
        val profileData = UserProfileResult(email, name, surname, username)
        viewModel.let {viewModel ->
            val updateResponse = viewModel.updateUserProfile(mToken, profileData)
            // This observer follows the fragment rather than its view. Each press of Save adds one
            // that stays until the fragment is destroyed.
            updateResponse?.observe(this@ProfileFragment, object : Observer<GeneralResponse> {
                override fun onChanged(response: GeneralResponse?) {
                    Log.e(TAG, "profile ==== $response")
                    response?.let {
                        val message = it.result
                        // The double bang throws if the fragment is detached when the response
                        // arrives.
                        Toast.makeText(activity!!, message, Toast.LENGTH_LONG).show()
                        // Popping up to main_dest inclusively before navigating to it leaves one
                        // fresh copy of main_dest on the back stack.
                        findNavController()
                            .navigate(
                                R.id.main_dest,
                                null,
                                NavOptions.Builder().setPopUpTo(R.id.main_dest, true).build()
                            )
                    }
                }
            })
        }
    }

    fun showGallery() {
    }
}
