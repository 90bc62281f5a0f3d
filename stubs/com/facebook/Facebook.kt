// Stand-in for Facebook's sign-in SDK (a sign-in service, not rebuilt here). There is no Facebook:
// the account comes from the system properties facebook.account.id, .name and .email. With an id
// set, a login succeeds with an AccessToken of that account and the me request answers it; with
// none, the login is cancelled. No network.
package com.facebook

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class FacebookException(message: String?) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): CallbackManager = Callbacks()
    }

    /** Keeps the callback registered last; results are handed to it by LoginManager. */
    class Callbacks : CallbackManager {
        var callback: FacebookCallback<*>? = null

        // No Facebook activity is started here, so no activity result carries a login.
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
    }
}

class AccessToken(
    val userId: String,
    internal val name: String,
    internal val email: String?,
    val permissions: Set<String>,
    val declinedPermissions: Set<String>
) {
    companion object {
        private var current: AccessToken? = null

        @JvmStatic
        fun getCurrentAccessToken(): AccessToken = current!!

        @JvmStatic
        fun setCurrentAccessToken(token: AccessToken?) {
            current = token
        }
    }
}

class Profile(val id: String, val name: String) {
    override fun toString() = "Profile($id, $name)"

    companion object {
        private var current: Profile? = null

        @JvmStatic
        fun getCurrentProfile(): Profile? = current

        @JvmStatic
        fun setCurrentProfile(profile: Profile?) {
            current = profile
        }
    }
}

class GraphResponse(val jsonObject: JSONObject)

class GraphRequest private constructor(private val accessToken: AccessToken?, private val callback: GraphJSONObjectCallback) {

    var parameters = Bundle()

    fun interface GraphJSONObjectCallback {
        fun onCompleted(jsonObject: JSONObject, response: GraphResponse?)
    }

    /** Answers the token's account as the me request would, on the main thread. */
    fun executeAsync() {
        val me = JSONObject()
        accessToken?.let {
            me.put("id", it.userId).put("name", it.name)
            if (it.email != null && "email" in it.permissions) me.put("email", it.email)
        }
        Handler(Looper.getMainLooper()).post { callback.onCompleted(me, GraphResponse(me)) }
    }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback) = GraphRequest(accessToken, callback)
    }
}
