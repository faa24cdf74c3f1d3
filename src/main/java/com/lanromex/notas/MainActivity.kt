/*
 * Hosts the whole Compose interface: on creation it makes LanromexApp, wrapped in LanromexTheme,
 * the activity's content.
 */
package com.lanromex.notas

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanromex.notas.ui.LanromexApp
import com.lanromex.notas.ui.theme.LanromexTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { LanromexTheme { LanromexApp() } }
    }
}
