/*
 * Renders the pending update alert as a full-width blue card with its title and message, a View
 * button and a close icon, or nothing when alert is null. The component keeps no state: View
 * passes alert.targetUrl to onAction and the close icon calls onDismiss, so clearing the alert and
 * loading the page are up to the caller. The banner disappears only when the caller recomposes it
 * with null.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.websiteBlue
import com.example.util.UpdateAlert

/** Shows the current update alert, if any, with an action that opens its page and a close. */
@Composable
fun InAppUpdateBanner(
    alert: UpdateAlert?,
    onAction: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The early return emits no node, so callers can always place the banner and let a null alert
    // hide it.
    if (alert == null) return
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(12.dp),
        shape = RoundedCornerShape(16.dp),
        color = websiteBlue,
        contentColor = Color.White,
        shadowElevation = 8.dp
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the two texts all the width the buttons leave, so a long title
            // wraps instead of pushing the buttons off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = alert.title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(text = alert.message, fontSize = 12.sp)
            }
            TextButton(onClick = { onAction(alert.targetUrl) }) {
                Text(text = "View", color = Color.White, fontWeight = FontWeight.Bold)
            }
            IconButton(onClick = onDismiss) {
                Icon(imageVector = Icons.Filled.Close, contentDescription = "Dismiss", tint = Color.White)
            }
        }
    }
}
