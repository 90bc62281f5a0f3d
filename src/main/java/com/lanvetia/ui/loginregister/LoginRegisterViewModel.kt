/*
 * Forwards login and registration requests to the repository held by the application object and
 * returns the repository's LiveData for the screens to observe. One instance is shared by every
 * fragment that looks it up through the same activity.
 */
package com.lanvetia.ui.loginregister

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.lanvetia.application.LanvetiaApplication
import com.lanvetia.data.LanvetiaRepository
import com.lanvetia.data.model.user.LoginResponse
import com.lanvetia.data.model.user.LoginUser
import com.lanvetia.data.model.user.RegisterResponse
import com.lanvetia.data.model.user.RegisterUser

class LoginRegisterViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "VideoViewModel"

    var currentTab: MutableLiveData<Int> = MutableLiveData()

    private var ltoRepository: LanvetiaRepository = (getApplication() as LanvetiaApplication).lanvetiaRepository

    private var user: LiveData<LoginResponse>? = null

    fun init() {

    }

    /**
     * Each call replaces the stored user with the repository's new LiveData and returns it; a null
     * is passed through unchanged.
     */
    fun loginUser(loginUser: LoginUser) : LiveData<LoginResponse>? {
        user = ltoRepository.loginUser(loginUser)
        return user
    }

    fun registerUser(registerUser: RegisterUser) : LiveData<RegisterResponse>? {
        return ltoRepository.registerUser(registerUser)
    }
}
