/*
 * Builds four composable lambdas once, when the file's top-level values are first initialized.
 * Each one wraps its block with composableLambdaInstance under a fixed integer key and tracked =
 * false, so every caller reuses the same lambda object. The lambdas share no state and need no
 * call order: three draw small pieces (a close icon, a green badge and a website row) and the
 * fourth draws nothing.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.WhatsAppGreen
import com.example.ui.theme.websiteBlue

// Cached, untracked composable lambdas used by the developer info dialog.
internal val closeIcon = composableLambdaInstance(
    key = -1338849353,
    tracked = false,
    block = @Composable {
        // Tint comes from MaterialTheme when the lambda composes, so it follows the active color
        // scheme; the "Close" description is the icon's accessibility label.
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
)

internal val officialHelplineBadge = composableLambdaInstance(
    key = -598121227,
    tracked = false,
    block = @Composable {
        // Padding of 9 by 4 dp surrounds the dot and label.
        Row(
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Modifier order matters: clip comes before background, so the green fill is painted
            // inside the 6 dp circle rather than a square.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(color = WhatsAppGreen)
            )
            // A fixed 5 dp gap keeps the dot from touching the label.
            Spacer(modifier = Modifier.width(5.dp))
            // Label matches the dot's green; bold 10 sp with 0.6 sp letter spacing.
            Text(
                text = "OFFICIAL HELPLINE",
                color = WhatsAppGreen,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp
            )
        }
    }
)

internal val websiteLink = composableLambdaInstance(
    key = -340842543,
    tracked = false,
    block = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Null contentDescription marks the globe as decorative, since the text beside it
            // carries the meaning.
            Icon(
                imageVector = Icons.Default.Language,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = websiteBlue
            )
            Spacer(modifier = Modifier.width(5.dp))
            // Only displays the address; this block attaches no click handling.
            Text(
                text = "www.helpdesk.example",
                color = websiteBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
)

/**
 * Empty block emits no UI when invoked.
 */
internal val emptyContent = composableLambdaInstance(
    key = -244947333,
    tracked = false,
    block = @Composable {
    }
)
