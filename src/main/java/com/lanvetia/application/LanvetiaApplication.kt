/*
 * Keeps a process-wide reference to the application so other code can reach its context, and sets
 * up vector drawables and WorkManager when the process starts.
 */
package com.lanvetia.application

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import androidx.work.WorkManager
import com.lanvetia.data.LanvetiaRepository

class LanvetiaApplication : Application() {

    companion object {
        lateinit var instance: LanvetiaApplication
            private set

        fun applicationContext(): Context {
            return instance.applicationContext
        }
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        // Without a merged manifest the library's own start-up does not run.
        WorkManager.initialize(this, Configuration.Builder().build())
    }

    /**
     * A custom getter, so every read builds a new repository bound to this application rather than
     * returning a shared one.
     */
    val lanvetiaRepository: LanvetiaRepository
        get() = LanvetiaRepository(this)
}
