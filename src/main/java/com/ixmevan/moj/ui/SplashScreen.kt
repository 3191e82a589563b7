/*
 * Shows the launch screen, an orb with the app name over MojBackground, and calls onReady after a
 * fixed delay.
 */
package com.ixmevan.moj.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** نمای آغازین: گوی و نام موج، سپس onReady. */
@Composable
fun SplashScreen(onReady: () -> Unit) {
    // Keyed on Unit, so the timer starts once. If the splash leaves composition before 1600 ms,
    // the coroutine is cancelled and onReady is never called.
    LaunchedEffect(Unit) {
        delay(1600)
        onReady()
    }
    MojBackground {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            GlowOrb(diameter = 120.dp)
            Spacer(Modifier.height(16.dp))
            // The name and the small tag below it have no spacer between them, so they sit
            // directly stacked under the orb.
            Text("مـوج", color = MojColors.textPrimary, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            Text("MOJ ECOSYSTEM", color = MojColors.ember, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp)
        }
    }
}
