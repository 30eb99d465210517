package com.garvetor.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.garvetor.android.data.service.ChatMediaAutoSaver
import com.garvetor.android.data.service.GarveTorMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import java.lang.ref.WeakReference

class PrivateMediaApplication : Application() {
    companion object {
        // The resumed activity, for dialogs that services show (PrivacyChoice's consent).
        var currentActivity: WeakReference<Activity>? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Reads the app's Firebase settings from res/values (google_app_id and the rest).
        FirebaseApp.initializeApp(this)
        // Saves the media of the chats the signed-in user opted into; runs again on every sign-in and sign-out.
        // The device's push token, kept when FCM issued it, moves to whoever is signed in now.
        FirebaseAuth.getInstance().addAuthStateListener { auth ->
            ChatMediaAutoSaver.start(auth.currentUser?.uid)
            getSharedPreferences("garvetor_push", MODE_PRIVATE).getString("token", null)?.let { GarveTorMessagingService.registerToken(it, this) }
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = WeakReference(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                if (currentActivity?.get() === activity) currentActivity = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
