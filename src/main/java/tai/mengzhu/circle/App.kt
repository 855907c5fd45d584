/*
 * Stores the running Application at startup so getContext can hand it to code without a Context,
 * and gives the app's external audio folder path.
 */
package tai.mengzhu.circle

import android.app.Application

class App : Application() {

    val audioPath: String
        get() = getExternalFilesDir("audio")!!.path

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    companion object {
        private lateinit var app: App

        @JvmStatic
        fun getContext() = app
    }
}
