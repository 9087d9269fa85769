/*
 * Builds the portal's top bar from three composables. TopPortalHeader lays out one full-width row
 * below the status bar: BackIcon inside a clickable IconButton, then the title,
 * VerifiedPortalLabel and the online text. The bar keeps no state of its own, so the caller owns
 * canGoBack, isOnline and the back action, and the bar redraws when they change.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.websiteBlue

@Composable
fun BackIcon() {
    // BackIcon handles no clicks itself; the IconButton that wraps it supplies the touch target
    // and calls onBackClick.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Go Back",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

@Composable
fun VerifiedPortalLabel() {
    Row(
        modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Verified,
            contentDescription = "Verified Official Portal",
            modifier = Modifier.size(14.dp),
            tint = websiteBlue
        )
        // Puts a 4 dp gap between the badge icon and its word.
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Official",
            color = websiteBlue,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The portal's top bar: the back arrow while the page can go back, the title, the Official label
 * and the online state.
 */
@Composable
fun TopPortalHeader(
    title: String,
    canGoBack: Boolean,
    isOnline: Boolean,
    onBackClick: () -> Unit
) {
    // The shadow sets the bar apart from the content scrolling beneath it.
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When canGoBack is false, the button is left out entirely rather than disabled, and
            // the title moves to the start edge.
            if (canGoBack) {
                IconButton(onClick = onBackClick) { BackIcon() }
            }
            // weight(1f) gives the title all the width the label and status text leave free, and
            // ellipsis cuts a long title instead of pushing them off screen.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = websiteBlue,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            VerifiedPortalLabel()
            // These colours are fixed values, not taken from the colour scheme, so they stay the
            // same under any theme.
            Text(
                text = if (isOnline) "Online" else "Offline",
                color = if (isOnline) Color(0xFF16A34A) else Color(0xFFDC2626),
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
