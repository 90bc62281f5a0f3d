// Stand-in for Facebook's LoginButton: a tap asks the stand-in LoginManager to log in.
package com.facebook.login.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.AttributeSet
import android.widget.Button
import com.facebook.login.LoginManager

class LoginButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {

    private var readPermissions = listOf<String>()

    val requestCode = 100

    init {
        // A tap always asks for a login, even when already logged in, whereas the SDK's button
        // then offers to log out.
        setOnClickListener {
            var host: Context? = getContext()
            while (host is ContextWrapper && host !is Activity) host = host.baseContext
            LoginManager.getInstance().logInWithReadPermissions(host as Activity?, readPermissions)
        }
    }

    fun setReadPermissions(vararg permissions: String) {
        readPermissions = permissions.toList()
    }
}
