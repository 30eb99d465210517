package com.garvetor.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.garvetor.android.ui.navigation.AppNavigation
import com.garvetor.android.ui.theme.AppLaunch
import com.garvetor.android.ui.theme.GarveTorTheme

class MainActivity : ComponentActivity() {
    // From API 33 on, the push service shows notifications only with this permission; a refusal changes nothing else.
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            GarveTorTheme {
                AppLaunch { AppNavigation() }
            }
        }
    }
}
