package com.garvetor.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.garvetor.android.ui.navigation.AppNavigation
import com.garvetor.android.ui.theme.AppLaunch
import com.garvetor.android.ui.theme.GarveTorTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            GarveTorTheme {
                AppLaunch { AppNavigation() }
            }
        }
    }
}
