/*
 * Starts the app by showing BakiRoot inside BakiTheme as Compose content.
 */
package com.symeto.baki

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(state: Bundle?) { super.onCreate(state); setContent { BakiTheme { BakiRoot() } } }
}
