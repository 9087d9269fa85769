/*
 * Shows a dismissible contact dialog whose title row carries its own close button and whose body
 * stacks two tinted, rounded panels. The close button and a dismiss request outside the dialog
 * both call the same onDismiss, so the caller owns the visibility state and must stop composing
 * the dialog when it fires. The panel contents come from closeIcon, officialHelplineBadge and
 * websiteLink, each called with the current composer.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.theme.WhatsAppGreen
import com.example.ui.theme.websiteBlue

/**
 * Contact dialog, built from the lambdas in ComposableSingletonsDeveloperInfoDialog.kt: the close
 * button, the helpline badge and the website link. It has no action buttons.
 */
@Composable
fun DeveloperInfoDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("developer_info_dialog"),
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // SpaceBetween in the full-width row puts the title at the start and the close
                // button at the end.
                Text(text = "Contact & Support", fontWeight = FontWeight.Bold)
                IconButton(onClick = onDismiss, modifier = Modifier.testTag("developer_info_close_button")) {
                    closeIcon(currentComposer, 0)
                }
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // copy(alpha = 0.12f) keeps the hue of WhatsAppGreen but makes the panel fill
                // mostly transparent, so it only tints the dialog background; the blue panel below
                // does the same at 0.1.
                Surface(shape = RoundedCornerShape(20.dp), color = WhatsAppGreen.copy(alpha = 0.12f)) {
                    officialHelplineBadge(currentComposer, 0)
                }
                Surface(shape = RoundedCornerShape(20.dp), color = websiteBlue.copy(alpha = 0.1f)) {
                    websiteLink(currentComposer, 0)
                }
            }
        },
        confirmButton = { emptyContent(currentComposer, 0) }
    )
}
