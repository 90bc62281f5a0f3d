// Stand-in for Facebook's LoginManager and LoginResult (see com/facebook/Facebook.kt).
package com.facebook.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.Profile

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {

    private var callbacks: CallbackManager.Callbacks? = null

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<*>) {
        callbacks = (callbackManager as CallbackManager.Callbacks).also { it.callback = callback }
    }

    /** Logs the account of the settings in, or cancels when none is set. */
    @Suppress("UNCHECKED_CAST")
    fun logInWithReadPermissions(activity: Activity?, permissions: Collection<String>) {
        // The activity argument is ignored and no Facebook screen opens, unlike the SDK, which
        // starts its login activity; with no callback registered, nothing happens at all.
        val callback = callbacks?.callback as FacebookCallback<LoginResult>? ?: return
        val id = System.getProperty("facebook.account.id")
        Handler(Looper.getMainLooper()).post {
            if (id.isNullOrEmpty()) {
                callback.onCancel()
            } else {
                val name = System.getProperty("facebook.account.name", "")
                val token = AccessToken(id, name, System.getProperty("facebook.account.email"), permissions.toSet(), emptySet())
                AccessToken.setCurrentAccessToken(token)
                Profile.setCurrentProfile(Profile(id, name))
                callback.onSuccess(LoginResult(token))
            }
        }
    }

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
