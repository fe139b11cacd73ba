package com.bririria.amethyst.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.bririria.amethyst.desktop.platform.AppWindow
import com.bririria.amethyst.desktop.platform.WaylandDisplay

const val APP_TITLE = "Amethyst"

fun main() {
    WaylandDisplay.configure()
    application {
        AppWindow(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(width = 1100.dp, height = 800.dp),
            title = APP_TITLE,
        ) {
            AppContent()
        }
    }
}

/** The window's root content. */
@Composable
fun AppContent() {
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(APP_TITLE, style = MaterialTheme.typography.headlineMedium)
            }
        }
    }
}
